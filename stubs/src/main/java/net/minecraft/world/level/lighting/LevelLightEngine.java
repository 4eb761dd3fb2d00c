// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: light levels read from a level's blocks.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final LevelReader level;

    /**
     * Light is read from the level, where in the game the level reads it from this engine.
     */
    public LevelLightEngine(LevelReader level) {
        this.level = level;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(level.getBrightness(LightLayer.SKY, pos) - skyDarken, level.getBrightness(LightLayer.BLOCK, pos));
    }
}
