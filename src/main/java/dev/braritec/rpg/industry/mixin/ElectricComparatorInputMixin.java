/*
 * Makes comparators read only from inputs inside their own electric territory, using
 * ElectricTerritories on server levels and leaving client-side reads untouched. The whole
 * getInputSignal call is wrapped so that the block behind the comparator is checked against the
 * comparator's position. Inside that call, the analog block read is checked separately and is
 * replaced by air when refused. Item frame lookups are tested twice. At the start, the frame
 * position is checked on its own. At the end, the found frame's recorded owner is checked through
 * entityQuery.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.electric.ElectricFrameOwnership;
import dev.braritec.rpg.industry.electric.ElectricTerritories;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ComparatorBlock.class)
abstract class ElectricComparatorInputMixin {
    @WrapMethod(method = "getInputSignal")
    private int forest$ownedInput(Level world, BlockPos reader, BlockState state, Operation<Integer> operation) {
        // The input position is the neighbour in the FACING direction, as in the base diode read.
        // On a server the vanilla result is produced only through the query's supplier, and any
        // other level calls it directly.
        return world instanceof ServerLevel level
                ? ElectricTerritories.query(level, reader.relative(state.getValue(DiodeBlock.FACING)), reader, () -> operation.call(world, reader, state))
                : operation.call(world, reader, state);
    }

    // Analog sources outside the reader's territory are read as air.
    @WrapOperation(method = "getInputSignal", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState forest$ownedAnalogCell(Level world, BlockPos source, Operation<BlockState> operation,
            Level ignored, BlockPos reader, BlockState state) {
        // The supplier returning 1 turns query into a yes/no probe, so a zero result means the
        // source is refused. The vanilla getBlockState is then skipped entirely.
        return world instanceof ServerLevel level && ElectricTerritories.query(level, source, reader, () -> 1) == 0
                ? Blocks.AIR.defaultBlockState() : operation.call(world, source);
    }

    @Inject(method = "getItemFrame", at = @At("HEAD"), cancellable = true)
    private void forest$boundedFrameLookup(Level world, Direction facing, BlockPos source,
            CallbackInfoReturnable<ItemFrame> callback) {
        // Returning null at HEAD cancels the lookup, so no frame scan runs at a refused position.
        // The source is passed as both ends of the query.
        if (world instanceof ServerLevel level && ElectricTerritories.query(level, source, source, () -> 1) == 0)
            callback.setReturnValue(null);
    }

    @Inject(method = "getItemFrame", at = @At("RETURN"), cancellable = true)
    private void forest$ownedFrameSource(Level world, Direction facing, BlockPos source,
            CallbackInfoReturnable<ItemFrame> callback) {
        ItemFrame frame = callback.getReturnValue();
        // A frame found by vanilla still has to pass an owner-aware check, because the entity's
        // owner can differ from the block territory's owner.
        if (frame == null || !(world instanceof ServerLevel level)) return;
        if (ElectricTerritories.entityQuery(level, source, source, ElectricFrameOwnership.owner(frame), () -> 1) == 0)
            callback.setReturnValue(null);
    }
}
