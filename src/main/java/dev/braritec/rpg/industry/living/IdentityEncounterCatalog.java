/*
 * Loads the identity encounters from a bundled JSON resource once, during class initialisation,
 * into ALL. Each Spec validates its own fields and copies its lists when built, and load then
 * checks the set as a whole: eight rows, unique ids and kinds, two per region. Any bad content
 * therefore makes class loading fail. Lookups search ALL by kind or structure id. Specs also turn
 * into LivingEncounterCatalog entries with a fixed extra list.
 */
package dev.braritec.rpg.industry.living;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.challenge.ChallengeGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/** Eight authored identity encounters and their entity composition, loaded from a bundled resource. */
public final class IdentityEncounterCatalog {
    public record Spec(String id, String kind, String region, String dimension, String layout,
                       List<String> roles, List<String> responses, List<Integer> desk, List<List<Integer>> points) {
        public Spec {
            // The kind must equal "identity_" plus the id's last two characters, so id IE-ENC-03
            // requires kind identity_03.
            if (id == null || !id.matches("IE-ENC-0[1-8]") || !kind.equals("identity_" + id.substring(7))
                    || !Set.of("living_nacre_coast", "living_thermal_basins", "living_suspended_vaults",
                    "living_hollow_horizon_islands").contains(region)
                    || !Set.of("overworld", "the_nether", "the_end").contains(dimension)
                    || !Set.of("courtyard", "gallery", "crossroads", "chamber", "detour", "antechamber")
                    .contains(layout) || roles == null || roles.size() != 3
                    || roles.stream().anyMatch(s -> !s.matches("(?:minecraft|braritec_rpg):[a-z0-9_]+"))
                    || responses == null || responses.size() < 2 || desk.size() != 3 || points.size() != 3) {
                throw new IllegalArgumentException("Identity composition bounds");
            }
            roles = List.copyOf(roles);
            responses = List.copyOf(responses);
            desk = List.copyOf(desk);
            // Copies each inner list as well as the outer list.
            points = points.stream().map(List::copyOf).toList();
        }
        public String site() {
            return "encounter_" + kind;
        }

        public LivingEncounterCatalog.Entry entry() {
            // Each entry always receives the same List.of(25, 10, 25), whatever the spec's own
            // values.
            return new LivingEncounterCatalog.Entry(site(), kind, dimension, true, desk, points,
                    List.of(25, 10, 25));
        }

        public String species(int index) {
            // Out-of-range indexes clamp to the ends, so -1 gives role 0 and 5 gives role 2.
            return roles.get(Math.clamp(index, 0, 2));
        }
    }

    public static final List<Spec> ALL = load();

    private static List<Spec> load() {
        // Read from the classpath with a size bound; any invalid content fails class initialisation.
        try (InputStream input = IdentityEncounterCatalog.class
                .getResourceAsStream("/data/braritec_rpg/balance/identity_encounters.json")) {
            if (input == null) throw new IllegalStateException("Missing identity encounter definitions");
            // Reads at most one byte past the limit; getting 32,769 bytes proves the file is too
            // large.
            byte[] bytes = input.readNBytes(32_769);
            if (bytes.length > 32_768) throw new IllegalArgumentException("Identity encounter file bound");
            JsonObject root = JsonParser.parseString(
                    new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Identity encounter schema");
            // Parse errors here are unchecked and propagate directly, while IOException is wrapped
            // below.
            List<Spec> rows = List.of(new Gson().fromJson(root.get("entries"), Spec[].class));
            if (rows.size() != 8 || rows.stream().map(Spec::id).distinct().count() != 8
                    || rows.stream().map(Spec::kind).distinct().count() != 8) {
                throw new IllegalArgumentException("Exactly eight identity destinations required");
            }
            for (String region : List.of("living_nacre_coast", "living_thermal_basins",
                    "living_suspended_vaults", "living_hollow_horizon_islands")) {
                // Each of the four regions must have exactly two rows, which together with the
                // count of eight covers every row.
                if (rows.stream().filter(r -> r.region().equals(region)).count() != 2) {
                    throw new IllegalArgumentException("Two identity compositions per existing region");
                }
            }
            return rows;
        } catch (IOException invalid) {
            throw new ExceptionInInitializerError(invalid);
        }
    }

    public static Spec situation(String kind) {
        // Returns null when no spec has that kind.
        return ALL.stream().filter(s -> s.kind().equals(kind)).findFirst().orElse(null);
    }

    public static Spec structure(String id) {
        // Matches ids such as braritec_rpg:living_encounter_identity_01, built from site().
        return ALL.stream().filter(s -> ("braritec_rpg:living_" + s.site()).equals(id))
                .findFirst().orElse(null);
    }

    /** True for non-final waves of a spatial run whose situation is an identity encounter. */
    public static boolean authoredRoles(ChallengeGenerator run, int wave, int total) {
        // A run without a spatial part returns false, and so does the final wave, where wave
        // equals total.
        return wave < total && run.spatial().map(p -> situation(p.situation()) != null).orElse(false);
    }

    public static List<LivingEncounterCatalog.Entry> entries() {
        // Builds new entries from ALL on each call.
        return ALL.stream().map(Spec::entry).toList();
    }

    private IdentityEncounterCatalog() {
    }
}
