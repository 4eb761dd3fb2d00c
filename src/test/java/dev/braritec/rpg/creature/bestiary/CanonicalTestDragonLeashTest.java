/*
 * Checks that a test Ender Dragon whose spawn point cannot be read is discarded in its AI step
 * (EnderDragon.aiStep through CanonicalTestBoss.dragonTick), while a vanilla dragon is left alone.
 */
package dev.braritec.rpg.creature.bestiary;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import org.junit.jupiter.api.Test;

class CanonicalTestDragonLeashTest {
    @Test
    void aStrayTestDragonIsDiscarded() {
        var level = TestServer.host().server().overworld();
        EnderDragon test = new EnderDragon(EntityTypes.ENDER_DRAGON, level), wild = new EnderDragon(EntityTypes.ENDER_DRAGON, level);
        test.setPos(1260.5, 90, 3215.5);
        wild.setPos(1280.5, 90, 3215.5);
        test.addTag("forest_creative_mob");
        level.addFreshEntity(test);
        level.addFreshEntity(wild);
        try {
            test.aiStep();
            wild.aiStep();
            assertTrue(test.isRemoved());
            assertFalse(wild.isRemoved());
        } finally {
            test.discard();
            wild.discard();
        }
    }
}
