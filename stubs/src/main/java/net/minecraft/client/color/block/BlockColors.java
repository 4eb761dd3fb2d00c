// Stand-in for Minecraft's BlockColors: a map from block to tint source.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public static BlockColors createDefault() {
        // Starts empty, while Minecraft's createDefault registers vanilla tints such as grass.
        return new BlockColors();
    }

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) {
            sources.put(block, tints);
        }
    }

    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }
}
