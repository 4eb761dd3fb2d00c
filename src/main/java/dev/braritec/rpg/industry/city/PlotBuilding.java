/*
 * Decides which blocks count as plain building material on city plots and whether a player may
 * place one. A block qualifies when it is in the plot building tag and has no block entity. It
 * also must give no redstone signal, hold no fluid, and not be a falling block, TNT or a piston.
 * place applies that test to both the held block and the clicked block, then asks the city
 * protection rules about the final spot.
 */
package dev.braritec.rpg.industry.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class PlotBuilding {
    public static final TagKey<Block> BLOCKS = TagKey.create(Registries.BLOCK,
            Identifier.parse("braritec_rpg:plot_building_blocks"));

    public static boolean structural(BlockState state) {
        // The empty-fluid test also rules out waterlogged states.
        return state.is(BLOCKS) && !state.hasBlockEntity() && !state.isSignalSource() && state.getFluidState().isEmpty()
                && !(state.getBlock() instanceof FallingBlock)
                && !(state.getBlock() instanceof TntBlock)
                && !(state.getBlock() instanceof PistonBaseBlock);
    }

    public static boolean replaceable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air is always replaceable; any other block only if it is structural.
        return state.isAir() || structural(state);
    }

    /**
     * Only answers whether the placement is allowed; nothing here puts a block in the world.
     */
    public static boolean place(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof BlockItem block) || !structural(block.getBlock().defaultBlockState())
                || !structural(player.level().getBlockState(hit.getBlockPos()))) {
            return false;
        }
        BlockPlaceContext context = new BlockPlaceContext(player, hand, stack, hit);
        // The place context resolves where the block would go, either the clicked block itself or
        // the one beside the hit face, so protection and fluid are checked there.
        BlockPos target = context.getClickedPos();
        return CityProtection.collaborator(player.level(), target, player.getUUID())
                && CityProtection.build(player, target)
                && player.level().getFluidState(target).isEmpty();
    }

    private PlotBuilding() {}
}
