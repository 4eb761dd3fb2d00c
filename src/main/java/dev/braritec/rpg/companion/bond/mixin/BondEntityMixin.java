/*
 * Hooks into every entity so bonds can change alliance checks, react when an entity leaves the
 * world, and keep selected companions from teleporting between levels. Each hook asks BondService
 * and only changes the vanilla outcome when it answers a certain way.
 */
package dev.braritec.rpg.companion.bond.mixin;

import dev.braritec.rpg.companion.bond.BondService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class BondEntityMixin {
    @Inject(method = "isAlliedTo(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void forest$allied(final Entity other, final CallbackInfoReturnable<Boolean> cir) {
        final Entity self = (Entity) (Object) this;
        if ((BondService.selected(self) || BondService.selected(other)) && BondService.allies(self, other)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "setRemoved", at = @At("HEAD"))
    private void forest$remove(final Entity.RemovalReason reason, final CallbackInfo ci) {
        // Only chunk unloads and discards reach unload; kills, dimension changes and other removal
        // reasons are ignored here.
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK || reason == Entity.RemovalReason.DISCARDED) {
            BondService.unload((Entity) (Object) this);
        }
    }

    // Selected companions never travel through portals
    @Inject(method = "canTeleport", at = @At("HEAD"), cancellable = true)
    private void forest$portal(final Level from, final Level to, final CallbackInfoReturnable<Boolean> cir) {
        if (BondService.selected((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
