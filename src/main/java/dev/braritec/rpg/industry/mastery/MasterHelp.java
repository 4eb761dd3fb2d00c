/*
 * Assembles help text for a topic from translatable keys, filling them with live values from
 * RunicArtRules and MasterRules and with the player's own state. document is the entry point.
 * pvpRules and movementHint supply fragments that can be reused, and contextualDose and weaponHint
 * decide whether a stack earns a PvP hint. The hint methods return null when no hint applies, so
 * callers must check before appending the result.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.combat.CombatStylePresentation;
import dev.braritec.rpg.enchanting.RunicEquipment;
import dev.braritec.rpg.industry.weapons.MeleeFamily;
import dev.braritec.rpg.settlement.colony.MasterTrials;
import dev.braritec.rpg.spawn.ArmorSpawnDirector;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.TntBlock;

/** Composes preparation help from the player's live context. */
public final class MasterHelp {
	/**
	 * Every topic gets its details key; runic_grades, master_preparations and masters each add
	 * their own block, and any other topic returns the details alone. For runic_grades the order
	 * is: combat style, details, grade values, PvP rules, equipment report, then armor set
	 * description, separated by blank lines.
	 */
	public static Component document(final ServerPlayer player, final String topic) {
		final var text = Component.empty();
		if (topic.equals("runic_grades")) text.append(CombatStylePresentation.document(player)).append("\n\n");
		text.append(Component.translatable("help.braritec_rpg." + topic + ".details"));
		if (topic.equals("runic_grades")) {
			final var r = RunicArtRules.get();
			text.append("\n\n").append(Component.translatable(
				"mastery.braritec_rpg.grade_values",
				r.maximumGrade(),
				r.tableMaximumGrade(),
				r.advancedShelves(),
				r.advancedMaximumLevel(),
				r.promotionBaseFee(),
				r.promotionAmethystBase(),
				r.promotionAmethystDivisor()
			));
		} else if (topic.equals("master_preparations")) {
			// The arrow physical factor is shown as a percent reduction, so a factor of 0.75
			// prints 25. Reuse ticks are divided by 20 to show seconds.
			final var r = RunicArtRules.get();
			text.append("\n\n").append(Component.translatable(
				"mastery.braritec_rpg.preparation_values",
				r.arrowsPerDose(),
				Math.round((1 - r.arrowPhysicalFactor()) * 100),
				r.controlReuseTicks() / 20.0
			));
			// Lists each preparation active on the player. Its grade is shown as amplifier plus
			// one, and its remaining time as whole seconds that never go below zero.
			for (final var kind : MasterPreparations.Kind.values()) {
				final var instance = player.getEffect(kind.effect());
				if (instance != null)
					text.append("\n").append(Component.translatable(
						"mastery.braritec_rpg.bridge_effect",
						kind.effect().value().getDisplayName(),
						instance.getAmplifier() + 1,
						Math.max(0, instance.getDuration() / 20)
					));
			}
		} else if (topic.equals("masters")) {
			final var r = MasterRules.get();
			text.append("\n\n").append(Component.translatable(
				"mastery.braritec_rpg.workshop_values",
				r.maximumCommunityOrders(),
				r.maximumPlayerOrders(),
				r.laborBase(),
				r.laborLevelDivisor()
			)).append(MasterTrials.journal(player));
		}
		if (topic.equals("runic_grades") || topic.equals("master_preparations")) text.append("\n\n").append(pvpRules());
		if (topic.equals("runic_grades")) text.append("\n\n").append(RunicEquipment.actionReport(player))
			.append("\n\n")
			.append(ArmorSpawnDirector.setDescription(player));
		return text;
	}

	/**
	 * Returns true when any effect in the contents is levitation at any strength, or one of the
	 * listed effects at amplifier 2 or more. Because && binds tighter than ||, wither needs both
	 * amplifier checks, which means at least amplifier 3. A stack without potion contents has no
	 * effects and returns false.
	 */
	public static boolean contextualDose(final ItemStack stack) {
		final var contents = stack.getOrDefault(
			DataComponents.POTION_CONTENTS,
			PotionContents.EMPTY
		);
		for (final var instance : contents.getAllEffects())
			if (instance.is(MobEffects.LEVITATION)
				|| instance.getAmplifier() >= 2
				&& (instance.is(MobEffects.INSTANT_DAMAGE)
					|| instance.is(MobEffects.INSTANT_HEALTH)
					|| instance.is(MobEffects.REGENERATION)
					|| instance.is(MobEffects.POISON)
					|| instance.is(MobEffects.RESISTANCE)
					|| instance.is(MobEffects.SLOWNESS)
					|| instance.is(MobEffects.WITHER) && instance.getAmplifier() >= 3)
			) return true;
		return false;
	}

	public static Component doseHint() {
		return Component.translatable("mastery.braritec_rpg.pvp.dose_hint");
	}

	/**
	 * Only weapons of the flail family get a hint; every other stack returns null.
	 */
	public static Component weaponHint(final ItemStack stack) {
		return MeleeFamily.of(stack) == MeleeFamily.FLAIL
			? Component.translatable(
				"mastery.braritec_rpg.combat.flail_pvp_impact",
				2.0F
			)
			: null;
	}

	/**
	 * Fishing rods and wind charges share one movement hint, TNT block items get the explosion
	 * variant, and anything else returns null.
	 */
	public static Component movementHint(final ItemStack stack) {
		if (stack.is(Items.FISHING_ROD) || stack.is(Items.WIND_CHARGE))
			return Component.translatable(
				"mastery.braritec_rpg.pvp.movement_hint",
				6.0,
				30
			);
		if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof TntBlock)
			return Component.translatable(
				"mastery.braritec_rpg.pvp.explosion_movement_hint",
				30
			);
		return null;
	}

	/**
	 * The harm and heal figures are a base of 12 or 8 plus the square root of 48 times the
	 * per-grade rule. With a per-grade harm of 1.0, harm is 12 + 6.93 = 18.93. Values are
	 * formatted with two decimals in the root locale, so the decimal separator is always a dot.
	 */
	public static Component pvpRules() {
		final var r = RunicArtRules.get();
		final double harm = 12 + Math.sqrt(48.0) * r.pvpInstantHarmPerGrade();
		final double heal = 8 + Math.sqrt(48.0) * r.pvpInstantHealingPerGrade();
		return Component.translatable(
			"mastery.braritec_rpg.pvp.rules",
			String.format(Locale.ROOT, "%.2f", harm),
			String.format(Locale.ROOT, "%.2f", heal),
			r.pvpRegenerationIntervalTicks(),
			r.pvpPoisonIntervalTicks(),
			r.pvpWitherIntervalTicks(),
			r.pvpHighProtectionDenominator(),
			r.pvpResistanceTail())
			.append("\n\n")
			.append(Component.translatable(
				"mastery.braritec_rpg.pvp.control_rules",
				r.pvpStrongControlMaximumTicks() / 20.0,
				r.pvpSlowMaximumAmplifier() + 1,
				r.pvpLevitationMaximumAmplifier() + 1,
				6.0))
			.append("\n")
			.append(Component.translatable("mastery.braritec_rpg.pvp.control_tail"))
			.append("\n")
			.append(movementHint(Items.FISHING_ROD.getDefaultInstance()));
	}

	private MasterHelp() {
	}
}
