/*
 * Checks that an experience orb gives the player the experience its data names ("Value"), through the
 * host's summon and the orb touching the player in a tick: the levels that progression rests on.
 */
package dev.braritec.rpg.progression;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class ExperienceOrbJobTest {
    @Test
    void anOrbGivesItsValue() {
        IndustryAdmission.at(2500, 4780, () -> {
            var player = TestServer.host().player();
            int levels = player.experienceLevel;
            int points = player.totalExperience;
            float progress = player.experienceProgress;
            try {
                TestServer.run("summon minecraft:experience_orb ~ ~ ~ {Value:1500}");
                TestServer.run("tick 2");
                assertTrue(player.experienceLevel > levels + 20, "level " + player.experienceLevel);
            } finally {
                player.setExperienceLevels(levels);
                player.experienceProgress = progress;
                player.totalExperience = points;
            }
        });
    }
}
