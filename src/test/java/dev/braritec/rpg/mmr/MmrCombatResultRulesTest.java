/*
 * Checks player versus hostile mob results: a death costs the player Elo that the mob records, a
 * kill changes no rating, and players with creative history are passed through.
 */
package dev.braritec.rpg.mmr;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class MmrCombatResultRulesTest {

    @Test
    void mobVictoriesCostRatingExceptForCreativeHistory() {
        MobMmrProfile mob = new MmrWorldState().getOrCreateMobProfile(UUID.randomUUID(), 1500);
        MmrProfile player = MmrProfile.initial(UUID.randomUUID(), "p").withRatingOnly(1500);
        var loss = MmrCombatResultRules.hostileDefeatsPlayer(player, mob, 1500);
        assertEquals(16, loss.delta());
        assertEquals(1484, loss.player().rating());
        assertEquals(1500, MmrCombatResultRules.playerDefeatsHostile(player, mob).player().rating());
        MmrProfile creative = player.markUsedCreative();
        var passed = MmrCombatResultRules.hostileDefeatsPlayer(creative, mob, 1500);
        assertEquals(0, passed.delta());
        assertSame(creative, passed.player());
    }
}
