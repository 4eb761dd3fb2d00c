/*
 * Tracks silver charges on fired projectiles. launch pays one charge at firing, from the weapon
 * first and otherwise from tangible ammo, and marks the arrow with one paid or empty tag.
 * silverAvailable and silverHit read that tag, so the combat code can boost the shot and then mark
 * it spent. Tridents keep their charges on their own item stack instead of tags.
 */
package dev.braritec.rpg.mineral;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;

public final class MineralProjectile {
	/**
	 * Every marker tag starts with this prefix, and the checks count prefixed tags to find the
	 * marker.
	 */
	private static final String PREFIX = "forest_mineral_shot_v1:";
	private static final String PAID = "forest_mineral_shot_v1:paid";
	private static final String EMPTY = "forest_mineral_shot_v1:none";
	private static final String SPENT = "forest_mineral_shot_v1:spent";

	private MineralProjectile() {
	}

	public static void launch(AbstractArrow arrow, LivingEntity shooter, ItemStack weapon, ItemStack ammo) {
		// Any existing marker ends the call, so an arrow is paid at most once.
		if (!(shooter instanceof ServerPlayer) || arrow.level().isClientSide() || arrow.entityTags().stream()
				.anyMatch(tag -> tag.startsWith(PREFIX))) return;
		boolean paid = false;
		int charges = MineralItemData.silverCharges(weapon);
		if (charges > 0) {
			MineralItemData.setSilverCharges(weapon, charges - 1);
			paid = true;
		} else if (!ammo.has(DataComponents.INTANGIBLE_PROJECTILE)) {
			charges = MineralItemData.silverCharges(ammo);
			if (charges > 0) {
				MineralItemData.setSilverCharges(ammo, charges - 1);
				// Ammo and the arrow's pickup stack both get the reduced count. For example, ammo
				// with 3 charges leaves 2 on each.
				MineralItemData.setSilverCharges(arrow.getPickupItemStackOrigin(), charges - 1);
				paid = true;
			}
		}
		arrow.addTag(paid ? PAID : EMPTY);
	}

	public static boolean reinforced(AbstractArrow arrow) {
		ItemStack weapon = arrow.getWeaponItem();
		// Reinforced if the launching weapon is reinforced, or if the tangible pickup stack is.
		return weapon != null && MineralItemData.reinforced(weapon)
				|| !arrow.getPickupItemStackOrigin().has(DataComponents.INTANGIBLE_PROJECTILE)
				&& MineralItemData.reinforced(arrow.getPickupItemStackOrigin());
	}

	public static boolean silverAvailable(AbstractArrow arrow) {
		if (arrow instanceof ThrownTrident)
			return MineralItemData.silverCharges(arrow.getPickupItemStackOrigin()) > 0;
		// True only when the single marker is PAID.
		return arrow.entityTags().stream().filter(tag -> tag.startsWith(PREFIX)).count() == 1
				&& arrow.entityTags().contains(PAID);
	}

	public static boolean silverHit(AbstractArrow arrow) {
		// A trident pays per hit from its own stack, and it needs a positive count to succeed.
		if (arrow instanceof ThrownTrident) {
			ItemStack trident = arrow.getPickupItemStackOrigin();
			int charges = trident == null ? 0 : MineralItemData.silverCharges(trident);
			if (charges <= 0) return false;
			MineralItemData.setSilverCharges(trident, charges - 1);
			return true;
		}
		long markers = arrow.entityTags().stream().filter(tag -> tag.startsWith(PREFIX)).count();
		if (markers != 1 || !arrow.entityTags().contains(PAID)) return false;
		// PAID becomes SPENT, so the arrow keeps one marker but can no longer pay for silver
		// damage.
		arrow.removeTag(PAID);
		arrow.addTag(SPENT);
		return true;
	}
}
