/*
 * Checks the new-player PvP protection rules: the decision table (protected victims block hits,
 * protected attackers forfeit) and the minutes shown to the player.
 */
package dev.braritec.rpg.pvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NewPlayerPvpProtectionServiceTest {
    @Test
    void protectedVictimsBlockHitsAndProtectedAttackersForfeit() {
        assertFalse(NewPlayerPvpProtectionPolicy.evaluate(true, false, true).allowDamage());
        assertFalse(NewPlayerPvpProtectionPolicy.evaluate(true, true, true).forfeitAttacker());
        assertTrue(NewPlayerPvpProtectionPolicy.evaluate(true, true, false).forfeitAttacker());
        assertEquals(2, NewPlayerPvpProtectionRules.remainingMinutesCeiling(1201));
        assertThrows(IllegalArgumentException.class, () -> NewPlayerPvpProtectionRules.remainingMinutesCeiling(-1));
    }
}
