/*
 * Summarises which colony jobs need player intervention and tells the town owner when that summary
 * changes. Each job's cause is kept under a "needs_cause/" key. The counts per cause are coarsened
 * into a fingerprint, which is compared with the one stored last time.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ColonyNeeds {
	private ColonyNeeds() {}

	public static void observe(ServerLevel level, ColonyTown town) {
		// Causes of jobs that no longer exist are pruned first, so they stop being counted.
		Set<String> liveKeys = town.work.values().stream().map(w -> "needs_cause/" + w.id()).collect(Collectors.toSet());
		town.strings.keySet().removeIf(k -> k.startsWith("needs_cause/") && !liveKeys.contains(k));
		TreeMap<String, Integer> counts = new TreeMap<>();
		for (ColonyWork work : town.work.values()) {
			String key = "needs_cause/" + work.id();
			if (work.live() && ColonyStatus.intervention(level, work)) {
				ActionStatus state = ColonyStatus.task(level, work);
				String reason = state.category() == ActionStatus.Category.UNKNOWN ? "unknown" : work.reason();
				town.strings.put(key, state.category().name() + "/" + reason);
			} else if (!work.live() || work.phase().equals("WORK") || work.phase().equals("RETURN")) {
				town.strings.remove(key);
			}
			String known = town.string(key);
			if (!known.isEmpty()) counts.merge(known, 1, Integer::sum);
		}
		// TreeMap ordering makes equal counts give an identical fingerprint.
		String fingerprint = counts.entrySet().stream().limit(128)
				.map(entry -> entry.getKey() + ":" + bucket(entry.getValue()))
				.collect(Collectors.joining(";"));
		String previous = town.string("needs_observed");
		boolean first = town.number("needs_initialized") == 0L;
		if (first || !fingerprint.equals(previous)) {
			ServerPlayer owner = null;
			try {
				owner = level.getServer().getPlayerList()
						.getPlayer(UUID.fromString(town.charter.owner()));
			} catch (IllegalArgumentException ignored) {}
			// If the owner is offline, has an invalid UUID or may not manage the town, nothing is
			// stored, so the change is detected again on a later call.
			if (owner == null || !ColonyRuntime.mayManage(owner, town.charter.town())) return;
			town.strings.put("needs_observed", fingerprint);
			town.numbers.put("needs_initialized", 1L);
			ColonyState.get(level.getServer()).setDirty();
			// A first observation with no needs sends nothing.
			if (!(first && fingerprint.isEmpty())) owner.sendSystemMessage(ProcessPresentation.text(fingerprint.isEmpty()
					? "colony.resolved" : "colony.changed"));
		}
	}

	/**
	 * Counts 0 to 2 stay exact, 3 to 5 become 3, and 6 or more become 6, so a rise from 4 to 5
	 * sends no message.
	 */
	private static int bucket(int count) {
		return count < 3 ? count : count < 6 ? 3 : 6;
	}
}
