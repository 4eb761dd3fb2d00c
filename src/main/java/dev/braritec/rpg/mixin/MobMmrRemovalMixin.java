/*
 * After Entity.setRemoved finishes, passes the entity to MobMmrService.onEntityRemoved. The hook
 * sits on Entity, so it fires for every removed entity, not only mobs. require and allow of 1
 * demand exactly one match.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.mmr.MobMmrService;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the mob MMR service after an entity has been removed. */
@Mixin(Entity.class)
abstract class MobMmrRemovalMixin {
	@Inject(
		method = "setRemoved",
		at = @At("TAIL"),
		require = 1,
		allow = 1
	)
	private void braritecRpg$compactDestroyedMob(Entity.RemovalReason reason, CallbackInfo ci) {
		MobMmrService.onEntityRemoved((Entity) (Object) this);
	}
}
