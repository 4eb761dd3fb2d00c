/*
 * Keeps every player's End progression in one server-wide saved-data object, keyed by player UUID
 * and saved under "players". Callers get the instance through get(server), read with get(uuid) and
 * change entries only through update, which replaces a record and marks the data dirty so the
 * storage writes it out.
 */
package dev.braritec.rpg.endgame;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class EndPlayerState extends SavedData {
    /**
     * Encoding hands the serializer a copy of the map; decoding passes the parsed map to the
     * private constructor.
     */
    public static final Codec<EndPlayerState> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC,
                    EndProgressionData.CODEC)
            .fieldOf("players").codec()
            .xmap(EndPlayerState::new, state -> Map.copyOf(state.players));
    public static final SavedDataType<EndPlayerState> TYPE = new SavedDataType<>(
            EndContent.id("end_players"), EndPlayerState::new, CODEC, DataFixTypes.LEVEL);

    private final Map<UUID, EndProgressionData> players = new HashMap<>();

    public EndPlayerState() {
    }

    private EndPlayerState(Map<UUID, EndProgressionData> entries) {
        this.players.putAll(entries);
    }

    public static EndPlayerState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Returns the stored progression, or the initial state when none is recorded. */
    public EndProgressionData get(UUID id) {
        // The fallback is not inserted, so a player whose progression never changed adds no entry
        // to the save.
        return players.getOrDefault(id, EndProgressionData.initial());
    }

    /** Applies the transition and stores the result only when it changed. */
    public EndProgressionData update(UUID id, UnaryOperator<EndProgressionData> operation) {
        var current = get(id);
        var next = Objects.requireNonNull(operation.apply(current));
        // Record equality includes revision, so any transition that built a new copy counts as a
        // change, while one that returned the same instance stores nothing.
        if (!current.equals(next)) {
            players.put(id, next);
            setDirty();
        }
        return next;
    }
}
