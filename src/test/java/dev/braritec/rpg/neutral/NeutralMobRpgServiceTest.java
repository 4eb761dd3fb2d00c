/*
 * Checks neutral mob profiles: a naturally spawned wolf gets a profile and a final threat snapshot on
 * its first load, a wolf loaded from disk gets none, and the spawn-origin and retaliation rules.
 */
package dev.braritec.rpg.neutral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import org.junit.jupiter.api.Test;

class NeutralMobRpgServiceTest {
    @Test
    void naturalWolfIsProfiledOnFirstLoadOnly() {
        var level = TestServer.host().server().overworld();
        Wolf fresh = new Wolf(EntityTypes.WOLF, level);
        Wolf stored = new Wolf(EntityTypes.WOLF, level);
        // Both wolves are allowed to load; the last argument marks the second as read from disk.
        assertTrue(ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(fresh, level, EntitySpawnReason.NATURAL, false));
        assertTrue(ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(stored, level, EntitySpawnReason.NATURAL, true));
        assertNotNull(NeutralMobAttachments.profile(fresh));
        // Only the fresh wolf gets a profile, and its threat snapshot ends with the
        // RPG_NEUTRAL_FINAL origin.
        assertEquals("RPG_NEUTRAL_FINAL", MobThreatAttachments.get(fresh).origin());
        assertNull(NeutralMobAttachments.profile(stored));
    }

    @Test
    void originAndRetaliationRules() {
        // Whether an origin is eligible depends on the entity type: a bee loading is eligible,
        // while a wolf loading is not.
        assertTrue(NeutralMobRpgService.isEligibleOrigin("minecraft:bee", EntitySpawnReason.LOAD));
        assertFalse(NeutralMobRpgService.isEligibleOrigin("minecraft:wolf", EntitySpawnReason.LOAD));
        // A summoned iron golem is eligible, but the four-argument form with true refuses a
        // NATURAL one.
        assertTrue(NeutralMobRpgService.isEligibleOrigin("minecraft:iron_golem", EntitySpawnReason.MOB_SUMMONED));
        assertFalse(NeutralMobRpgService.isEligibleOrigin("minecraft:iron_golem", EntitySpawnReason.NATURAL, true));
        // The baseline provokes; setting the third flag, or giving a damage of 0.0, each cancel
        // the provocation.
        assertTrue(NeutralRetaliationRules.shouldProvoke(true, true, false, 1.0F, false, true));
        assertFalse(NeutralRetaliationRules.shouldProvoke(true, true, true, 1.0F, false, true));
        assertFalse(NeutralRetaliationRules.shouldProvoke(true, true, false, 0.0F, false, true));
    }
}
