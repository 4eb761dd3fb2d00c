/*
 * Fire blocks in city levels skip their scheduled tick entirely, so nothing that tick does,
 * spreading included, happens there; fire in other levels is unaffected. Blocks inside an active
 * beacon claim (BeaconFireProtection) never burn away.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.territory.BeaconFireProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FireBlock.class)
abstract class CityFireMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void forest$noSpread(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        if (CityProtection.city(level)) ci.cancel();
    }

    @Inject(method = "checkBurnOut", at = @At("HEAD"), cancellable = true)
    private void forest$claimedBlocksDoNotBurn(Level level, BlockPos pos, int chance, RandomSource random, int age, CallbackInfo ci) {
        if (level instanceof ServerLevel server && BeaconFireProtection.protects(server, pos)) ci.cancel();
    }
}
