/*
 * After the chunk cache records a block change, asks the anti-xray service to reveal the
 * neighbours of that position in this cache's level.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.official.OfficialAntiXrayService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerChunkCache.class)
abstract class AntiXrayChangedMixin {
    @Shadow @Final private ServerLevel level;

    /** Reveals the neighbors of every changed block. */
    @Inject(method = "blockChanged", at = @At("TAIL"))
    private void forest$observedExposure(BlockPos pos, CallbackInfo ci) {
        OfficialAntiXrayService.revealNeighbors(level, pos);
    }
}
