/*
 * Checks the survival summary (SurvivalAdvice.document): sprint and regeneration lines follow the
 * thirst minimums and the exhaustion line shows only while exhausted.
 */
package dev.braritec.rpg.industry.ui;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SurvivalAdviceTest {
    /* Thirst at the sprint minimum still sprints but below the regeneration minimum does not regenerate. */
    @Test
    void summaryLines() {
        assertEquals("""
            purpose.braritec_rpg.survival.resources[6, 40]
            purpose.braritec_rpg.survival.sprint[6]
            purpose.braritec_rpg.survival.no_regeneration[8]
            purpose.braritec_rpg.survival.exhausted[20]
            purpose.braritec_rpg.survival.climate[purpose.braritec_rpg.climate.hot, 150, 80]
            purpose.braritec_rpg.survival.food""",
            Printed.text(SurvivalAdvice.document(6, 6, 8, 40, true, 20, "hot", 150, 80)));
        assertEquals("""
            purpose.braritec_rpg.survival.resources[5, 40]
            purpose.braritec_rpg.survival.no_sprint[6]
            purpose.braritec_rpg.survival.regeneration[4]
            purpose.braritec_rpg.survival.climate[purpose.braritec_rpg.climate.mild, 100, 100]
            purpose.braritec_rpg.survival.food""",
            Printed.text(SurvivalAdvice.document(5, 6, 4, 40, false, 20, "mild", 100, 100)));
    }
}
