/*
 * Checks the parry rules behind parry and riposte: windows by attack style, perfect parries,
 * energy costs, exhaustion and invalid queries, and the riposte multipliers.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.combat.CombatStyleRules.AttackStyle;
import dev.braritec.rpg.combat.CombatStyleRules.WeaponStyle;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatStyleRulesTest {

    @Test
    void parryWindowsCostsAndRefusals() {
        // The balanced style with arguments 2 and 8 lands a perfect parry.
        assertTrue(CombatStyleRules.parry(2, 8, AttackStyle.BALANCED).perfect());
        // Arguments 5 and 20 give a balanced parry a cost of 12.
        assertEquals(12, CombatStyleRules.parry(5, 20, AttackStyle.BALANCED).energyCost());
        // The breaker style fails with arguments 3 and 20.
        assertFalse(CombatStyleRules.parry(3, 20, AttackStyle.BREAKER).succeeded());
        // Arguments 4 and 10 are refused as insufficient energy, not as a plain failure.
        assertTrue(CombatStyleRules.parry(4, 10, AttackStyle.BALANCED).insufficientEnergy());
        // The extra true argument makes the result exhausted even though the second argument is as
        // large as 50.
        assertTrue(CombatStyleRules.parry(1, 50, true, AttackStyle.BALANCED).exhausted());
        // A negative first argument is rejected with an exception rather than a failed result.
        assertThrows(IllegalArgumentException.class, () -> CombatStyleRules.parry(-1, 5, AttackStyle.IMPACT));
    }

    @Test
    void riposteIsSmallerInPvp() {
        // The duelist's riposte is 1.25 outside PvP and drops to 1.10 in PvP; the float literals
        // are compared exactly.
        assertEquals(1.25F, CombatStyleRules.riposteMultiplier(WeaponStyle.DUELIST, false));
        assertEquals(1.10F, CombatStyleRules.riposteMultiplier(WeaponStyle.DUELIST, true));
        // The guardian gets no riposte bonus outside PvP: 1.00.
        assertEquals(1.00F, CombatStyleRules.riposteMultiplier(WeaponStyle.GUARDIAN, false));
    }
}
