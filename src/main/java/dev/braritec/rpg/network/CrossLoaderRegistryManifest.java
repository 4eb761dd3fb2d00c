/*
 * Snapshots the numeric IDs of a fixed set of game registries, plus every block state's text, and
 * turns that snapshot into a gzip-compressed binary form and back. capture reads the live
 * registries, compressed writes the versioned stream, and decode reads it with size limits at each
 * step before handing the result to the constructor. The constructor enforces the same content
 * rules on every instance, captured or decoded, and stores unmodifiable copies so a manifest
 * cannot change afterwards.
 */
package dev.braritec.rpg.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record CrossLoaderRegistryManifest(
        Map<String, Map<String, Integer>> registries,
        List<String> blockStates
) {
    /**
     * Compressed bytes are capped at 1,000,000 and decompressed bytes at 16,000,000; each registry
     * or block-state list holds at most 100,000 entries, and numeric IDs must be below
     * MAX_ENTRIES.
     */
    public static final int MAX_COMPRESSED = 1_000_000;
    public static final int MAX_PLAIN = 16_000_000;
    public static final int MAX_ENTRIES = 100_000;
    /**
     * The shared registry names, in the order capture walks them; the constructor requires exactly
     * this set of keys.
     */
    public static final List<String> REGISTRIES = List.of(
            "block", "fluid", "item", "particle_type", "recipe_serializer",
            "block_entity_type", "menu", "entity_type", "sound_event",
            "data_component_type", "attribute", "mob_effect", "potion",
            "villager_profession", "villager_type", "stat_type",
            "custom_stat", "command_argument_type"
    );

    public CrossLoaderRegistryManifest(Map<String, Map<String, Integer>> registries, List<String> blockStates) {
        // Keys are compared as sets, so order does not matter here, but every listed registry must
        // be present and no other; a manifest lacking one registry is rejected outright.
        if (registries == null || !registries.keySet().equals(new HashSet<>(REGISTRIES))
                || blockStates == null || blockStates.isEmpty() || blockStates.size() > MAX_ENTRIES)
            throw new IllegalArgumentException("Registry manifest outside bounds");
        Map<String, Map<String, Integer>> copy = new LinkedHashMap<>();
        registries.forEach((name, entries) -> {
            // Numeric IDs within one registry must be distinct: for {a:0, b:0} the HashSet of
            // values has size 1 against 2 entries, so it throws.
            if (!REGISTRIES.contains(name) || entries == null || entries.isEmpty()
                    || entries.size() > MAX_ENTRIES || new HashSet<>(entries.values()).size() != entries.size()
            ) throw new IllegalArgumentException("Invalid or duplicate registry IDs: " + name);
            entries.forEach((id, value) -> {
                // Each key must be a parseable identifier of at most 256 characters, and each ID
                // lies between 0 and 99,999.
                if (id == null || id.length() > 256 || Identifier.tryParse(id) == null
                        || value == null || value < 0 || value >= MAX_ENTRIES)
                    throw new IllegalArgumentException("Invalid registry entry");
            });
            // Copies keep the incoming iteration order, which compressed later writes out
            // unchanged.
            copy.put(name, Collections.unmodifiableMap(new LinkedHashMap<>(entries)));
        });
        // Duplicates show up as a HashSet smaller than the list; null, blank or over-512-character
        // descriptors are rejected before List.copyOf, which would otherwise throw
        // NullPointerException on a null.
        if (new HashSet<>(blockStates).size() != blockStates.size()
                || blockStates.stream().anyMatch(state -> state == null || state.isBlank() || state.length() > 512))
            throw new IllegalArgumentException("Invalid or duplicate block states");
        registries = Collections.unmodifiableMap(copy);
        blockStates = List.copyOf(blockStates);
        this.registries = registries;
        this.blockStates = blockStates;
    }

    public static CrossLoaderRegistryManifest capture() {
        Map<String, Map<String, Integer>> registries = new LinkedHashMap<>();
        for (String name : REGISTRIES) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(Identifier.withDefaultNamespace(name));
            // A registry that is not found is left out, which makes the constructor throw because
            // the key set no longer matches REGISTRIES.
            if (registry != null) registries.put(name, entries(registry));
        }
        ArrayList<String> states = new ArrayList<>();
        // Descriptors follow the block state registry's iteration order and use
        // BlockState.toString as their text.
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) states.add(state.toString());
        return new CrossLoaderRegistryManifest(registries, states);
    }

    private static <T> Map<String, Integer> entries(Registry<T> registry) {
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        for (T value : registry) {
            // Maps each entry's identifier text to its integer ID within this registry.
            values.put(registry.getKey(value).toString(), registry.getId(value));
        }
        return values;
    }

    public byte[] compressed() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Layout: int version 1, int registry count, then for each registry its name, entry
            // count and identifier/int pairs, then the block-state count and each descriptor, all
            // strings in DataOutput's modified UTF-8.
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
                out.writeInt(1);
                out.writeInt(registries.size());
                for (var registry : registries.entrySet()) {
                    out.writeUTF(registry.getKey());
                    out.writeInt(registry.getValue().size());
                    for (var entry : registry.getValue().entrySet()) {
                        out.writeUTF(entry.getKey());
                        out.writeInt(entry.getValue());
                    }
                }
                out.writeInt(blockStates.size());
                for (String state : blockStates) out.writeUTF(state);
            }
            // Closing the stream at the end of the try block finishes the gzip trailer, so the
            // bytes are complete before they are read out here.
            byte[] data = bytes.toByteArray();
            // decode and the payload record apply the same limit, so a manifest too large to send
            // fails here, where it is produced.
            if (data.length > MAX_COMPRESSED) throw new IllegalArgumentException("Registry manifest too large");
            return data;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static CrossLoaderRegistryManifest decode(byte[] compressed) {
        // Size bounds are checked before any decompression starts.
        if (compressed.length == 0 || compressed.length > MAX_COMPRESSED)
            throw new IllegalArgumentException("Registry payload outside bounds");
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            // Reading one byte past the limit detects overexpansion without consuming an unbounded
            // stream: exactly 16,000,000 decompressed bytes pass, 16,000,001 throw.
            byte[] plain = gzip.readNBytes(MAX_PLAIN + 1);
            if (plain.length > MAX_PLAIN) throw new IllegalArgumentException("Registry payload expansion limit");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            if (in.readInt() != 1) throw new IllegalArgumentException("Unsupported registry protocol");
            // At most 32 registries are read, which covers the 18 in REGISTRIES; the constructor
            // then demands exactly those.
            int size = count(in, 32);
            LinkedHashMap<String, Map<String, Integer>> registries = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                String name = in.readUTF();
                int n = count(in, MAX_ENTRIES);
                LinkedHashMap<String, Integer> entries = new LinkedHashMap<>();
                // A repeated key within one registry makes put return the earlier value, which is
                // rejected rather than silently overwritten.
                for (int j = 0; j < n; j++)
                    if (entries.put(in.readUTF(), in.readInt()) != null)
                        throw new IllegalArgumentException("Duplicate registry key");
                if (registries.put(name, entries) != null)
                    throw new IllegalArgumentException("Duplicate registry");
            }
            int states = count(in, MAX_ENTRIES);
            ArrayList<String> descriptors = new ArrayList<>(states);
            for (int i = 0; i < states; i++) descriptors.add(in.readUTF());
            // Every byte must be consumed; because plain is held in memory, available() gives the
            // exact remainder.
            if (in.available() != 0) throw new IllegalArgumentException("Trailing registry bytes");
            // Structural limits were checked while reading; the constructor now applies the
            // content rules such as identifier syntax and ID uniqueness.
            return new CrossLoaderRegistryManifest(registries, descriptors);
        } catch (IOException exception) {
            // Truncated input ends in EOFException from the readers and surfaces as
            // UncheckedIOException, while format violations throw IllegalArgumentException.
            throw new UncheckedIOException(exception);
        }
    }

    private static int count(DataInputStream in, int max) throws IOException {
        int count = in.readInt();
        // Negative and oversized counts are rejected before any loop or list capacity is based on
        // them.
        if (count < 0 || count > max) throw new IllegalArgumentException("Registry count outside bounds");
        return count;
    }
}
