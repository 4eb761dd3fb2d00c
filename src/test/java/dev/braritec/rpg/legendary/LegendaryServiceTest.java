/*
 * Checks legendary spawn gating: only eligible species may become legendary, one legendary claims
 * its 128-block zone so a second cannot spawn or commit there, and releasing frees the zone.
 */
package dev.braritec.rpg.legendary;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class LegendaryServiceTest {
    @Test
    void oneLegendaryPerZoneUntilReleased() {
        var level = TestServer.host().server().overworld();
        Enderman first = new Enderman(EntityTypes.ENDERMAN, level);
        Enderman second = new Enderman(EntityTypes.ENDERMAN, level);
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        first.setPos(1290, 80, 1290);
        second.setPos(1300, 80, 1300);
        zombie.setPos(1395, 80, 1395);
        var legendary = EnemyProfileGenerator.generateFixedRarity(7L, "small_packages_test", EnemyRarity.LEGENDARY, false);
        var common = EnemyProfileGenerator.generateFixedRarity(7L, "small_packages_test", EnemyRarity.COMMON, false);
        try {
            // Nothing is committed yet, so this refusal of the zombie comes from its species and
            // not from a claim.
            assertFalse(LegendaryService.canGenerate(level, zombie));
            assertTrue(LegendaryService.canGenerate(level, first));
            // commitNew both records the profile and claims the zone; from here second, 10 blocks
            // away on x and z, shares first's zone.
            assertTrue(LegendaryService.commitNew(level, first, legendary));
            assertFalse(LegendaryService.canGenerate(level, second));
            assertFalse(LegendaryService.commitNew(level, second, legendary));
            // A common profile is still committed in the claimed zone, because only legendary
            // commits are gated.
            assertTrue(LegendaryService.commitNew(level, second, common));
            LegendaryService.release(first);
            // Releasing the holder frees the zone even though second now holds a committed common
            // profile.
            assertTrue(LegendaryService.canGenerate(level, second));
        } finally {
            // Both are released again so that a failed assertion leaves no claim behind for later
            // tests in this zone.
            LegendaryService.release(first);
            LegendaryService.release(second);
        }
    }
}
