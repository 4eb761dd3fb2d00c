/*
 * Checks that actions spend the joined player's energy (and are refused beyond it), that the
 * coordinated energy tick recovers it, and the energy transition rules for sprint and recovery.
 */
package dev.braritec.rpg.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

/**
 * The first test uses the live player and the coordinated server tick. The other two call
 * EnergyRules.advance directly and read only the returned EnergyTransition, so they need no server
 * state.
 */
class PlayerEnergyServiceTest {
    @Test
    void spendingDeductsEnergyRefusesOverdraftAndTickRecovers() {
        var player = TestServer.host().player();
        int before = PlayerEnergyAttachments.getOrCreate(player).energyLevel();
        assertTrue(PlayerEnergyService.trySpend(player, 10));
        assertEquals(before - 10, PlayerEnergyAttachments.get(player).energyLevel());
        // After spending 10 the level is before - 10, so asking for the whole original amount is
        // more than is left and is refused.
        assertFalse(PlayerEnergyService.trySpend(player, before));
        // A cost of zero is not a refusal but an argument error, so callers must pass a positive
        // amount.
        assertThrows(IllegalArgumentException.class, () -> PlayerEnergyService.trySpend(player, 0));
        // Twenty-four ticks let the energy pass run; the check only needs the level to rise above
        // the post-spend value, not a fixed gain.
        TestServer.run("tick 24");
        assertTrue(PlayerEnergyAttachments.get(player).energyLevel() > before - 10);
    }

    @Test
    void sprintDrainsAndExhaustsAtZero() {
        // From 1 with the sprint flags set, the level reaches 0, which both marks the player
        // exhausted and asks the caller to stop sprinting.
        EnergyTransition drained = EnergyRules.advance(1, false, 100, true, true, true, true);
        assertEquals(0, drained.energyLevel());
        assertTrue(drained.exhausted() && drained.stopSprinting());
        // With the second argument true, the sprint is stopped even though 10 energy remains.
        assertTrue(EnergyRules.advance(10, true, 100, true, true, true, true).stopSprinting());
    }

    @Test
    void recoveryNeedsNutritionAndClearsExhaustionAtThreshold() {
        // With the last argument false, the level stays at 10, so no recovery happens without it.
        assertEquals(10, EnergyRules.advance(10, false, 100, true, false, true, false).energyLevel());
        // With recovery on, 12 becomes 15 and exhaustion clears, while 11 stays exhausted, so the
        // clearing threshold is crossed from 12 but not from 11.
        EnergyTransition recovered = EnergyRules.advance(12, true, 100, true, false, true, true);
        assertEquals(15, recovered.energyLevel());
        assertFalse(recovered.exhausted());
        assertTrue(EnergyRules.advance(11, true, 100, true, false, true, true).exhausted());
        // A level of 150 above the maximum of 100 is clamped down to 100.
        assertEquals(100, EnergyRules.advance(150, false, 100, true, false, true, true).energyLevel());
    }
}
