/*
 * Checks the burn time RunicArrowFireMixin and RunicFireDurationMixin take from RunicCombat.fireSeconds:
 * grades 1 and 2 use the configured seconds, higher grades grow toward the maximum reached at 50.
 * It goes through the callee, not the vanilla steps: the mixins read the flame and fire_aspect grades by
 * id from the enchantment registry, which the stand-in server doesn't fill with those two, so the hit of
 * AbstractArrow.onHitEntity keeps vanilla's burn; and RunicFireDurationMixin (Ignite.apply) reads
 * RunicGradeScope, which nothing in the mod enters.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.industry.mastery.RunicArtRules;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunicArrowFireJobTest {

    @Test
    void fireGradeSecondsGrowToTheCap() {
        RunicArtRules rules = RunicArtRules.get();
        assertEquals(rules.fireInitialSeconds(), RunicCombat.fireSeconds(0));
        assertEquals(rules.fireInitialSeconds(), RunicCombat.fireSeconds(1));
        assertEquals(rules.fireSecondSeconds(), RunicCombat.fireSeconds(2));
        float middle = RunicCombat.fireSeconds(26);
        assertTrue(middle > rules.fireSecondSeconds() && middle < rules.fireMaximumSeconds());
        assertEquals(rules.fireMaximumSeconds(), RunicCombat.fireSeconds(50), 1e-4);
        assertEquals(rules.fireMaximumSeconds(), RunicCombat.fireSeconds(400), 1e-4);
    }
}
