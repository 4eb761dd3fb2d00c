/*
 * Hooks the very start of MinecraftServer.createLevels so SeasonWorlds.beforeLevels runs with the
 * server before any level exists.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.season.SeasonWorlds;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Prepares season state before Minecraft creates its levels. */
@Mixin(MinecraftServer.class)
abstract class SeasonServerMixin {
    @Inject(method = "createLevels", at = @At("HEAD")) private void forest$seasonStart(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a MinecraftServer at compile
        // time.
        SeasonWorlds.beforeLevels((MinecraftServer) (Object) this);
    }
}
