/*
 * Keeps, for each player, the last cargo counter seen in each town, stored as world saved data.
 * get returns the loaded store, but refuses to hand out a fresh empty one when a data file is
 * already on disk and failed to load. observed records a visit, keeping one per town and dropping
 * the oldest beyond a limit, and marks the data dirty so it is saved. The codec writes a fixed
 * schema number and the visitors in map order, and decoding rejects a player listed twice.
 */
package dev.braritec.rpg.industry.cargo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.faction.NpcFaction;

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

public final class CargoDirectory extends SavedData {
    /**
     * The schema field only accepts 1, and the visitor list bound of 32768 matches the cap that
     * observed enforces on new players.
     */
    public static final Codec<CargoDirectory> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
            Personal.CODEC.listOf(0, 32_768).fieldOf("visitors")
                    .forGetter(s -> List.copyOf(s.visitors.values())))
            .apply(i, (schema, people) -> new CargoDirectory(people)));
    private static final Identifier ID = Identifier.parse("braritec_rpg:cargo_counter_observations");
    private static final SavedDataType<CargoDirectory> TYPE = new SavedDataType<>(ID, CargoDirectory::new, CODEC, null);
    /**
     * Insertion-ordered, so put on an existing player keeps that player's place, and encoding
     * writes players in first-seen order.
     */
    private final Map<UUID, Personal> visitors = new LinkedHashMap<>();

    public CargoDirectory() {
    }

    private CargoDirectory(List<Personal> people) {
        // A player listed twice throws, which fails decoding of the whole store.
        for (Personal p : people) if (visitors.putIfAbsent(p.player(), p) != null)
            throw new IllegalArgumentException("Duplicate cargo visitor");
    }

    public static CargoDirectory get(MinecraftServer server) {
        SavedDataStorage storage = server.getDataStorage();
        // A non-null result means the data is already loaded or was read from disk without error.
        CargoDirectory found = storage.get(TYPE);
        if (found != null) return found;
        // A file that exists but failed to load must not be replaced by empty data
        try {
            // getDataFile is private, so reflection is used to find where the file would live; an
            // IllegalStateException thrown inside this try is not a ReflectiveOperationException
            // and passes through unchanged.
            var method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path) method.invoke(storage, ID)))
                throw new IllegalStateException("Original cargo observations require recovery");
        } catch (ReflectiveOperationException invalid) {
            throw new IllegalStateException("Cannot establish counter observation recovery path", invalid);
        }
        // Reached only when no file exists, so creating empty data loses nothing.
        return storage.computeIfAbsent(TYPE);
    }

    public List<Visit> visits(UUID player) {
        Personal p = visitors.get(player);
        return p == null ? List.of() : p.visits();
    }

    /**
     * Returns false when limit is outside 1 to 16, or when the player is new and 32768 players are
     * already stored. Otherwise it returns true and the visit is recorded, with an identical
     * stored visit left untouched and the data not marked dirty.
     */
    public boolean observed(UUID player, Visit actual, int limit) {
        if (limit < 1 || limit > 16 || (!visitors.containsKey(player) && visitors.size() >= 32_768)) return false;
        List<Visit> old = visits(player);
        if (old.contains(actual)) return true;
        ArrayList<Visit> next = new ArrayList<>(old);
        // A new counter replaces the stored one for the same town. With limit 3 and towns A, B, C,
        // a new visit to B gives A, C, B'. A visit to a new town D drops A instead, giving B, C,
        // D.
        next.removeIf(v -> v.town().equals(actual.town()));
        if (next.size() >= limit) next.remove(0);
        next.add(actual);
        visitors.put(player, new Personal(player, next));
        setDirty();
        return true;
    }

    public record Visit(String town, String faction, String resident, GlobalPos counter) {
        public static final Codec<Visit> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("town").forGetter(Visit::town),
                Codec.STRING.fieldOf("faction").forGetter(Visit::faction),
                Codec.STRING.fieldOf("resident").forGetter(Visit::resident),
                GlobalPos.CODEC.fieldOf("counter").forGetter(Visit::counter))
                .apply(i, Visit::new));

        public Visit {
            // The faction must resolve through NpcFaction.byId, and town and resident must be
            // non-blank and at most 256 and 128 characters.
            if (town == null || town.isBlank() || town.length() > 256 || NpcFaction.byId(faction).isEmpty()
                    || resident == null || resident.isBlank() || resident.length() > 128 || counter == null)
                throw new IllegalArgumentException("Cargo counter observation");
        }
    }

    private record Personal(UUID player, List<Visit> visits) {
        private static final Codec<Personal> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Personal::player),
                Visit.CODEC.listOf(0, 16).fieldOf("visits").forGetter(Personal::visits)).apply(i, Personal::new));

        private Personal {
            // List.copyOf makes the list immutable and throws on a null element, so visits returns
            // lists callers cannot change.
            visits = List.copyOf(visits);
            // Towns must be distinct within a player, the same rule observed keeps by removing a
            // town before re-adding it.
            if (player == null || visits.stream().map(Visit::town).distinct().count() != visits.size())
                throw new IllegalArgumentException("Duplicate counter observation");
        }
    }
}
