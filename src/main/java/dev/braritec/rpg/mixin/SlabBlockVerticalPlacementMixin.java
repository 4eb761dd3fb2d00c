/*
 * Takes over SlabBlock placement in a fixed order. A mixed-slab state from MixedSlabRuntime wins
 * first; then slabs with a vertical counterpart become vertical slabs when placed against a side
 * face. Every other case falls back to the vanilla horizontal slab logic.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.mixedslab.MixedSlabRuntime;
import dev.braritec.rpg.verticalslab.VerticalSlabBlock;
import dev.braritec.rpg.verticalslab.VerticalSlabBlocks;
import dev.braritec.rpg.verticalslab.VerticalSlabPlacementRules;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SlabBlock.class)
abstract class SlabBlockVerticalPlacementMixin {

    @Inject(method = "getStateForPlacement", at = @At("HEAD"), cancellable = true)
    private void braritec$placeVerticalSlab(
            BlockPlaceContext context,
            CallbackInfoReturnable<BlockState> callback
    ) {
        SlabBlock source = (SlabBlock) (Object) this;
        BlockState mixed = MixedSlabRuntime.placement(context);
        if (mixed != null) {
            callback.setReturnValue(mixed);
            return;
        }
        VerticalSlabBlock vertical = VerticalSlabBlocks.verticalFor(source);
        // Slabs without a registered vertical form keep vanilla placement.
        if (vertical == null) {
            return;
        }

        BlockState current = context.getLevel().getBlockState(context.getClickedPos());
        // Placing a slab into its matching vertical slab merges them into this slab's DOUBLE
        // state, which is always set as not waterlogged.
        if (current.is(vertical)) {
            callback.setReturnValue(source.defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.DOUBLE)
                    .setValue(SlabBlock.WATERLOGGED, false));
            return;
        }
        // A horizontal slab of the same block is left to vanilla, so it becomes a double slab the
        // usual way.
        if (current.is(source)) {
            return;
        }

        Direction clickedFace = context.getClickedFace();
        // Clicking a top or bottom face keeps ordinary horizontal placement; only north, south,
        // east or west faces produce a vertical slab.
        if (!clickedFace.getAxis().isHorizontal()) {
            return;
        }

        // Only a water source at the clicked position waterlogs the slab, because flowing water is
        // a different fluid from Fluids.WATER.
        boolean waterlogged = context.getLevel()
                .getFluidState(context.getClickedPos())
                .is(Fluids.WATER);
        // FACING comes from VerticalSlabPlacementRules.occupiedHalf of the clicked face, which
        // sets which half of the block the slab fills.
        callback.setReturnValue(vertical.defaultBlockState()
                .setValue(VerticalSlabBlock.FACING, VerticalSlabPlacementRules.occupiedHalf(clickedFace))
                .setValue(VerticalSlabBlock.WATERLOGGED, waterlogged));
    }
}
