/*
 * Cancels lava's random tick before any vanilla work runs, in every level that CityProtection
 * reports as a city or that SkyIslands manages; all other levels keep the vanilla tick unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.industry.city.CityProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.LavaFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops lava from spawning fire in city and sky island levels.
 */
@Mixin(LavaFluid.class)
abstract class CityLavaFireMixin {
    /**
     * Short-circuits {@link LavaFluid#randomTick} to a no-op in city levels and
     * in levels managed by {@link SkyIslands}.
     */
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void forest$noIgnition(ServerLevel l, BlockPos p, FluidState s, RandomSource r, CallbackInfo ci) {
        // Either test alone is enough. The cancel skips everything vanilla does in randomTick for
        // that lava block, not just one branch of it.
        if (CityProtection.city(l) || SkyIslands.managed(l)) ci.cancel();
    }
}
