/*
 * Checks the /profesiones selection and job commands: pausing and resuming a profession is stored
 * in the player's mastery data, an unknown profession cannot be released, and a paid job is
 * refused below level 5.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfessionControlTest {

    @Test
    void pauseResumeAndRefusals() {
        IndustryAdmission.at(1430, 3430, () -> {
            var player = TestServer.host().player();
            String out = TestServer.run("/profesiones pausar mining");
            assertTrue(ProfessionWork.data(player).paused(Profession.MINING));
            TestServer.run("/profesiones reanudar mining");
            assertFalse(ProfessionWork.data(player).paused(Profession.MINING));
            out = TestServer.run("/profesiones liberar nada_conocido");
            assertTrue(out.contains("profession.braritec_rpg.unsafe"));
            out = TestServer.run("/profesiones encargo mining confirmar");
            assertTrue(out.contains("profession.braritec_rpg.requires_level[5]"));
        });
    }
}
