/*
 * Keeps one heraldic Record per player as server-wide saved data, keyed by the player's UUID
 * string and saved through a codec that maps those strings to records. Callers get the shared
 * instance with get and read with record, which falls back to an empty record for unknown players.
 * They write through update, or through discover, which ends in update; both replace the whole
 * record and mark the data dirty so it is saved. Records are immutable, so every change builds a
 * new one.
 */
package dev.braritec.rpg.industry.heraldry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-player heraldic register: discovered designs with their registration sites and the current selection. */
public final class HeraldryState extends SavedData {
    public record Site(String dimension, long position) {
        static final Codec<Site> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("dimension").forGetter(Site::dimension),
                Codec.LONG.fieldOf("position").forGetter(Site::position)
        ).apply(instance, Site::new));
    }

    /**
     * One found design. registered is where it was first recorded and never changes. expedition is
     * filled at most once, either on the first discovery or by a later expedition discovery.
     */
    public record Discovery(int design, Site registered, Optional<Site> expedition) {
        static final Codec<Discovery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 17).fieldOf("design").forGetter(Discovery::design),
                Site.CODEC.fieldOf("registered").forGetter(Discovery::registered),
                Site.CODEC.optionalFieldOf("expedition").forGetter(Discovery::expedition)
        ).apply(instance, Discovery::new));
    }

    /**
     * selected is -1 when nothing is chosen. The codec bounds found to 18 entries and the other
     * fields to the ranges below, so saved values outside them fail to decode.
     */
    public record Record(List<Discovery> found, int selected, int material, int variant) {
        static final Record EMPTY = new Record(List.of(), -1, 5, 0);
        static final Codec<Record> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Discovery.CODEC.listOf(0, 18).fieldOf("found").forGetter(Record::found),
                Codec.intRange(-1, 17).fieldOf("selected").forGetter(Record::selected),
                Codec.intRange(0, 10).fieldOf("material").forGetter(Record::material),
                Codec.intRange(0, 2).fieldOf("variant").forGetter(Record::variant)
        ).apply(instance, Record::new));

        /**
         * Linear scan. discover keeps found sorted with at most one entry per design, so the first
         * match is the only one.
         */
        public Optional<Discovery> discovery(int design) {
            return found.stream().filter(value -> value.design() == design).findFirst();
        }

        public Record choose(int selected, int material, int variant) {
            return new Record(found, selected, material, variant);
        }
    }

    /**
     * Decoding copies the saved map into a fresh state. Encoding hands back the live records map,
     * keyed by UUID string.
     */
    private static final Codec<HeraldryState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC)
            .xmap(map -> {
                HeraldryState state = new HeraldryState();
                state.records.putAll(map);
                return state;
            }, state -> state.records);
    private static final SavedDataType<HeraldryState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("heraldic_register"), HeraldryState::new, CODEC, DataFixTypes.LEVEL
    );

    private final Map<String, Record> records = new LinkedHashMap<>();

    public static HeraldryState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Record record(UUID player) {
        return records.getOrDefault(player.toString(), Record.EMPTY);
    }

    public void update(UUID player, Record value) {
        records.put(player.toString(), value);
        setDirty();
    }

    public boolean discover(UUID player, int design, Site site, boolean expedition) {
        if (design < 0 || design >= 18) {
            return false;
        }
        // Works on a mutable copy because the stored list is either the copy made by List.copyOf
        // or the shared empty list.
        Record current = record(player);
        List<Discovery> found = new ArrayList<>(current.found());
        Optional<Discovery> old = current.discovery(design);
        if (old.isPresent()) {
            // A known design changes only when this is an expedition find and no expedition site
            // is stored yet. Otherwise nothing is written and false is returned.
            if (!expedition || old.get().expedition().isPresent()) {
                return false;
            }
            found.set(found.indexOf(old.get()), new Discovery(design, old.get().registered(), Optional.of(site)));
        } else {
            found.add(new Discovery(design, site, expedition ? Optional.of(site) : Optional.empty()));
        }
        found.sort(Comparator.comparingInt(Discovery::design));
        // The first discovery selects itself. With selected at -1, discovering design 4 stores
        // selected 4, and a later discovery of design 9 leaves 4 in place.
        update(player, new Record(
                List.copyOf(found),
                current.selected() < 0 ? design : current.selected(),
                current.material(),
                current.variant()
        ));
        return true;
    }
}
