/*
 * Checks the player's noise pulse and the smoke charge dispersal: a noise pulse raises the noise
 * /sigilo reports, and dispersing silences it and makes nearby monsters drop the player as target,
 * while monsters beyond the radius keep hunting.
 */
package dev.braritec.rpg.stealth;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmokeDispersalTest {
    /**
     * Runs /sigilo and takes the second number in the status key's brackets, which is the noise;
     * if no status line matches, the test fails here.
     */
    private static int noise() {
        Matcher matcher = Pattern.compile("stealth\\.braritec_rpg\\.status\\[\\d+, (\\d+)\\]").matcher(TestServer.run("/sigilo"));
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void smokeSilencesTheNoiseAndBreaksNearbyTargeting() {
        IndustryAdmission.at(1310, 3310, () -> {
            var player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            Zombie near = new Zombie(EntityTypes.ZOMBIE, level);
            Zombie far = new Zombie(EntityTypes.ZOMBIE, level);
            // Relative to the point given to IndustryAdmission.at, near sits about 3.5 blocks away
            // and far about 25.5 blocks away, so a radius of 8 reaches only near.
            near.setPos(1313.5, 70, 3310.5);
            far.setPos(1310.5, 70, 3335.5);
            try {
                level.addFreshEntity(near);
                level.addFreshEntity(far);
                // Both zombies are given the player as target by hand, so the later checks show
                // what disperse cleared and what it left.
                near.setTarget(player);
                far.setTarget(player);
                // The baseline noise is read before the pulse, and disperse must bring noise back
                // to exactly this value.
                int quiet = noise();
                StealthPerceptionService.emitNoise(player, 1.5, 200);
                assertTrue(noise() > quiet);
                // With radius 8.0, near (about 3.5 blocks off) loses its target, while far (about
                // 25.5 blocks off) keeps the player.
                StealthPerceptionService.disperse(player, 8.0);
                assertEquals(quiet, noise());
                assertNull(near.getTarget());
                assertSame(player, far.getTarget());
            } finally {
                // The zombies are discarded in finally so they leave the world even when an
                // assertion fails.
                near.discard();
                far.discard();
            }
        });
    }
}
