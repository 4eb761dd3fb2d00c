/*
 * Keeps each player's ocean history as world saved data, stored under the player's UUID string.
 * Site is an immutable entry that gains clue bits through observe and is marked as recorded
 * through document. Record holds up to four sites, an interpreted flag and an optional station.
 * Callers read a record with record, build a changed copy and write it back with put, which marks
 * the data dirty only when something differs. get loads the instance from the server's data
 * storage, or creates it.
 */
package dev.braritec.rpg.industry.naval;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class OceanArchiveState extends SavedData {
    /**
     * The codec accepts kind only from 0 to 2 and clues only from 0 to 3, so clues works as a
     * two-bit mask. A save that holds values outside these ranges fails to decode.
     */
    public record Site(String identity, int kind, GlobalPos at, int clues, boolean documented) {
        static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("identity").forGetter(Site::identity),
                Codec.intRange(0, 2).fieldOf("kind").forGetter(Site::kind),
                GlobalPos.CODEC.fieldOf("at").forGetter(Site::at),
                Codec.intRange(0, 3).fieldOf("clues").forGetter(Site::clues),
                Codec.BOOL.fieldOf("documented").forGetter(Site::documented)
        ).apply(i, Site::new));

        /**
         * ORs the bit into the existing clues, so observing the same bit twice changes nothing;
         * for example, clues 1 observed with bit 2 becomes 3.
         */
        Site observe(int bit) {
            return new Site(identity, kind, at, clues | bit, documented);
        }

        Site document() {
            return new Site(identity, kind, at, clues, true);
        }
    }

    public record Record(List<Site> sites, boolean interpreted, Optional<GlobalPos> station) {
        /**
         * Copies the list into an immutable one, so later changes to the caller's list cannot
         * reach the record.
         */
        public Record {
            sites = List.copyOf(sites);
        }

        static final Codec<Record> CODEC = RecordCodecBuilder.create(i -> i.group(
                Site.CODEC.listOf(0, 4).fieldOf("sites").forGetter(Record::sites),
                Codec.BOOL.fieldOf("interpreted").forGetter(Record::interpreted),
                GlobalPos.CODEC.optionalFieldOf("station").forGetter(Record::station)
        ).apply(i, Record::new));

        public static Record empty() {
            return new Record(List.of(), false, Optional.empty());
        }

        /**
         * Needs exactly two documented kind-0 sites, so a third one makes this false, plus at
         * least one documented site of kind 1 and one of kind 2.
         */
        public boolean complete() {
            return sites.stream().filter(s -> s.kind() == 0 && s.documented()).count() == 2
                    && sites.stream().anyMatch(s -> s.kind() == 1 && s.documented())
                    && sites.stream().anyMatch(s -> s.kind() == 2 && s.documented());
        }

        public int pages() {
            return (int) sites.stream().filter(Site::documented).count();
        }

        /**
         * Drops any site with the same identity before adding the new one, which keeps identities
         * unique. The sort is stable, so sites of equal kind keep their insertion order.
         */
        Record replace(Site site) {
            ArrayList<Site> list = new ArrayList<>(sites);
            list.removeIf(s -> s.identity().equals(site.identity()));
            list.add(site);
            list.sort(Comparator.comparingInt(Site::kind));
            return new Record(list, interpreted, station);
        }
    }

    private final Map<String, Record> records = new HashMap<>();
    /**
     * The whole saved data is a map from UUID string to Record. Decoding copies the map into a new
     * state, and encoding hands back the live map.
     */
    private static final Codec<OceanArchiveState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC)
            .xmap(saved -> {
                        OceanArchiveState state = new OceanArchiveState();
                        state.records.putAll(saved);
                        return state;
                    },
                    state -> state.records);
    private static final SavedDataType<OceanArchiveState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("ocean_history"), OceanArchiveState::new, CODEC, DataFixTypes.LEVEL
    );

    public static OceanArchiveState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Players with no entry get a new empty record, and that record is not stored.
     */
    public Record record(UUID id) {
        return records.getOrDefault(id.toString(), Record.empty());
    }

    public void put(UUID id, Record record) {
        // Uses record value equality, so putting an empty record for an unknown player does
        // nothing and leaves the data clean.
        if (!record.equals(record(id))) {
            records.put(id.toString(), record);
            setDirty();
        }
    }
}
