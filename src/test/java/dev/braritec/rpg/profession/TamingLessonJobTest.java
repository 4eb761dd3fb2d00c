/*
 * Taming through the vanilla step: bones fed to a wolf tame it for the feeder, and the first tame of
 * an animal counts as a unit of taming work.
 */
package dev.braritec.rpg.profession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.animal.wolf.Wolf;
import org.junit.jupiter.api.Test;

class TamingLessonJobTest {
    @Test
    void bonesTameAWolfForTheFeeder() {
        IndustryAdmission.at(2480, 4250, () -> {
            var player = TestServer.host().player();
            TestServer.run("summon minecraft:wolf ~2 ~ ~");
            Wolf wolf = player.level().getEntitiesOfClass(Wolf.class, player.getBoundingBox().inflate(4.0)).getFirst();
            long before = ProfessionEvidence.count(player, Profession.TAMING);
            try {
                TestServer.run("hold minecraft:bone 64");
                for (int bone = 0; bone < 64 && !wolf.isTame(); bone++) TestServer.run("interact ~2 ~ ~");
                assertTrue(wolf.isOwnedBy(player));
                assertEquals(before + 1, ProfessionEvidence.count(player, Profession.TAMING));
            } finally {
                wolf.discard();
            }
        });
    }
}
