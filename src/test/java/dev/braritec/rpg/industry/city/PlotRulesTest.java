/*
 * Checks the plot stage rules (PlotRules): plot sizes and construction steps per stage, the half-open
 * footprint around the plot centre, and the validation of saved plot expansion states.
 */
package dev.braritec.rpg.industry.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class PlotRulesTest {
    private static JsonObject plot(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /* Stage 0 is 24 wide (2304 steps) and covers -12..11; stage -1 covers nothing. */
    @Test
    void footprintAndSteps() {
        assertEquals(2304, PlotRules.steps(0));
        assertEquals(230400, PlotRules.steps(PlotRules.MAX_TIER));
        assertTrue(PlotRules.contains(0, -12, 11));
        assertFalse(PlotRules.contains(0, 12, 0));
        assertFalse(PlotRules.contains(-1, 0, 0));
    }

    /* Valid states pass; out-of-range tiers, progress, incomplete active stages and road counts are refused. */
    @Test
    void validation() {
        PlotRules.validate(plot("{\"plotTier\":1,\"buildFromTier\":0,\"activeTier\":0,\"built\":100}"));
        assertEquals(PlotRules.MAX_TIER, PlotRules.activeTier(plot("{\"built\":230400}")));
        assertEquals(-1, PlotRules.activeTier(plot("{\"built\":5}")));
        assertThrows(IllegalStateException.class, () -> PlotRules.validate(plot("{\"plotTier\":5,\"built\":0}")));
        assertThrows(IllegalStateException.class, () -> PlotRules.validate(plot("{\"plotTier\":0,\"built\":2305}")));
        assertThrows(IllegalStateException.class, () -> PlotRules.validate(plot("{\"plotTier\":1,\"buildFromTier\":1,\"built\":0}")));
        assertThrows(IllegalStateException.class, () -> PlotRules.validate(plot("{\"plotTier\":1,\"activeTier\":1,\"built\":3}")));
        assertThrows(IllegalStateException.class, () -> PlotRules.validate(plot("{\"plotTier\":0,\"built\":0,\"roadsBuilt\":-1}")));
    }
}
