/*
 * Checks the chance ProfessionOxygenMixin gives a diving player to keep the air that
 * LivingEntity.decreaseAirSupply takes (called each tick the player is under water): with an inactive
 * navigation profession every breath costs air, with an active level-36 navigation some breaths are kept.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfessionOxygenJobTest {

    /** How many of 1000 under-water breaths keep their air. */
    private static int kept(LivingEntity diver) {
        try {
            Method decrease = LivingEntity.class.getDeclaredMethod("decreaseAirSupply", int.class);
            decrease.setAccessible(true);
            int kept = 0;
            for (int i = 0; i < 1000; i++) if ((int) decrease.invoke(diver, 300) == 300) kept++;
            return kept;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    void navigationLevelKeepsSomeBreaths() {
        IndustryAdmission.at(2440, 4480, () -> {
            var player = TestServer.host().player();
            var data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            try {
                assertEquals(0, kept(player));
                ProfessionWork.store(player, data.add(Profession.NAVIGATION, 10_000).activate(Profession.NAVIGATION, true), activity);
                assertTrue(kept(player) > 0);
            } finally {
                ProfessionWork.store(player, data, activity);
            }
        });
    }
}
