/*
 * Fixed rules for companion bonds: the trial and cost table for each tier, the tier of a wolf or
 * polar bear from its stats, a deadline check, and limits on recovery and roster size. BondLedger
 * also calls trial to validate stored tiers.
 */
package dev.braritec.rpg.companion.bond;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Per-tier bond trial requirements and tier classification. */
public final class BondRules {
	public record Cost(Item item, int count) {
	}

	public record Trial(int tier, int seconds, int victories, int levels, List<Cost> materials) {
	}

	/**
	 * Return the trial requirements for a tier.
	 *
	 * @param tier tier from one through three
	 * @return duration, victories, level and material costs
	 */
	public static Trial trial(final int tier) {
		return switch (tier) {
			case 1 -> new Trial(1, 600, 12, 15, List.of(
				new Cost(Items.TOTEM_OF_UNDYING, 1), new Cost(Items.DIAMOND, 4), new Cost(Items.GOLD_INGOT, 16)));
			case 2 -> new Trial(2, 900, 18, 20, List.of(
				new Cost(Items.TOTEM_OF_UNDYING, 2), new Cost(Items.DIAMOND, 12), new Cost(Items.GOLD_INGOT, 32)));
			case 3 -> new Trial(3, 1200, 24, 30, List.of(
				new Cost(Items.TOTEM_OF_UNDYING, 2), new Cost(Items.NETHERITE_INGOT, 1), new Cost(Items.NETHER_STAR, 1)));
			default -> throw new IllegalArgumentException("Invalid companion tier");
		};
	}

	/**
	 * Classify a wolf or polar bear by its health, attack damage, armor and body equipment.
	 *
	 * @param mob candidate companion
	 * @return zero for an unsupported mob or outlier stats, otherwise tier one through three
	 */
	public static int tier(final Mob mob) {
		// Only wolves and polar bears can get a tier.
		if (!(mob instanceof Wolf) && !(mob instanceof PolarBear)) {
			return 0;
		}
		double health = mob.getMaxHealth();
		double damage = mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
		double armor = mob.getArmorValue();
		// Out-of-range or non-finite stats give 0 rather than the top tier. For example, a wolf
		// with 101 max health is unsupported.
		if (!Double.isFinite(health + damage + armor) || health > 100 || damage > 20 || armor > 30) {
			return 0;
		}
		// Every polar bear within the bounds is tier 3. Wolves reach tier 3 only by exceeding one
		// of these thresholds.
		if (mob instanceof PolarBear || health > 65 || damage > 10 || armor > 12) {
			return 3;
		}
		// A wolf with 40 health, 4 damage, 0 armor and nothing in the body slot is tier 1. Adding
		// any body item makes it tier 2.
		return health > 45 || damage > 6 || armor > 4 || !mob.getItemBySlot(EquipmentSlot.BODY).isEmpty() ? 2 : 1;
	}

	/**
	 * A deadline of zero or below counts as unset and is never ready. Otherwise the check passes
	 * once now reaches the deadline, so now 1000 with deadline 1000 is ready.
	 */
	public static boolean ready(final long now, final long deadline) {
		return deadline > 0 && now >= deadline;
	}

	/** Recovery wait in milliseconds. */
	public static final long RECOVERY_MILLIS = 120_000;
	/** Maximum roster size. */
	public static final int MAX_ROSTER = 8;

	private BondRules() {
	}
}
