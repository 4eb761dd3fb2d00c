/*
 * Checks the burn time RunicArrowFireMixin and RunicFireDurationMixin take from RunicCombat.fireSeconds:
 * grades 1 and 2 use the configured seconds, higher grades grow toward the maximum reached at 50.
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
