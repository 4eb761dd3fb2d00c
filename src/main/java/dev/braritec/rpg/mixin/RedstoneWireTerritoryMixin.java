/*
 * Wire-to-wire power stops at territory borders: a neighbouring wire's strength reaches this wire
 * only when RedstoneProtectionService.allowsWire lets it pass from the neighbour's position to this
 * one; otherwise that neighbour counts as unpowered.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.territory.RedstoneProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.RedstoneWireEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RedstoneWireEvaluator.class)
abstract class RedstoneWireTerritoryMixin {
    @WrapOperation(method = "getIncomingWireSignal", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/redstone/RedstoneWireEvaluator;getWireSignal(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)I"))
    private int braritecRpg$wireBorder(RedstoneWireEvaluator evaluator, BlockPos neighbour, BlockState state, Operation<Integer> original,
            Level level, BlockPos pos) {
        return RedstoneProtectionService.allowsWire(level, neighbour, pos) ? original.call(evaluator, neighbour, state) : 0;
    }
}
