// Stand-in for Minecraft's BlockModelLighter: fills a quad's vertex colours for smooth or flat lighting.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ambient occlusion falls back to flat lighting here, and flat lighting only whitens the four
 * vertex colours, ignoring the light and shade that Minecraft applies.
 */
public class BlockModelLighter {
    private final Cache cache = new Cache();

    public void prepareQuadAmbientOcclusion(BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad, QuadInstance output) {
        prepareQuadFlat(level, state, pos, cache.getLightCoords(state, level, pos), quad, output);
    }

    public void prepareQuadFlat(BlockAndTintGetter level, BlockState state, BlockPos pos, int lightCoords, BakedQuad quad, QuadInstance output) {
        for (int vertex = 0; vertex < 4; vertex++) {
            output.setColor(vertex, -1);
        }
    }

    public static class Cache {
        public int getLightCoords(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            if (level instanceof LevelReader reader) {
                return reader.getBrightness(LightLayer.BLOCK, pos) << 4 | reader.getBrightness(LightLayer.SKY, pos) << 20;
            }
            return 0xF000F0;
        }
    }
}
