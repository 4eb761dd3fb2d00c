/*
 * Checks who may loot death remains: owner and allies always, nobody else with PvP off or a
 * protected novice, the killer at once, and strangers only after the public delay.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class DeathRemainsLootPolicyTest {
    @Test
    void ownerAlliesKillerAndLateStrangersMayLoot() {
        UUID owner = UUID.randomUUID(), killer = UUID.randomUUID(), stranger = UUID.randomUUID();
        long delay = DeathRemainsLootPolicy.DEFAULT_PUBLIC_DELAY_MILLIS;
        assertTrue(DeathRemainsLootPolicy.allows(owner, owner, false, killer, true, false, 0L, 0L));
        assertTrue(DeathRemainsLootPolicy.allows(stranger, owner, true, killer, true, false, 0L, 0L));
        assertFalse(DeathRemainsLootPolicy.allows(killer, owner, false, killer, false, false, 0L, 0L));
        assertFalse(DeathRemainsLootPolicy.allows(killer, owner, false, killer, true, true, 0L, 0L));
        assertTrue(DeathRemainsLootPolicy.allows(killer, owner, false, killer, false, true, 0L, 0L));
        assertFalse(DeathRemainsLootPolicy.allows(stranger, owner, false, killer, false, true, 1000L, 999L + delay));
        assertTrue(DeathRemainsLootPolicy.allows(stranger, owner, false, killer, false, true, 1000L, 1000L + delay));
        assertFalse(DeathRemainsLootPolicy.allows(stranger, owner, false, killer, false, true, Long.MAX_VALUE - 5, Long.MAX_VALUE - 1));
    }
}
