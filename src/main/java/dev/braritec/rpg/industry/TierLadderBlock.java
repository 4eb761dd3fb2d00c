/*
 * Ladder variant that records a fortification tier, derives a climbing speed from it, may stand
 * anywhere, and chooses its own facing and waterlogging when placed.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.fortification.FortificationTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/** Tiered ladder whose climbing speed scales with its fortification tier. */
public final class TierLadderBlock extends LadderBlock {
    public final FortificationTier tier;

    public TierLadderBlock(FortificationTier tier, BlockBehaviour.Properties props) {
        super(props);
        this.tier = tier;
    }

    /**
     * Rises by 0.02 for each tier ordinal above 1, from a base of 0.20; ordinal 3 gives 0.24 and
     * ordinal 0 gives 0.18.
     */
    public double climbingSpeed() {
        return 0.20D + 0.02D * (tier.ordinal() - 1);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Always true, so the ladder never needs a supporting wall.
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Clicking a wall face uses that face; clicking a floor or ceiling turns the ladder back
        // toward the player.
        Direction face = c.getClickedFace().getAxis().isHorizontal()
            ? c.getClickedFace() : c.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, face)
            .setValue(WATERLOGGED, c.getLevel().getFluidState(c.getClickedPos()).getType() == Fluids.WATER);
    }
}
