/*
 * Checks the tab-list header and names: the header puts the summary first (game mode only in full
 * mode, modded dimensions humanized) and existing text last, and player names get the "you" marker,
 * a badge outside survival and latency only in full mode.
 */
package dev.braritec.rpg.playerlist;

import standin.host.Printed;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerListHeaderTest {
    @Test
    void headerShowsSummaryThenExistingText() {
        var snapshot = new PlayerListPresentation.Snapshot(4, "creative", "mymod:deep_caves", 2, 0);
        String full = Printed.text(PlayerListPresentation.composeHeader(Component.literal("Bienvenido"), snapshot, false));
        assertTrue(full.startsWith("player_list.braritec_rpg.title\n"), full);
        assertTrue(full.contains("player_list.braritec_rpg.summary[player_list.braritec_rpg.mode.creative, Deep caves, 4]"), full);
        assertTrue(full.endsWith("\nBienvenido"), full);
        String compact = Printed.text(PlayerListPresentation.composeHeader(Component.literal(" "), snapshot, true));
        assertTrue(compact.endsWith("player_list.braritec_rpg.summary.compact[Deep caves, 4]"), compact);
    }

    @Test
    void namesCarryMarkerBadgeAndLatency() {
        String mine = Printed.text(PlayerListPresentation.decoratePlayerName(Component.literal("Tester"), true, "SPECTATOR", 80, false));
        assertEquals("player_list.braritec_rpg.you Tester player_list.braritec_rpg.mode_badge.spectator  player_list.braritec_rpg.latency[80]", mine);
        String other = Printed.text(PlayerListPresentation.decoratePlayerName(Component.literal("Otro"), false, "weird", -1, true));
        assertEquals("Otro", other);
        assertFalse(Printed.text(PlayerListPresentation.decoratePlayerName(Component.literal("Otro"), false, null, -1, false)).contains("mode_badge"));
    }
}
