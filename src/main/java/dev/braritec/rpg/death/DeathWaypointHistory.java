/*
 * Keeps a newest-first list of death waypoints with a selected index, where the player's rank
 * decides how many of them can be seen and chosen. record() puts a new waypoint at the front and
 * trims the list to the unlocked capacity. cycle() moves the selection around the visible slots,
 * and selected() resolves the selection against the current rank. One codec handles both saving
 * and network transfer.
 */
package dev.braritec.rpg.death;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

public record DeathWaypointHistory(int selectedIndex, List<DeathWaypoint> entries) {
	public static final int MAX_WAYPOINTS = 5;
	/**
	 * unlockedSlots gives one slot plus one per 25 ranks, capped at MAX_WAYPOINTS: rank 0 gives 1,
	 * rank 50 gives 3, and rank 100 or higher gives 5. A negative rank counts as 0.
	 */
	public static final int RANKS_PER_EXTRA_SLOT = 25;
	public static final Codec<DeathWaypointHistory> CODEC = RecordCodecBuilder.create(i -> i.group(
			ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("selected", 0).forGetter(DeathWaypointHistory::selectedIndex),
			DeathWaypoint.CODEC.listOf().optionalFieldOf("entries", List.of())
					.forGetter(DeathWaypointHistory::entries)).apply(i, DeathWaypointHistory::new));
	/**
	 * The network form wraps the same map codec, so its defaults for missing fields also apply to
	 * network data.
	 */
	public static final StreamCodec<ByteBuf, DeathWaypointHistory> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);
	private static final DeathWaypointHistory INITIAL = new DeathWaypointHistory(0, List.of());

	/**
	 * Keeps only the first MAX_WAYPOINTS entries and treats null as empty. The selection is
	 * clamped into range: with 3 entries, 7 becomes 2 and -1 becomes 0; with no entries it is
	 * always 0.
	 */
	public DeathWaypointHistory {
		entries = entries == null ? List.of() : List.copyOf(entries.subList(0, Math.min(MAX_WAYPOINTS,
				entries.size())));
		selectedIndex = entries.isEmpty() ? 0 : Math.min(Math.max(0, selectedIndex), entries.size() - 1);
	}

	public static DeathWaypointHistory initial() { return INITIAL; }

	public static int unlockedSlots(int rpgRank) {
		return Math.min(MAX_WAYPOINTS, 1 + Math.max(0, rpgRank) / RANKS_PER_EXTRA_SLOT);
	}

	// Newest waypoint goes first; older ones are kept while the unlocked capacity allows.
	public DeathWaypointHistory record(DeathWaypoint waypoint, int rpgRank) {
		int capacity = unlockedSlots(rpgRank);
		List<DeathWaypoint> updated = new ArrayList<>(capacity);
		updated.add(waypoint);
		for (DeathWaypoint existing : entries) {
			// The new waypoint is always kept, even at capacity 1. Older entries fill the
			// remaining slots in order, and selection resets to 0, which is the new entry.
			if (updated.size() >= capacity) break;
			updated.add(existing);
		}
		return new DeathWaypointHistory(0, updated);
	}

	public DeathWaypointHistory cycle(int direction, int rpgRank) {
		int visible = Math.min(entries.size(), unlockedSlots(rpgRank));
		if (visible <= 1 || direction == 0) return this;
		// Moves one step per call whatever the size of direction, wrapping within the visible
		// slots. For example, index 0 with direction -3 and 3 visible gives floorMod(-1, 3) = 2.
		int next = Math.floorMod(selectedIndex + Integer.signum(direction), visible);
		return new DeathWaypointHistory(next, entries);
	}

	public Optional<DeathWaypoint> selected(int rpgRank) {
		int visible = Math.min(entries.size(), unlockedSlots(rpgRank));
		// Entries beyond the unlocked count stay stored but cannot be chosen. A stored index past
		// them is clamped, so index 4 with 2 visible returns entry 1.
		return visible == 0 ? Optional.empty() : Optional.of(entries.get(Math.min(selectedIndex, visible - 1)));
	}
}
