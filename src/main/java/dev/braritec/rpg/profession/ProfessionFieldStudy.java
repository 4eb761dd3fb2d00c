/*
 * Turns steady spyglass watching into profession evidence. Each call first keeps or finds a mob in
 * view, and otherwise ray-casts to the block in view and studies it as an investigation clue. Both
 * paths share one Study per player, advanced by progress, so a change of subject restarts the
 * count. Both weak-keyed maps are cleared as soon as the spyglass is lowered.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.investigation.InvestigationService;
import dev.braritec.rpg.industry.investigation.InvestigationState;
import dev.braritec.rpg.industry.shore.ShoreStudy;
import dev.braritec.rpg.industry.sky.SkyService;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

public final class ProfessionFieldStudy {
	/**
	 * target is a mob UUID string or a "clue:" key, last the game time of the latest counted call,
	 * and done marks a study that already completed.
	 */
	private record Study(String target, long last, int ticks, boolean done) {}
	private static final Map<ServerPlayer, Study> STUDIES = new WeakHashMap<>();
	/**
	 * Game time before which no new area search for mobs runs.
	 */
	private static final Map<ServerPlayer, Long> SEARCHES = new WeakHashMap<>();

	public static void tick(ServerPlayer player) {
		if (!ProfessionWork.ready())
			return;
		var observed = !ProfessionWork.invalid(player) && player.isUsingItem() && player.getUseItem().is(Items.SPYGLASS);
		if (!observed) {
			STUDIES.remove(player);
			SEARCHES.remove(player);
			return;
		}
		Mob target = null;
		if (SkyService.watching(player)) {
			STUDIES.remove(player);
			return;
		}
		var old = STUDIES.get(player);
		// Only a 36-character target can be a UUID; a clue key of that length makes fromString
		// throw, and the catch lets the area search run instead.
		if (old != null && old.target.length() == 36) {
			try {
				var potential = player.level().getEntity(UUID.fromString(old.target));
				if (potential instanceof Mob mob && mob.isAlive() && !mob.entityTags().contains("forest_profession_farmed")
						&& ShoreStudy.aimed(player, mob))
					target = mob;
			} catch (IllegalArgumentException ignored) {}
		}
		// Searches only when no kept target exists. The Long.MIN_VALUE default lets the first
		// search run at once, and after that at most one runs every 10 game ticks.
		if (target == null && player.level().getGameTime() >= SEARCHES.getOrDefault(player, Long.MIN_VALUE)) {
			SEARCHES.put(player, player.level().getGameTime() + 10);
			target = player.level()
					.getEntitiesOfClass(
							Mob.class,
							player.getBoundingBox().inflate(24),
							candidate -> !candidate.entityTags().contains(
									"forest_profession_farmed") && ShoreStudy.aimed(player, candidate))
					.stream()
					.min(Comparator.comparingDouble(player::distanceToSqr))
					.orElse(null);
		}
		var now = player.level().getGameTime();
		if (target != null) {
			var id = target.getStringUUID();
			// The evidence interval is keyed by this mob's UUID, so each individual mob is
			// rewarded at most once per interval. A species not yet recorded gives 40 instead of
			// 8.
			if (progress(player, id, now, ProfessionBenefits.duration(player, Profession.TRACKING, 160))) {
				var type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
				if (ProfessionEvidence.interval(player, "naturalist:" + id, 86_400_000L)) {
					var discovery = ProfessionEvidence.first(player, Profession.TRACKING, "species:" + type);
					ProfessionEvidence.event(
							player,
							Profession.TRACKING,
							discovery ? "species_discovery" : "field_observation",
							discovery ? 40 : 8,
							1);
					portfolio(
							player, type,
							player.level()
									.getBiome(target.blockPosition())
									.unwrapKey()
									.map(key -> key.identifier().toString())
									.orElse("unknown"));
				}
			}
			return;
		}
		var start = player.getEyePosition();
		var scope = start.add(player.getViewVector(1).scale(16));
		if (!player.level().hasChunksAt(BlockPos.containing(start), BlockPos.containing(scope))) {
			STUDIES.remove(player);
			return;
		}
		var bounded = player.level().clip(new ClipContext(
				start, scope, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		if (bounded.getType() != HitResult.Type.BLOCK) {
			STUDIES.remove(player);
			return;
		}
		var origin = bounded.getBlockPos();
		InvestigationState cases = InvestigationService.state(player);
		// Studies only the first incomplete case of the four kinds that is near the block. The key
		// includes the block's packed position, so looking at another block starts the count over.
		for (var kind = 0; kind < 4; kind++) {
			var active = cases.get(player.getUUID(), kind);
			if (active == null || active.complete() || !InvestigationService.nearby(player, active, origin))
				continue;
			var action = "clue:" + active.dimension() + ":" + active.anchor() + ":" + origin.asLong();
			if (progress(player, action, now, ProfessionBenefits.duration(player, Profession.INVESTIGATION, 160))) {
				var before = active.clues();
				if (InvestigationService.observe(player, origin)) {
					var updated = cases.get(player.getUUID(), kind).clues();
					if (updated != before || updated != 0)
						ProfessionEvidence.completed(
								player,
								Profession.INVESTIGATION,
								"studied_clue",
								active.dimension() + ":" + active.anchor() + ":" + updated,
								8);
				}
			}
			return;
		}
		STUDIES.remove(player);
	}

	/**
	 * Returns true only on the call that first reaches duration. Time adds 2 only when the same
	 * target was counted exactly 2 game ticks earlier; any other gap resets it to 2. With a
	 * duration of 160, 80 calls spaced 2 ticks apart are needed.
	 */
	private static boolean progress(ServerPlayer player, String target, long now, int duration) {
		var old = STUDIES.get(player);
		if (old != null && old.target.equals(target) && (old.done || now == old.last))
			return false;
		var ticks =
				old != null && old.target.equals(target) && now - old.last == 2 ? old.ticks + 2 : 2;
		var done = ticks >= duration;
		STUDIES.put(player, new Study(target, now, ticks, done));
		return done;
	}

	/**
	 * Keeps one biome entry per species, and a later sighting overwrites it. From three species
	 * on, taking 3 paper commits an ecological_study stage. Without the paper the portfolio stays
	 * stored and is tried again on the next rewarded sighting.
	 */
	private static void portfolio(ServerPlayer player, String type, String biome) {
		var state = ProfessionWork.activity(player).copy();
		var work = state.getCompoundOrEmpty("naturalist_portfolio");
		var species = work.getCompoundOrEmpty("species");
		species.putString(type, biome);
		work.put("species", species);
		state.put("naturalist_portfolio", work);
		ProfessionWork.store(player, ProfessionWork.data(player), state);
		if (species.size() < 3)
			return;
		var slots = ProfessionTransaction.inventory(player);
		if (!ProfessionTransaction.take(player, slots, Items.PAPER, 3))
			return;
		state.remove("naturalist_portfolio");
		ProfessionTransaction.commit(player, slots,
				ProfessionEvidence.stage(player, Profession.TRACKING, "ecological_study", 60, 1, state), state);
	}

	private ProfessionFieldStudy() {}
}
