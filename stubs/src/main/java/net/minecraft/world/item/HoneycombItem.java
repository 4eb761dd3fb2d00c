// Stand-in for Minecraft's net.minecraft.world.item.HoneycombItem: the honeycomb; maps blocks to their waxed forms.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class HoneycombItem extends Item {
    public static final Map<Block, Block> WAXABLES = new HashMap<>();

    static {
        // Each unwaxed copper stage waxes into the same stage of its waxed chain.
        for (Blocks.CopperSet set : java.util.List.of(Blocks.COPPER_BLOCK, Blocks.CUT_COPPER, Blocks.CUT_COPPER_SLAB)) {
            for (int i = 0; i < 4; i++) WAXABLES.put(set.weathering().asList().get(i), set.waxed().asList().get(i));
        }
    }

    public HoneycombItem(Item.Properties properties) {
        super(properties);
    }

    public static Optional<BlockState> getWaxed(BlockState state) {
        Block waxed = WAXABLES.get(state.getBlock());
        return Optional.ofNullable(waxed).map(Block::defaultBlockState);
    }
}
