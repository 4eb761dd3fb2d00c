/*
 * Empties MorphModels after each resource reload of the entity render dispatcher, injecting at
 * TAIL so the dispatcher's own reload has already finished.
 */
package dev.braritec.rpg.client.account.mixin;

import dev.braritec.rpg.client.account.MorphModels;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
abstract class MorphModelReloadMixin {
    @Inject(method = "onResourceManagerReload", at = @At("TAIL"))
    private void forest$reload(ResourceManager resources, CallbackInfo ci) { MorphModels.clear(); }
}
