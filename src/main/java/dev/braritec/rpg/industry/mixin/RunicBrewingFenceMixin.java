/*
 * Freezes a brewing stand whose position ColonyCommit.blocks reports as blocked. The freeze works
 * by cancelling the block entity's server tick at HEAD.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the whole server tick of a brewing stand whose position the colony
 * commit blocks.
 */
@Mixin(BrewingStandBlockEntity.class)
abstract class RunicBrewingFenceMixin {
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void fence(ServerLevel level, BlockPos position, BlockState state,
            BrewingStandBlockEntity owner, CallbackInfo ci) {
        // Cancelling at HEAD skips all of vanilla's tick logic for this stand. Fuel, brew progress
        // and ingredient consumption all stay frozen until the position is no longer blocked.
        if (ColonyCommit.blocks(level, position)) ci.cancel();
    }
}
