/*
 * Builds the fixed set of official modes once at class load and looks them up by id. The
 * OfficialGameMode constructor checks each constant, and catalogue rejects duplicate ids. A bad
 * entry therefore fails class initialization instead of surfacing at lookup time.
 */
package dev.braritec.rpg.official;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Fixed catalog of official game modes, keyed by id. */
public final class OfficialGameModeCatalog {
    public static final OfficialGameMode LOBBY = new OfficialGameMode(
        "lobby", OfficialGameMode.Kind.LOBBY, false, "braritec_rpg:official_lobby"
    );
    public static final OfficialGameMode SURVIVAL = new OfficialGameMode(
        "survival", OfficialGameMode.Kind.SURVIVAL, false, "minecraft:overworld"
    );
    public static final OfficialGameMode ARENA_DUEL = new OfficialGameMode(
        "arena_duel", OfficialGameMode.Kind.ARENA, true, "braritec_rpg:official_arena"
    );
    public static final OfficialGameMode TNT_RUN = new OfficialGameMode(
        "tntrun", OfficialGameMode.Kind.ARENA, true, "braritec_rpg:official_tntrun"
    );
    public static final OfficialGameMode PVE_WAVES = new OfficialGameMode(
        "oleadas", OfficialGameMode.Kind.ARENA, true, "braritec_rpg:official_waves"
    );

    /**
     * Insertion order is kept, so modes() lists lobby, survival, arena_duel, tntrun, then oleadas.
     */
    private static final Map<String, OfficialGameMode> MODES = catalogue(List.of(
        LOBBY, SURVIVAL, ARENA_DUEL, TNT_RUN, PVE_WAVES
    ));

    private OfficialGameModeCatalog() {
    }

    public static List<OfficialGameMode> modes() {
        // Returns a fresh immutable list in catalog order on each call.
        return List.copyOf(MODES.values());
    }

    public static Optional<OfficialGameMode> find(String id) {
        // Trims and lowercases the same way the mode constructor does, so " TNTRUN " finds tntrun.
        // A null or unknown id gives an empty Optional.
        return Optional.ofNullable(id == null ? null : MODES.get(id.trim().toLowerCase(Locale.ROOT)));
    }

    static Map<String, OfficialGameMode> catalogue(List<OfficialGameMode> modes) {
        Map<String, OfficialGameMode> result = new LinkedHashMap<>();
        for (OfficialGameMode mode : modes) {
            // putIfAbsent returns the existing mode on a clash, which marks the duplicate.
            if (result.putIfAbsent(mode.id(), mode) != null) {
                throw new IllegalArgumentException("Duplicate official mode: " + mode.id());
            }
        }
        // The map is copied before wrapping, so later changes to result cannot reach the returned
        // map.
        return Collections.unmodifiableMap(new LinkedHashMap<>(result));
    }
}
