/*
 * Runs ailment cases for players and villagers, using entity tags for bookkeeping. An active case
 * carries exactly one case tag holding a random UUID. Ending a case swaps that tag for a rest tag
 * that holds the overworld game time before which expose refuses a new case. expose starts a case,
 * cure removes the effects, and tick notices expiry; both cure and tick call finish to set the
 * respite. document builds a player's status text from the current effects and config.
 */
package dev.braritec.rpg.industry.ailment;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.settlement.colony.ColonyMedicine;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;

public final class Ailments {
	public static final List<String> KINDS = List.of("sulfur_irritation", "resonance_fatigue");
	private static final String CASE = "forest.ailment.case:";
	private static final String REST = "forest.ailment.rest:";

	private Ailments() {}

	public static Component text(String key, Object... arguments) {
		return Component.translatable("ailment.braritec_rpg." + key, arguments);
	}

	public static boolean affected(LivingEntity entity) {
		return KINDS.stream().anyMatch(id -> BuiltInRegistries.MOB_EFFECT.get(IndustryCatalog.id(id))
				.map(entity::hasEffect).orElse(false));
	}

	/**
	 * The result is the UUID in canonical form, or an empty string when there is no case tag, more
	 * than one, or its suffix is not a UUID.
	 */
	public static String token(LivingEntity entity) {
		List<String> tags = entity.entityTags().stream().filter(value -> value.startsWith(CASE)).toList();
		if (tags.size() != 1) return "";
		try {
			return UUID.fromString(tags.getFirst().substring(CASE.length())).toString();
		} catch (IllegalArgumentException invalid) {
			return "";
		}
	}

	/**
	 * Overworld time keeps rest deadlines the same in every dimension.
	 */
	private static long now(ServerLevel level) {
		return level.getServer().overworld().getGameTime();
	}

	public static boolean expose(LivingEntity patient, String kind) {
		if (!KINDS.contains(kind) || !(patient.level() instanceof ServerLevel level) || !patient.isAlive()
				|| !(patient instanceof ServerPlayer) && !(patient instanceof Villager) || affected(patient)
				|| WoundedService.down(patient)) return false;
		if (patient instanceof ServerPlayer p && (p.isCreative() || p.isSpectator())) return false;
		Optional<AilmentConfig> config = AilmentConfig.get(level.getServer());
		if (config.isEmpty() || !config.get().enabled()) return false;
		// Any leftover case tag blocks a new case, even one that token would reject.
		if (patient.entityTags().stream().anyMatch(value -> value.startsWith(CASE))) return false;
		// The loop iterates over a copy because removeTag changes the tag set. A deadline still in
		// the future refuses exposure, a past one is removed, and an unparsable one also refuses
		// exposure.
		for (String tag : List.copyOf(patient.entityTags())) {
			if (!tag.startsWith(REST)) continue;
			try {
				if (Long.parseLong(tag.substring(REST.length())) > now(level)) return false;
				patient.removeTag(tag);
			} catch (NumberFormatException invalid) {
				return false;
			}
		}
		Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.get(IndustryCatalog.id(kind));
		if (effect.isEmpty()) return false;
		String tag = CASE + UUID.randomUUID();
		// The tag is added before the effect, so a refused effect is rolled back by removing the
		// tag again.
		if (!patient.addTag(tag)) return false;
		// The effect uses amplifier 0, is not ambient, and shows both particles and an icon.
		if (!patient.addEffect(new MobEffectInstance(effect.get(),
				kind.equals("sulfur_irritation") ? config.get().sulfurTicks() : config.get().resonanceTicks(),
				0, false, true, true))) {
			patient.removeTag(tag);
			return false;
		}
		if (patient instanceof ServerPlayer player) player.sendSystemMessage(portable(player, text("diagnosis",
				Component.translatable("effect.braritec_rpg." + kind),
				seconds(kind.equals("sulfur_irritation") ? config.get().sulfurTicks()
						: config.get().resonanceTicks()))));
		level.playSound(null, patient.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.45F, 0.65F);
		return true;
	}

	/**
	 * The result reports whether any ailment was present beforehand, which also decides whether
	 * finish sends the recovery message.
	 */
	public static boolean cure(LivingEntity patient) {
		boolean was = affected(patient);
		for (String kind : KINDS) {
			BuiltInRegistries.MOB_EFFECT.get(IndustryCatalog.id(kind)).ifPresent(patient::removeEffect);
		}
		finish(patient, was);
		return was;
	}

	private static void finish(LivingEntity patient, boolean notify) {
		// Without a valid case token, finish does nothing, so no respite is granted to an entity
		// that never had a tracked case.
		if (!(patient.level() instanceof ServerLevel level) || token(patient).isEmpty()) return;
		for (String tag : List.copyOf(patient.entityTags())) {
			if (tag.startsWith(CASE) || tag.startsWith(REST)) patient.removeTag(tag);
		}
		// If the config is unavailable, the default respite is used. For example, at game time
		// 10000 with 2400 respite ticks, the new tag ends in 12400.
		patient.addTag(REST + (now(level) + AilmentConfig.get(level.getServer()).orElse(AilmentConfig.DEFAULT).respiteTicks()));
		if (notify && patient instanceof ServerPlayer p) p.sendOverlayMessage(portable(p, text("recovered")));
	}

	public static void tick(LivingEntity patient) {
		// Ticks are handled once per second, for players and villagers only.
		if (!(patient instanceof ServerPlayer) && !(patient instanceof Villager)
				|| !(patient.level() instanceof ServerLevel level) || patient.tickCount % 20 != 0) return;
		if (patient instanceof Villager v) ColonyMedicine.reconcile(v, level);
		if (!affected(patient)) {
			// An effect that expired naturally still leaves its case tag; this branch ends that
			// case and notifies a player.
			if (!token(patient).isEmpty()) finish(patient, true);
			return;
		}
		// Because 100 is a multiple of 20, this check fires every fifth handled tick, which is
		// every 5 seconds.
		if (patient.tickCount % 100 == 0) level.sendParticles(ParticleTypes.ASH, patient.getX(),
				patient.getEyeY(), patient.getZ(), 2, 0.12D, 0.06D, 0.12D, 0.003D);
	}

	private static Component portable(ServerPlayer player, Component value) {
		// The message is flattened into literal text for that player through
		// LibraryDocuments.plain.
		return Component.literal(LibraryDocuments.plain(player, value));
	}

	/**
	 * Whole seconds print without decimals: 1800 ticks gives "90", while 30 ticks gives "1.5".
	 */
	private static String seconds(int ticks) {
		return ticks % 20 == 0 ? Integer.toString(ticks / 20)
				: String.format(Locale.ROOT, "%.1f", ticks / 20.0D);
	}

	/**
	 * Active ailments are listed one per line, or the text says healthy. Help text follows, with
	 * durations included only when the config loaded and is enabled.
	 */
	public static Component document(ServerPlayer player) {
		MutableComponent result = Component.empty();
		boolean any = false;
		for (String kind : KINDS) {
			MobEffectInstance effect = BuiltInRegistries.MOB_EFFECT.get(IndustryCatalog.id(kind))
					.map(player::getEffect).orElse(null);
			if (effect == null) continue;
			if (any) result.append("\n");
			result.append(text("status", Component.translatable("effect.braritec_rpg." + kind),
					effect.isInfiniteDuration() ? text("indefinite")
							: text("remaining", seconds(effect.getDuration()))));
			any = true;
		}
		if (!any) result.append(text("healthy"));
		if (WoundedService.down(player)) result.append("\n").append(text("help_down"));
		Optional<AilmentConfig> configured = AilmentConfig.get(player.level().getServer());
		// A failed load and a disabled config both show the paused help instead of the durations.
		if (configured.isEmpty() || !configured.get().enabled()) {
			return result.append("\n\n").append(text("help_paused")).append("\n\n")
					.append(text("help_cure"));
		}
		AilmentConfig c = configured.get();
		return result.append("\n\n").append(text("help_symptoms", seconds(c.sulfurTicks()),
				seconds(c.resonanceTicks()))).append("\n\n").append(text("help_cure"))
				.append("\n\n").append(text("help_colony", seconds(c.careTicks()),
				seconds(c.respiteTicks())));
	}
}
