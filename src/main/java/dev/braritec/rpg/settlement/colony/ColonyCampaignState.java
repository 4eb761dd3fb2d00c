/*
 * Keeps a server-wide map of string campaign entries in the world's saved data and refuses to
 * overwrite stored data it cannot read. The codec hands the raw stored value to decode, which
 * accepts only an empty compound or one holding just "entries"; anything else is kept as
 * invalidOriginal, and encode writes it back unchanged. Callers obtain the instance through
 * get(server), read with get(key) and number, and write with set, which stays blocked while
 * retained data awaits recovery. snapshot and restore move the whole state through the same codec.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.slf4j.LoggerFactory;

public final class ColonyCampaignState extends SavedData {
    /**
     * The getter hands a copy of entries to the encoder; the codec's apply step rebuilds the state
     * through the bounded private constructor.
     */
    private static final Codec<ColonyCampaignState> ENTRIES = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("entries").forGetter(s -> Map.copyOf(s.entries))
    ).apply(i, ColonyCampaignState::new));
    /**
     * PASSTHROUGH gives decode the stored value as-is, so unknown or damaged layouts still reach
     * the retention path.
     */
    public static final Codec<ColonyCampaignState> CODEC = Codec.PASSTHROUGH.xmap(ColonyCampaignState::decode, ColonyCampaignState::encode);
    /**
     * Non-null means the loaded data was rejected; this copy is what gets saved back in place of
     * entries.
     */
    private Tag invalidOriginal;
    /**
     * Set only on the placeholder built by get(server) when a data file exists but nothing was
     * loaded.
     */
    private boolean unreadableFile;

    public boolean valid() {
        return invalidOriginal == null;
    }

    /**
     * Rejects a non-compound root or any key set other than exactly {"entries"}. An empty compound
     * counts as a new campaign. A parse failure, or the bound check in the constructor throwing,
     * drops to the retention branch.
     */
    private static ColonyCampaignState decode(Dynamic<?> raw) {
        try {
            Tag tag = raw.convert(NbtOps.INSTANCE).getValue();
            if (!(tag instanceof CompoundTag root)) {
                throw new IllegalArgumentException("Campaign root");
            }
            if (root.isEmpty()) {
                return new ColonyCampaignState();
            }
            if (!root.keySet().equals(Set.of("entries"))) {
                throw new IllegalArgumentException("Unknown campaign format retained");
            }
            Optional<ColonyCampaignState> result = ENTRIES.parse(raw).result();
            if (result.isPresent()) {
                return result.get();
            }
        } catch (RuntimeException ignored) {
            // Unparseable data falls through and is retained unchanged below.
        }
        ColonyCampaignState state = new ColonyCampaignState();
        // A copy is taken so that later changes to the source cannot alter what is written back.
        state.invalidOriginal = raw.convert(NbtOps.INSTANCE).getValue().copy();
        LoggerFactory.getLogger("ForestCampaign")
                .error("Campaign records retained unchanged; new campaign operations pause for recovery");
        return state;
    }

    private Dynamic<?> encode() {
        // Valid states write their entries; retained states write a fresh copy of the original
        // each time.
        return new Dynamic<>(NbtOps.INSTANCE, valid()
                ? ENTRIES.encodeStart(NbtOps.INSTANCE, this).getOrThrow()
                : invalidOriginal.copy());
    }

    public ColonyCampaignState() {
    }

    private ColonyCampaignState(final Map<String, String> data) {
        // Upper guard for loaded data. For example, a file with 70000 entries is retained rather
        // than loaded.
        if (data.size() > 65536) {
            throw new IllegalArgumentException("Campaign bounds");
        }
        entries.putAll(data);
    }

    public final Map<String, String> entries = new LinkedHashMap<>();
    private static final Map<MinecraftServer, ColonyCampaignState> UNREADABLE = new WeakHashMap<>();
    private static final SavedDataType<ColonyCampaignState> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("braritec_rpg", "colony_campaign"),
            ColonyCampaignState::new, CODEC, DataFixTypes.LEVEL);

    public static ColonyCampaignState get(final MinecraftServer server) {
        final SavedDataStorage storage = server.getDataStorage();
        // get returns null when nothing is loaded for this type, which covers both a missing file
        // and one that failed to load.
        final ColonyCampaignState existing = storage.get(TYPE);
        if (existing != null) return existing;
        try {
            // The data file path is looked up reflectively so that the existence of the file can
            // tell "absent" apart from "unreadable".
            final java.lang.reflect.Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            final java.nio.file.Path file = (java.nio.file.Path) method.invoke(storage,
                    Identifier.fromNamespaceAndPath("braritec_rpg", "colony_campaign"));
            if (java.nio.file.Files.exists(file)) {
                // One placeholder per server, logged once. Weak keys let a stopped server be
                // collected. Its empty invalidOriginal makes valid() false, so set refuses writes.
                // The placeholder is not registered with storage here.
                return UNREADABLE.computeIfAbsent(server, s -> {
                    final ColonyCampaignState broken = new ColonyCampaignState();
                    broken.invalidOriginal = new CompoundTag();
                    broken.unreadableFile = true;
                    LoggerFactory.getLogger("ForestCampaign").error(
                            "Unreadable campaign file retained on disk; campaign operations pause until recovery and restart");
                    return broken;
                });
            }
        } catch (final ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot establish campaign recovery path", failure);
        }
        // Reached only when no file exists, so a new state can be created safely.
        return storage.computeIfAbsent(TYPE);
    }

    public String get(final String key) {
        // Missing keys read as "", so number(key) yields 0 for them.
        return entries.getOrDefault(key, "");
    }

    /**
     * Returns 0 for absent keys and for values that are not an int. For example, "12" gives 12 and
     * "1.5" gives 0.
     */
    public int number(final String key) {
        try {
            return Integer.parseInt(get(key));
        } catch (final NumberFormatException ignored) {
            return 0;
        }
    }

    public void set(final String key, final String value) {
        if (!valid()) {
            throw new IllegalStateException("Original campaign records require recovery");
        }
        // New keys are refused from 65000 entries on, leaving headroom under the 65536 load bound.
        // Existing keys can still be overwritten.
        if (entries.size() >= 65000 && !entries.containsKey(key)) {
            throw new IllegalStateException("Campaign register full");
        }
        // put returns the previous value, so writing the same value twice marks the data dirty
        // only the first time.
        if (!Objects.equals(entries.put(key, value), value)) setDirty();
    }

    public CompoundTag snapshot(final MinecraftServer server) {
        // The placeholder would encode as an empty compound, and decode treats that as a fresh
        // valid campaign, silently losing the recovery state.
        if (unreadableFile) {
            throw new IllegalStateException("Unreadable original campaign file requires recovery");
        }
        return (CompoundTag) CODEC.encodeStart(server.registryAccess().createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    /**
     * The tag is decoded through the same path as a load, so an unrecognised tag leaves this
     * instance retained and blocked. Contents are copied into this instance so that the object
     * held by storage stays the same, and then it is marked for saving.
     */
    public void restore(final MinecraftServer server, final CompoundTag tag) {
        final ColonyCampaignState restored = CODEC.parse(server.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
        entries.clear();
        entries.putAll(restored.entries);
        invalidOriginal = restored.invalidOriginal == null ? null : restored.invalidOriginal.copy();
        setDirty();
    }
}
