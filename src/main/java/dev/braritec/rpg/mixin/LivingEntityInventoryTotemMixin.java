/*
 * Extends totem checks for server players. If vanilla's checkTotemDeathProtection found nothing
 * and the damage can be prevented, it searches the non-equipment inventory for any stack with a
 * death-protection component and uses the first one found. Using it reproduces vanilla's effects:
 * stat, advancement trigger, vibration, health set to 1, protection effects, animation and
 * inventory sync.
 */
package dev.braritec.rpg.mixin;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.level.gameevent.GameEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scans every non-equipment slot for vanilla death protection. */
@Mixin(LivingEntity.class)
abstract class LivingEntityInventoryTotemMixin {
	@Inject(
		method = "checkTotemDeathProtection",
		at = @At(value = "RETURN"),
		cancellable = true
	)
	private void braritecRpg$useInventoryTotem(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
		// Skipped when vanilla already saved the player, so two totems are never used. Also
		// skipped for damage tagged as bypassing invulnerability, which no totem may stop.
		if (callback.getReturnValueZ() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		if (!((Object) this instanceof ServerPlayer player)) return;

		for (ItemStack candidate : player.getInventory().getNonEquipmentItems()) {
			DeathProtection protection = candidate.get(DataComponents.DEATH_PROTECTION);
			if (protection == null) continue;

			// The copy is taken before shrink, so the stats, trigger and effects still see a
			// one-item stack even when the real stack drops to zero.
			ItemStack used = candidate.copy();
			candidate.shrink(1);
			player.getInventory().setChanged();
			player.awardStat(Stats.ITEM_USED.get(used.getItem()));
			CriteriaTriggers.USED_TOTEM.trigger(player, used);
			used.causeUseVibration(player, GameEvent.ITEM_INTERACT_FINISH);
			player.setHealth(1.0F);
			protection.applyEffects(used, player);
			// 35: totem-of-undying animation event
			player.level().broadcastEntityEvent(player, (byte) 35);
			// Pushes the shrunk stack to the client's open container, since the change was made
			// straight on the inventory.
			player.containerMenu.broadcastChanges();
			// Returning true tells the caller the death was prevented. The return right after it
			// ensures only one totem is consumed.
			callback.setReturnValue(true);
			return;
		}
	}
}
