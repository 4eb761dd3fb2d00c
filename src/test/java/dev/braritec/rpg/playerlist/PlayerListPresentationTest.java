/*
 * Checks the tab-list presentation: compact mode from width or crowding, latency bands, game-mode
 * badges, and a footer with rank and points that keeps existing text first.
 */
package dev.braritec.rpg.playerlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/**
 * Each assertion pins one rule of the presentation helpers, so a failing line names which
 * threshold, band or badge check moved.
 */
class PlayerListPresentationTest {
    @Test
    void compactModeLatencyAndBadges() {
        // The three calls bracket the compact edges: width 459 compacts even with 10 players, 460
        // with 40 players stays full, and 41 players compacts even at width 800.
        assertTrue(PlayerListPresentation.compactFor(459, 10));
        assertFalse(PlayerListPresentation.compactFor(460, 40));
        assertTrue(PlayerListPresentation.compactFor(800, 41));
        // 75 lands in the best band and 250 in FAIR, while a negative latency such as -1 gets
        // UNKNOWN instead of any band.
        assertEquals(PlayerListPresentation.LatencyQuality.EXCELLENT, PlayerListPresentation.latencyQuality(75));
        assertEquals(PlayerListPresentation.LatencyQuality.FAIR, PlayerListPresentation.latencyQuality(250));
        assertEquals(PlayerListPresentation.LatencyQuality.UNKNOWN, PlayerListPresentation.latencyQuality(-1));
        // A null game mode gets no badge, while creative does.
        assertFalse(PlayerListPresentation.showsGameModeBadge(null));
        assertTrue(PlayerListPresentation.showsGameModeBadge("creative"));
    }

    @Test
    void footerKeepsExistingTextThenRankAndPoints() {
        var snapshot = new PlayerListPresentation.Snapshot(3, "survival", "minecraft:overworld", 7, 2);
        // With compact set to true, the footer must use the compact progress key and leave out the
        // controls line checked below.
        String footer = PlayerListPresentation.composeFooter(Component.literal("Servidor"), snapshot, true).getString();
        assertTrue(footer.startsWith("Servidor\n"), footer);
        assertTrue(footer.contains("player_list.braritec_rpg.progress.compact"), footer);
        assertFalse(footer.contains("player_list.braritec_rpg.controls"), footer);
    }
}
