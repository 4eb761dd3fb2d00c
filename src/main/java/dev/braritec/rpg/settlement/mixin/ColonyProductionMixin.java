/*
 * Runs at the start of every living entity tick, but only fish, sheep and villagers on a server
 * level go on to ColonyProduction.reconcile. The tick is then skipped if the entity has been
 * removed by that point or if ColonyCommit locks its UUID.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyProduction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class ColonyProductionMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void production(CallbackInfo callback) {
		Entity entity = (Entity) (Object) this;
		if (!(entity instanceof AbstractFish || entity instanceof Sheep || entity instanceof Villager)
				|| !(entity.level() instanceof ServerLevel level))
			return;
		// Reconcile runs before the lock check, so a locked entity is still reconciled on every
		// tick.
		ColonyProduction.reconcile(entity, level);
		// Checking isRemoved after reconcile keeps vanilla from ticking an entity that is already
		// gone.
		if (entity.isRemoved() || ColonyCommit.entityLocked(level, entity.getUUID()))
			callback.cancel();
	}
}
