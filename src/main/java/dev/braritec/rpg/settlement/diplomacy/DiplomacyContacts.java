/*
 * Persists, per player, the most recent council counters they have visited, at most one per town,
 * as world saved data. Callers get the instance through get, which refuses to create fresh data
 * when a saved file exists but did not load, and record visits through observed, which trims each
 * list to a caller-given limit and marks the data dirty. Personal and Visit validate on
 * construction, so decoded data with duplicate players, duplicate towns or out-of-range strings
 * fails to load.
 */
package dev.braritec.rpg.settlement.diplomacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class DiplomacyContacts extends SavedData {
    /**
     * The schema field accepts only 1; more than 8,192 players or 16 visits per player fails
     * decoding.
     */
    public static final Codec<DiplomacyContacts> CODEC = RecordCodecBuilder.create(value -> value.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(state -> 1),
            Personal.CODEC.listOf(0, 8_192).fieldOf("visitors")
                    .forGetter(state -> List.copyOf(state.visitors.values()))
    ).apply(value, (schema, visitors) -> new DiplomacyContacts(visitors)));
    private static final Identifier ID = Identifier.parse("braritec_rpg:council_contacts");
    private static final SavedDataType<DiplomacyContacts> TYPE = new SavedDataType<>(
            ID, DiplomacyContacts::new, CODEC, null);
    /**
     * Ordered by when a player was first stored; a later put for an existing player keeps its
     * position.
     */
    private final Map<UUID, Personal> visitors = new LinkedHashMap<>();

    public DiplomacyContacts() {
    }

    private DiplomacyContacts(final List<Personal> people) {
        for (final Personal person : people) {
            if (visitors.putIfAbsent(person.player(), person) != null) {
                throw new IllegalArgumentException("Duplicate council visitor");
            }
        }
    }

    public static DiplomacyContacts get(final MinecraftServer server) {
        final SavedDataStorage storage = server.getDataStorage();
        final DiplomacyContacts found = storage.get(TYPE);
        if (found != null) {
            return found;
        }
        // A file that exists but failed to load must not be overwritten by fresh data.
        try {
            // getDataFile is looked up by name and opened reflectively; if that lookup fails, get
            // throws instead of risking a fresh instance over an unreadable file.
            final Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path) method.invoke(storage, ID))) {
                throw new IllegalStateException("Original council observations require recovery");
            }
        } catch (final ReflectiveOperationException invalid) {
            throw new IllegalStateException("Cannot establish counter observation recovery path", invalid);
        }
        return storage.computeIfAbsent(TYPE);
    }

    public List<Visit> visits(final UUID player) {
        final Personal person = visitors.get(player);
        return person == null ? List.of() : person.visits();
    }

    public boolean observed(final UUID player, final Visit visit, final int limit) {
        // New players are refused once 8,192 are stored, while players already present can still
        // be updated.
        if (limit < 1 || limit > 16 || !visitors.containsKey(player) && visitors.size() >= 8_192) {
            return false;
        }
        final List<Visit> old = visits(player);
        // An identical visit is accepted without reordering or marking the data dirty.
        if (old.contains(visit)) {
            return true;
        }
        final List<Visit> next = new ArrayList<>(old);
        // A town keeps one entry, so a new visit replaces the old one for that town and moves it
        // to the end. With limit 3 and [A, B, C], a new B visit gives [A, C, B]; a new D visit
        // drops the oldest A and gives [B, C, D].
        next.removeIf(value -> value.town().equals(visit.town()));
        if (next.size() >= limit) {
            next.removeFirst();
        }
        next.add(visit);
        visitors.put(player, new Personal(player, next));
        setDirty();
        return true;
    }

    public record Visit(String town, String resident, GlobalPos counter) {
        public static final Codec<Visit> CODEC = RecordCodecBuilder.create(value -> value.group(
                Codec.STRING.fieldOf("town").forGetter(Visit::town),
                Codec.STRING.fieldOf("resident").forGetter(Visit::resident),
                GlobalPos.CODEC.fieldOf("counter").forGetter(Visit::counter)
        ).apply(value, Visit::new));

        public Visit {
            if (town == null || town.isBlank() || town.length() > 256 || resident == null
                    || resident.isBlank() || resident.length() > 128 || counter == null) {
                throw new IllegalArgumentException("Council counter observation");
            }
        }
    }

    private record Personal(UUID player, List<Visit> visits) {
        private static final Codec<Personal> CODEC = RecordCodecBuilder.create(value -> value.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Personal::player),
                Visit.CODEC.listOf(0, 16).fieldOf("visits").forGetter(Personal::visits)
        ).apply(value, Personal::new));

        private Personal {
            // The list is copied into an immutable one before checking that no town appears twice;
            // List.copyOf throws on a null list or null element.
            visits = List.copyOf(visits);
            if (player == null || visits.stream().map(Visit::town).distinct().count() != visits.size()) {
                throw new IllegalArgumentException("Duplicate counter observation");
            }
        }
    }
}
