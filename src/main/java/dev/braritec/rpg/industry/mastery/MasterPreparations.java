/*
 * Defines the six master preparations and applies their effects to game mechanics. Kind ties each
 * preparation to a registered effect, a colour, an ingredient and an arrow flag. template and dose
 * build potion and arrow stacks, and kind reads a stack back to its preparation. grade turns an
 * active effect's amplifier into a grade from 1 to 50, and each mechanic hook scales its value by
 * that grade through PreparationRules.scale. control shortens slowness and levitation under
 * temper; after that, controlAccepted starts a cooldown that control reads from a game-time entity
 * tag.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

/** Effect, potion item, tipped-arrow effect, and their close mechanical interactions. */
public final class MasterPreparations {
	/**
	 * Prefix of an entity tag whose suffix is the game time until which temper cannot shorten
	 * another control effect.
	 */
	private static final String TEMPER_WAIT = "forest_temper_until:";

	/**
	 * The arrow flag marks kinds that also come as tipped arrows, and it also makes their effect
	 * harmful.
	 */
	public enum Kind {
		STEADFAST("steadfast", 0x9A8464, 400, Items.IRON_NUGGET, false),
		TEMPER("temper", 0xCDB59A, 600, Items.QUARTZ, false),
		INTERFERENCE("interference", 0x9678B8, 160, Items.AMETHYST_SHARD, true),
		SATURATION("healing_saturation", 0xB96970, 160, Items.FERMENTED_SPIDER_EYE, true),
		ACCLIMATION("acclimation", 0xB3BD79, 2400, Items.CACTUS, false),
		SERENITY("serenity", 0x84B99B, 1200, Items.HONEYCOMB, false);

		public final String id;
		public final int color;
		public final int ticks;
		public final Item ingredient;
		public final boolean arrow;

		Kind(final String id, final int color, final int ticks, final Item ingredient, final boolean arrow) {
			this.id = id;
			this.color = color;
			this.ticks = ticks;
			this.ingredient = ingredient;
			this.arrow = arrow;
		}

		/**
		 * Looks the effect up by id on every call; orElseThrow fails if the effect is not
		 * registered.
		 */
		public Holder<MobEffect> effect() {
			return BuiltInRegistries.MOB_EFFECT
				.get(IndustryCatalog.id(id))
				.orElseThrow();
		}

		/**
		 * Duration comes from PreparationRules keyed by id, not from the ticks field.
		 */
		public int duration() {
			return PreparationRules.get().durationTicks().get(id);
		}
	}

	/** Grade of the active preparation, or 0 when it is absent. */
	public static int grade(final LivingEntity living, final Kind kind) {
		// Amplifier 0 is grade 1; the clamp keeps grades between 1 and 50 even for amplifiers
		// outside that span.
		final var effect = living.getEffect(kind.effect());
		return effect == null ? 0 : Math.clamp(effect.getAmplifier() + 1, 1, 50);
	}

	public static Kind kind(final ItemStack stack) {
		final var contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
		// Only a stack with no base potion and exactly one custom effect can be a preparation.
		// Anything else, including a stack without contents, returns null.
		if (contents.potion().isPresent()
			|| contents.customEffects().size() != 1
		) return null;
		final var effect = contents.customEffects().getFirst();
		for (final var kind : Kind.values())
			if (effect.getEffect().is(IndustryCatalog.id(kind.id))) return kind;
		return null;
	}

	/** Builds the preparation's effect and presentation for the given container. */
	public static ItemStackTemplate template(
		final Kind kind,
		final Item container,
		final int grade
	) {
		// An arrow lasts a quarter of the dose duration but never less than 20 ticks: 600 becomes
		// 150, and 60 becomes 20.
		final int duration = container == Items.TIPPED_ARROW ? Math.max(20, kind.duration() / 4) : kind.duration();
		final var patch = DataComponentPatch.builder();
		// The grade is clamped to 1..50 and stored as amplifier grade minus one, the inverse of
		// grade().
		patch.set(
			DataComponents.POTION_CONTENTS,
			new PotionContents(
				Optional.empty(),
				Optional.of(kind.color),
				List.of(new MobEffectInstance(kind.effect(), duration, Math.clamp(grade, 1, 50) - 1)),
				Optional.of(kind.id)
			)
		);
		// Lingering potions get a quarter duration scale; every other container keeps the full
		// scale.
		patch.set(DataComponents.POTION_DURATION_SCALE, container == Items.LINGERING_POTION ? 0.25F : 1F);
		// Only arrow kinds receive a custom arrow model; other kinds on a tipped arrow keep the
		// default model.
		if (container == Items.TIPPED_ARROW && kind.arrow)
			patch.set(DataComponents.ITEM_MODEL, IndustryCatalog.id("master_" + kind.id + "_arrow"));
		return new ItemStackTemplate(container, patch.build());
	}

	public static ItemStack dose(final Kind kind, final Item container, final int grade) {
		return template(kind, container, grade).create();
	}

	public static int spellDelay(final LivingEntity living) {
		final int grade = grade(living, Kind.INTERFERENCE);
		final var r = PreparationRules.get();
		// Without interference the delay is 0; otherwise the scaled value is rounded to an int.
		return grade == 0
			? 0
			: (int) Math.round(PreparationRules.scale(
					grade,
					r.spellDelayBase(),
					r.spellDelayMaximum()
				));
	}

	public static void spellLaunched(final LivingEntity living) {
		living.removeEffect(Kind.INTERFERENCE.effect());
	}

	/**
	 * Scales healing by one minus the reduction, so a reduction of 0.3 turns 10 into 7. Without
	 * the preparation the amount is unchanged.
	 */
	public static float healing(final LivingEntity living, final float amount) {
		final int grade = grade(living, Kind.SATURATION);
		final var r = PreparationRules.get();
		return grade == 0
			? amount
			: amount * (float)
				(1 - PreparationRules.scale(
					grade,
					r.healingReductionBase(),
					r.healingReductionMaximum()
				));
	}

	/**
	 * Same scheme as healing: a reduction of 0.4 turns knockback 1.0 into 0.6.
	 */
	public static double knockback(final LivingEntity living, final double original) {
		final int grade = grade(living, Kind.STEADFAST);
		final var r = PreparationRules.get();
		return grade == 0
			? original
			: original * (1 - PreparationRules.scale(
					grade,
					r.knockbackReductionBase(),
					r.knockbackReductionMaximum()
				));
	}

	/** Reduces heat above 100 while not on fire; never exceeds the clothed value. */
	public static int climate(final LivingEntity living, final int base, final int withClothing) {
		final int grade = grade(living, Kind.ACCLIMATION);
		// Without the preparation, when heat is at or below 100, or while the entity is on fire,
		// the clothed value is returned unchanged.
		if (grade == 0 || base <= 100 || living.isOnFire()) return withClothing;
		final var r = PreparationRules.get();
		// Only the excess over 100 is reduced, rounding up. With base 140 and relief 0.5 this
		// gives 100 + 20 = 120, and then the lower of that and the clothed value is returned.
		final int prepared = 100 + (int) Math.ceil((base - 100) * (1 - PreparationRules.scale(
			grade,
			r.climateReliefBase(),
			r.climateReliefMaximum()
		)));
		return Math.min(withClothing, prepared);
	}

	public static MobEffectInstance control(
		final LivingEntity living,
		final MobEffectInstance incoming
	) {
		final int grade = grade(living, Kind.TEMPER);
		// Only server-side slowness or levitation with a positive duration of at most
		// temperMaximumTicks is shortened; everything else passes through unchanged.
		if (grade == 0
			|| living.level().isClientSide()
			|| incoming.getDuration() <= 0
			|| incoming.getDuration() > PreparationRules.get().temperMaximumTicks()
			|| !(incoming.is(MobEffects.SLOWNESS) || incoming.is(MobEffects.LEVITATION))
		) return incoming;
		final long now = living.level().getGameTime();
		long until = 0L;
		// The tags are copied before iterating. The latest time across all temper tags wins, and
		// tags whose suffix is not a number are skipped.
		for (final var tag : List.copyOf(living.entityTags()))
			if (tag.startsWith(TEMPER_WAIT))
				try {
					until = Math.max(until, Long.parseLong(tag.substring(TEMPER_WAIT.length())));
				} catch (NumberFormatException ignored) {
				}
		// While the cooldown set by controlAccepted is running, incoming control keeps its full
		// length.
		if (until > now) return incoming;
		if (!living.canBeAffected(incoming)) return incoming;
		final var r = PreparationRules.get();
		// The duration shrinks by the scaled reduction, rounding up, but never below 5 ticks: 200
		// ticks with a 0.6 reduction gives 80.
		final int ticks = Math.max(
			5,
			(int) Math.ceil(incoming.getDuration() * (1 - PreparationRules.scale(
				grade,
				r.temperReductionBase(),
				r.temperReductionMaximum()
			)))
		);
		final var current = living.getEffect(incoming.getEffect());
		// A stronger current effect, or an equal one that already lasts at least the shortened
		// time, means the incoming instance is returned unchanged.
		if (current != null) {
			if (current.getAmplifier() > incoming.getAmplifier()) return incoming;
			if (current.getAmplifier() == incoming.getAmplifier() && current.getDuration() >= ticks)
				return incoming;
		}
		// Keeps the incoming amplifier and display flags and changes only the duration.
		return new MobEffectInstance(
			incoming.getEffect(),
			ticks,
			incoming.getAmplifier(),
			incoming.isAmbient(),
			incoming.isVisible(),
			incoming.showIcon()
		);
	}

	/**
	 * Spends temper by removing the effect and clearing old cooldown tags so only one remains. It
	 * then records a new cooldown that ends controlReuseTicks from the current game time.
	 */
	public static void controlAccepted(final LivingEntity living) {
		living.removeEffect(Kind.TEMPER.effect());
		living.entityTags().removeIf(tag -> tag.startsWith(TEMPER_WAIT));
		living.entityTags().add(
			TEMPER_WAIT + (living.level().getGameTime() + RunicArtRules.get().controlReuseTicks())
		);
	}

	private MasterPreparations() {
	}
}
