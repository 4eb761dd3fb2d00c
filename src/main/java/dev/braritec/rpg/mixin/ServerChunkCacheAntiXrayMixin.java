/*
 * After ServerChunkCache.blockChanged has recorded a block update, passes the changed position to
 * OfficialAntiXrayService.revealNeighbors. This runs on every block change, and the shadowed level
 * field supplies the world that this cache serves.
 */
package dev.braritec.rpg.mixin;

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
abstract class ServerChunkCacheAntiXrayMixin {
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "blockChanged", at = @At("TAIL"))
    private void braritecRpg$revealExposedResources(BlockPos position, CallbackInfo callback) {
        OfficialAntiXrayService.revealNeighbors(level, position);
    }
}
