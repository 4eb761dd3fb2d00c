// Stand-in for Minecraft's net.minecraft.world.item.HoneycombItem: the honeycomb; maps blocks to their waxed forms and waxes the block it is used on.
package net.minecraft.world.item;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class HoneycombItem extends Item {
    public static final Map<Block, Block> WAXABLES = new HashMap<>();
    /** Each waxed block to the block it was waxed from, as an axe takes the wax off. */
    public static final Supplier<BiMap<Block, Block>> WAX_OFF_BY_BLOCK = () -> HashBiMap.create(WAXABLES).inverse();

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

    /** Waxes the block it is used on when it has a waxed form, using up one honeycomb. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Optional<BlockState> waxed = getWaxed(level.getBlockState(pos));
        if (waxed.isEmpty()) return InteractionResult.PASS;
        level.setBlock(pos, waxed.get(), Block.UPDATE_ALL_IMMEDIATE);
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
