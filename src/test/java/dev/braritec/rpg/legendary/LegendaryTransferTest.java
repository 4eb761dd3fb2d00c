/*
 * Checks a legendary's conversion: the zone claim moves to the converted mob, so the old mob's
 * release no longer frees it, while a non-legendary conversion moves nothing.
 */
package dev.braritec.rpg.legendary;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Enderman;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LegendaryTransferTest {
    @Test
    void conversionMovesTheZoneClaimToTheNewMob() {
        var level = TestServer.host().server().overworld();
        Enderman before = new Enderman(EntityTypes.ENDERMAN, level);
        Enderman after = new Enderman(EntityTypes.ENDERMAN, level);
        Enderman rival = new Enderman(EntityTypes.ENDERMAN, level);
        before.setPos(1330, 100, 3230);
        // before and after share a position, so only transfer can move the claim here, not a
        // change of zone.
        after.setPos(1330, 100, 3230);
        rival.setPos(1340, 100, 3240);
        var legendary = EnemyProfileGenerator.generateFixedRarity(9L, "small_packages_transfer", EnemyRarity.LEGENDARY, false);
        var common = EnemyProfileGenerator.generateFixedRarity(9L, "small_packages_transfer", EnemyRarity.COMMON, false);
        try {
            assertTrue(LegendaryService.commitNew(level, before, legendary));
            // Transferring with a common profile moves nothing: releasing after leaves before's
            // claim in place, so the rival stays refused.
            LegendaryService.transfer(level, before, after, common);
            LegendaryService.release(after);
            assertFalse(LegendaryService.canGenerate(level, rival));
            // With the legendary profile the claim passes to after, and releasing before then
            // leaves the zone claimed.
            LegendaryService.transfer(level, before, after, legendary);
            LegendaryService.release(before);
            assertFalse(LegendaryService.canGenerate(level, rival));
            // Only the new holder's release frees the zone for the rival.
            LegendaryService.release(after);
            assertTrue(LegendaryService.canGenerate(level, rival));
        } finally {
            // Releasing both covers any point where an assertion may fail; releasing a mob that
            // holds no claim leaves the zone as it is.
            LegendaryService.release(before);
            LegendaryService.release(after);
        }
    }
}
