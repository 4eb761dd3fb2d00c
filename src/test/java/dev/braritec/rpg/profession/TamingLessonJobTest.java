/*
 * Taming through the vanilla step: bones fed to a wolf tame it for the feeder, and the first tame of
 * an animal counts as taming evidence (the taming profession's selection prompt).
 */
package dev.braritec.rpg.profession;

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
            try {
                TestServer.run("hold minecraft:bone 64");
                StringBuilder said = new StringBuilder();
                for (int bone = 0; bone < 64 && !wolf.isTame(); bone++) said.append(TestServer.run("interact ~2 ~ ~"));
                assertTrue(wolf.isOwnedBy(player));
                assertTrue(said.toString().contains("profession.braritec_rpg.taming"), said.toString());
            } finally {
                wolf.discard();
            }
        });
    }
}
