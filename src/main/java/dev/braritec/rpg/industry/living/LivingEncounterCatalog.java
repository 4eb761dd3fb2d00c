/*
 * Builds the fixed list of encounter definitions: eight family rows read and checked from a
 * bundled JSON resource, followed by the identity encounters supplied by IdentityEncounterCatalog.
 * Entry's constructor enforces the naming, dimension and coordinate bounds, and load enforces the
 * file size, schema and row count. get then searches the combined immutable list by id.
 */
package dev.braritec.rpg.industry.living;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** Eight encounter families from the balance data plus the identity encounters. */
public final class LivingEncounterCatalog {
    public record Entry(String id, String kind, String dimension,
                        boolean combat, List<Integer> desk,
                        List<List<Integer>> points, List<Integer> size) {
        public Entry {
            desk = List.copyOf(desk);
            points = List.copyOf(points);
            size = List.copyOf(size);
            // The id must be encounter_ plus the kind, so kind watch_post needs id
            // encounter_watch_post. Kinds are the eight family names or identity_01 to
            // identity_08, and size is always 25, 10, 25. desk is one triple and points holds
            // exactly three triples, with every coordinate from 0 to 24.
            if (!id.equals("encounter_" + kind)
                    || !(Set.of("front_court", "exposed_walk", "side_route",
                    "cargo_ruin", "broken_workshop", "watch_post",
                    "trace_garden", "quiet_ruin").contains(kind)
                    || kind.matches("identity_0[1-8]"))
                    || !Set.of("overworld", "the_nether", "the_end")
                    .contains(dimension)
                    || !size.equals(List.of(25, 10, 25))
                    || desk.size() != 3 || points.size() != 3
                    || desk.stream().anyMatch(n -> n < 0 || n > 24)
                    || points.stream().anyMatch(p -> p.size() != 3
                    || p.stream().anyMatch(n -> n < 0 || n > 24)))
                throw new IllegalArgumentException(
                        "Living encounter bounds");
        }

        /**
         * The coordinates come straight from the validated desk triple, each from 0 to 24.
         */
        public BlockPos deskPos() {
            return new BlockPos(desk.get(0), desk.get(1), desk.get(2));
        }

        /**
         * Keeps the order of the points list, giving three positions in all.
         */
        public List<BlockPos> pointPositions() {
            return points.stream().map(p -> new BlockPos(p.get(0), p.get(1),
                    p.get(2))).toList();
        }
    }

    public static final List<Entry> ALL = load();

    private static List<Entry> load() {
        try (InputStream input = LivingEncounterCatalog.class.getResourceAsStream(
                "/data/braritec_rpg/balance/living_encounters.json")) {
            if (input == null) throw new IllegalArgumentException(
                    "Missing living encounter definitions");
            // The extra byte distinguishes a file of exactly 32,768 bytes from a larger one.
            byte[] bytes = input.readNBytes(32_769);
            if (bytes.length > 32_768) {
                throw new IllegalArgumentException(
                        "Living encounter file bounds");
            }
            JsonObject json = JsonParser.parseString(new String(bytes,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.get("schema").getAsInt() != 1)
                throw new IllegalArgumentException(
                        "Living encounter schema");
            List<Entry> rows = List.of(new Gson().fromJson(
                    json.get("entries"), Entry[].class));
            // The count of eight applies to the file rows only, checked before the identity
            // entries are appended.
            if (rows.size() != 8 || rows.stream().map(Entry::id)
                    .distinct().count() != 8)
                throw new IllegalArgumentException(
                        "Eight living encounter families required");
            // File rows come first in the combined list, and List.copyOf makes the published list
            // immutable.
            var combined = new ArrayList<>(rows);
            combined.addAll(IdentityEncounterCatalog.entries());
            return List.copyOf(combined);
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private LivingEncounterCatalog() {}

    /**
     * A linear scan that returns the first match or null; because file rows come before identity
     * entries, a file row wins when both share an id.
     */
    public static Entry get(String id) {
        return ALL.stream().filter(e -> e.id.equals(id)).findFirst()
                .orElse(null);
    }
}
