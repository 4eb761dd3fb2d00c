/*
 * The redstone check a big dripleaf makes on a neighbour change, which levels its leaf out, goes
 * through ElectricSecondaryConsumers.leafSignal: under enforcement the signal holds only while the
 * leaf's consumer is supplied, and a lost signal releases its draw.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.electric.ElectricSecondaryConsumers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BigDripleafBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BigDripleafBlock.class)
abstract class ElectricDripleafMixin {
    @WrapOperation(method = "neighborChanged", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;hasNeighborSignal(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean forest$leafSupply(Level level, BlockPos pos, Operation<Boolean> original) {
        return ElectricSecondaryConsumers.leafSignal(level, pos, original.call(level, pos));
    }
}
