/*
 * Stores, per world, the players already onboarded, the players seen before migration, and whether
 * the legacy roster was migrated. Each mutator calls setDirty only when something actually
 * changed, so the server writes the data on its next save. These mutators never leave an id in
 * both sets: markPending refuses known ids, markKnown removes the id from pending, and migration
 * skips pending ids.
 */
package dev.braritec.rpg.recipes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class NewPlayerRecipeState extends SavedData {
	/**
	 * Missing fields decode to empty sets and false, so absent or older data loads as unmigrated.
	 * The getters encode copies of the sets.
	 */
	static final Codec<NewPlayerRecipeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			UUIDUtil.CODEC_SET.optionalFieldOf("known_players", Set.of())
					.forGetter(state -> Set.copyOf(state.knownPlayers)),
			UUIDUtil.CODEC_SET.optionalFieldOf("pending_players", Set.of())
					.forGetter(state -> Set.copyOf(state.pendingPlayers)),
			Codec.BOOL.optionalFieldOf("legacy_roster_migrated", false)
					.forGetter(state -> state.legacyRosterMigrated)
	).apply(instance, (known, pending, migrated) ->
			new NewPlayerRecipeState(known, pending, migrated)));

	/**
	 * When nothing is stored, computeIfAbsent builds the state with the no-argument constructor:
	 * empty sets and unmigrated.
	 */
	private static final SavedDataType<NewPlayerRecipeState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("braritec_rpg", "new_player_recipes"),
			NewPlayerRecipeState::new,
			CODEC,
			DataFixTypes.LEVEL
	);

	/**
	 * Insertion order is kept only in memory; the encoder goes through Set.copyOf, which promises
	 * no order.
	 */
	private final Set<UUID> knownPlayers = new LinkedHashSet<>();
	private final Set<UUID> pendingPlayers = new LinkedHashSet<>();
	private boolean legacyRosterMigrated;

	public NewPlayerRecipeState() {
	}

	private NewPlayerRecipeState(Set<UUID> knownPlayers, Set<UUID> pendingPlayers, boolean legacyRosterMigrated) {
		this.knownPlayers.addAll(knownPlayers);
		this.pendingPlayers.addAll(pendingPlayers);
		this.legacyRosterMigrated = legacyRosterMigrated;
	}

	public static NewPlayerRecipeState get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}

	public boolean legacyRosterMigrated() {
		return legacyRosterMigrated;
	}

	public boolean isKnown(UUID playerId) {
		return knownPlayers.contains(playerId);
	}

	public boolean isPending(UUID playerId) {
		return pendingPlayers.contains(playerId);
	}

	/**
	 * Returns false, without marking dirty, for an id that is already known or already pending.
	 */
	public boolean markPending(UUID playerId) {
		if (knownPlayers.contains(playerId) || !pendingPlayers.add(playerId)) return false;
		setDirty();
		return true;
	}

	/**
	 * A change in either set counts. Example: a pending id is removed (true) and added to known
	 * (true), so the result is true. An id already known and not pending gives false.
	 */
	public boolean markKnown(UUID playerId) {
		boolean changed = pendingPlayers.remove(playerId);
		changed |= knownPlayers.add(playerId);
		if (!changed) return false;
		setDirty();
		return true;
	}

	/**
	 * Runs only once. Legacy ids that are already pending are not made known, so a player who
	 * first joined while migration was blocked, and may already have a data file, still counts as
	 * new.
	 */
	public boolean migrateLegacyRoster(Collection<UUID> legacyPlayerIds) {
		if (legacyRosterMigrated) return false;
		legacyPlayerIds.stream().filter(playerId -> !pendingPlayers.contains(playerId))
				.forEach(knownPlayers::add);
		legacyRosterMigrated = true;
		setDirty();
		return true;
	}

	Set<UUID> knownPlayersSnapshot() {
		return Set.copyOf(knownPlayers);
	}

	Set<UUID> pendingPlayersSnapshot() {
		return Set.copyOf(pendingPlayers);
	}
}
