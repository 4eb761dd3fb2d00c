/*
 * Stores End field progress per world as saved data, with each player's UUID string mapped to an
 * immutable Record. Codecs encode the data, and get loads it from the server's data storage or
 * creates it there. A Record holds the observed sites and three-bit masks for plants, regions and
 * studies, plus an optional destination site id. Changes are made only by replacing a whole Record
 * through put, which marks the data dirty just when the value differs.
 */
package dev.braritec.rpg.industry.endfield;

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

public final class EndFieldState extends SavedData {
    public record Site(String id, int kind, GlobalPos at, int clues) {
        /**
         * The codec accepts kind and clues only in 0..3.
         */
        static final Codec<Site> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.STRING.fieldOf("id").forGetter(Site::id), Codec.intRange(0, 3).fieldOf("kind").forGetter(Site::kind), GlobalPos.CODEC.fieldOf("at").forGetter(Site::at), Codec.intRange(0, 3).fieldOf("clues").forGetter(Site::clues)).apply(instance, Site::new));
        /**
         * OR-ing the bit in means observing a clue that is already known returns an equal site.
         */
        public Site observe(int bit) { return new Site(id, kind, at, clues | bit); }
    }
    public record Record(List<Site> sites, int plants, int regions, int studies, Optional<String> destination) {
        /**
         * The list is copied to an immutable one, so a Record cannot be changed through its sites
         * list.
         */
        public Record { sites = List.copyOf(sites); }
        /**
         * At most 7 sites are stored, and plants, regions and studies must each be in 0..7 (three
         * bits).
         */
        static final Codec<Record> CODEC = RecordCodecBuilder.create(instance -> instance.group(Site.CODEC.listOf(0, 7).fieldOf("sites").forGetter(Record::sites), Codec.intRange(0, 7).fieldOf("plants").forGetter(Record::plants), Codec.intRange(0, 7).fieldOf("regions").forGetter(Record::regions), Codec.intRange(0, 7).fieldOf("studies").forGetter(Record::studies), Codec.STRING.optionalFieldOf("destination").forGetter(Record::destination)).apply(instance, Record::new));
        public static Record empty() { return new Record(List.of(), 0, 0, 0, Optional.empty()); }
        /**
         * Linear search by id; returns null when the site is absent.
         */
        public Site site(String id) { return sites.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null); }
        /**
         * Removes any site with the same id, adds the new one, then sorts by kind. The sort is
         * stable, so sites of one kind keep their order of insertion.
         */
        public Record replace(Site site) { var list = new ArrayList<>(sites); list.removeIf(s -> s.id().equals(site.id())); list.add(site); list.sort(Comparator.comparingInt(Site::kind)); return new Record(list, plants, regions, studies, destination); }
        public boolean studied(int kind) { return (studies & (1 << kind)) != 0; }
        /**
         * True once any city site has both clue bits (clues == 3).
         */
        public boolean city() { return sites.stream().anyMatch(s -> s.kind() == 3 && s.clues() == 3); }
    }
    private final Map<String, Record> records = new HashMap<>();
    private static final Codec<EndFieldState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC).xmap(map -> { var state = new EndFieldState(); state.records.putAll(map); return state; }, state -> state.records);
    private static final SavedDataType<EndFieldState> TYPE = new SavedDataType<>(IndustryCatalog.id("end_field_atlas"), EndFieldState::new, CODEC, DataFixTypes.LEVEL);
    public static EndFieldState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * A player with no entry gets an empty Record, which is not stored until put is called with a
     * different value.
     */
    public Record record(UUID id) { return records.getOrDefault(id.toString(), Record.empty()); }
    /**
     * Records compare by value, so putting an unchanged record neither writes nor marks the data
     * dirty.
     */
    public void put(UUID id, Record record) { if (!record.equals(record(id))) { records.put(id.toString(), record); setDirty(); } }
}
