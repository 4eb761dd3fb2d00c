/*
 * Checks the enemy loot rules: the antifarm decision on generated equipment and the seeded loot
 * rolls.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.enemy.equipment.EnemyEquipmentAntifarmPolicy;
import dev.braritec.rpg.enemy.equipment.EnemyEquipmentAntifarmPolicy.Decision;
import dev.braritec.rpg.enemy.equipment.EnemyLootRoller;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests call the static antifarm policy and loot roller with literal arguments and no server,
 * checking fixed decisions and the bounds of seeded rolls.
 */
class EnemyLootPolicyTest {

    @Test
    void antifarmRefusesSpawnersRepeatsAndPlayerlessKills() {
        // The cases: false as first argument gives NO_PLAYER; true and true gives
        // SPAWNER_OR_TRIAL; otherwise a third argument of 2 against 3 is allowed, 3 against 3 is a
        // repeat, and a fourth argument of 0 counts even 1 as a repeat.
        assertEquals(Decision.NO_PLAYER, EnemyEquipmentAntifarmPolicy.evaluate(false, false, 0, 3));
        assertEquals(Decision.SPAWNER_OR_TRIAL, EnemyEquipmentAntifarmPolicy.evaluate(true, true, 0, 3));
        assertEquals(Decision.ALLOWED, EnemyEquipmentAntifarmPolicy.evaluate(true, false, 2, 3));
        assertEquals(Decision.REPEATED_SPECIES, EnemyEquipmentAntifarmPolicy.evaluate(true, false, 3, 3));
        assertEquals(Decision.REPEATED_SPECIES, EnemyEquipmentAntifarmPolicy.evaluate(true, false, 1, 0));
        assertFalse(Decision.SPAWNER_OR_TRIAL.allowsGeneratedEquipment());
    }

    @Test
    void lootRollsRespectChanceBounds() {
        // Over fifty seeds, a chance of 0 never drops and 10_000 always drops, and every index for
        // 7 items falls in 0 to 6.
        for (long seed = 0; seed < 50; seed++) {
            assertFalse(EnemyLootRoller.dropsGlobalItem(seed, 0));
            assertTrue(EnemyLootRoller.dropsGlobalItem(seed, 10_000));
            int index = EnemyLootRoller.globalItemIndex(seed, 7);
            assertTrue(index >= 0 && index < 7);
        }
    }
}
