/*
 * Keeps one art Record per player as server-wide saved data, keyed by the player's UUID string and
 * saved through a codec that maps those strings to records. A record holds the chosen theme,
 * frame, composition and layout, and a six-bit mask of the themes learned at their sites. Records
 * are immutable: update and learn replace the whole record and mark the data dirty so it is saved.
 */
package dev.braritec.rpg.industry.art;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-player art collection: learned themes and the current workshop selection. */
public final class ArtState extends SavedData {
    /**
     * theme indexes ArtCatalog.THEMES, frame ArtCatalog.FRAMES, composition the theme's three
     * paintings and layout the three scene and banner layouts. Bit n of known is set once theme n
     * has been learned, so known 0b000101 means themes 0 and 2.
     */
    public record Record(int theme, int frame, int composition, int layout, int known) {
        static final Record EMPTY = new Record(0, 0, 0, 0, 0);
        static final Codec<Record> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 5).fieldOf("theme").forGetter(Record::theme),
                Codec.intRange(0, 3).fieldOf("frame").forGetter(Record::frame),
                Codec.intRange(0, 2).fieldOf("composition").forGetter(Record::composition),
                Codec.intRange(0, 2).fieldOf("layout").forGetter(Record::layout),
                Codec.intRange(0, 63).fieldOf("known").forGetter(Record::known)
        ).apply(instance, Record::new));

        /**
         * Out-of-range themes are never known.
         */
        public boolean knows(int theme) {
            return theme >= 0 && theme < 6 && (known >> theme & 1) != 0;
        }

        public Record choose(int theme, int frame, int composition, int layout) {
            return new Record(theme, frame, composition, layout, known);
        }
    }

    private static final Codec<ArtState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC)
            .xmap(map -> {
                ArtState state = new ArtState();
                state.records.putAll(map);
                return state;
            }, state -> state.records);
    private static final SavedDataType<ArtState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("art_collections"), ArtState::new, CODEC, DataFixTypes.LEVEL
    );

    private final Map<String, Record> records = new LinkedHashMap<>();

    public static ArtState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Record record(UUID player) {
        return records.getOrDefault(player.toString(), Record.EMPTY);
    }

    public void update(UUID player, Record value) {
        records.put(player.toString(), value);
        setDirty();
    }

    /**
     * Returns false, writing nothing, when the theme is out of range or already known.
     */
    public boolean learn(UUID player, int theme) {
        Record current = record(player);
        if (theme < 0 || theme >= 6 || current.knows(theme)) {
            return false;
        }
        update(player, new Record(current.theme(), current.frame(), current.composition(), current.layout(),
                current.known() | 1 << theme));
        return true;
    }
}
