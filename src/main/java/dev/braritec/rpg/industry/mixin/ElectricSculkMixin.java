/*
 * Charges a cost of 1 through ElectricService.action when a sculk sensor activates in an enforced
 * level; client and unenforced levels use vanilla activate. Success means the sensor ends up in
 * the ACTIVE phase.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SculkSensorBlock.class)
abstract class ElectricSculkMixin {
    @WrapMethod(method = "activate")
    private void forest$paidVibration(Entity source, Level world, BlockPos pos, BlockState state, int power,
            int frequency, Operation<Void> original) {
        if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) {
            original.call(source, world, pos, state, power, frequency);
            return;
        }
        // States that canActivate rejects return here before any charge, and vanilla does not run
        // for them either, so only a real activation is ever paid for.
        if (!SculkSensorBlock.canActivate(state)) {
            return;
        }
        ElectricService.action(level, pos, 1, () -> {
            original.call(source, world, pos, state, power, frequency);
            // Checking the phase after vanilla tells the action whether the sensor really switched
            // on.
            return level.getBlockState(pos).getValue(SculkSensorBlock.PHASE) == SculkSensorPhase.ACTIVE;
        });
    }
}
