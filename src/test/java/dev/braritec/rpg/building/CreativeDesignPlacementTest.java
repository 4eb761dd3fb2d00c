/*
 * Checks a community design placed in creative as a player places it from the client host: an
 * operator's /gamemode creative (ServerPlayerGameMode.changeGameModeForPlayer) gives the player the
 * creative abilities (instant building), so the design's quote is ready (CreationPlacement.preflight)
 * and its placement runs to the end.
 */
package dev.braritec.rpg.building;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class CreativeDesignPlacementTest {
    @Test
    void aDesignIsPlacedInCreative() {
        // The use screen's origin is where the player stood when it opened; the player then steps out of the footprint.
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador", "--op"),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "/gamemode creative",
                "fill minecraft:stone ~-3 ~-1 ~-6 ~10 ~-1 ~10", "/creaciones", "tick 5",
                "click ≈ community.braritec_rpg.seed_project_title", "tick 5", "click community.braritec_rpg.use",
                "move ~ ~ ~-4", "tick 1", "click community.braritec_rpg.quote", "tick 5", "screen",
                "click community.braritec_rpg.place", "tick 40", "screen");
        int quoted = out.indexOf("community.braritec_rpg.status.quote_ready", out.indexOf("> click community.braritec_rpg.quote"));
        int placed = out.indexOf("community.braritec_rpg.status.placed", out.indexOf("> click community.braritec_rpg.place"));
        assertTrue(quoted > 0 && placed > quoted, out);
    }
}
