/*
 * Fire blocks in city levels skip their scheduled tick entirely, so nothing that tick does,
 * spreading included, happens there; fire in other levels is unaffected.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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
}
