/*
 * Checks mob proper names: a mob loaded with a frozen threat of at least 2000 MMR gets a UUID-seeded
 * name mirrored to its public view, one below the threshold gets none, plus the name rules.
 */
package dev.braritec.rpg.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class MobMmrIdentityServiceTest {
    /**
     * Attaches the frozen threat before addFreshEntity so the snapshot is present when the mob
     * joins; each call takes its own x so the two mobs never share a spot.
     */
    private static Zombie load(int threat, int x) {
        var level = TestServer.host().server().overworld();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(x, 80, 1210);
        zombie.setAttached(MobThreatAttachments.THREAT_SNAPSHOT, MobThreatSnapshot.frozen(threat, "small_packages_test"));
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void loadedMobAtTheThresholdGetsASeededPublicName() {
        // 2150 lies above the 2000 threshold and 1999 just below it, so only the first mob is
        // expected to be named.
        Zombie named = load(2150, 1210);
        Zombie plain = load(1999, 1212);
        try {
            MobMmrIdentity identity = MobMmrIdentityAttachments.get(named);
            assertNotNull(identity);
            // The seed is derived from the mob's UUID alone, so the same mob always gets the same
            // seed.
            assertEquals(MobMmrNameRules.generationSeed(named.getUUID()), identity.generationSeed());
            assertEquals(identity.generatedName(), MobMmrIdentityAttachments.publicView(named).generatedName());
            assertNull(MobMmrIdentityAttachments.get(plain));
            // Reconciling a mob that already has an identity hands back an equal one.
            assertEquals(identity, MobMmrIdentityService.reconcile(named));
        } finally {
            named.discard();
            plain.discard();
        }
    }

    @Test
    void ratingPrecedenceAndNicknameRules() {
        // In the three-argument form a null first value selects the second (1800, not 2500). In
        // the four-argument form false with a null third falls to the fourth (2100), while true
        // takes the second (3000).
        assertEquals(1800, MobMmrNameRules.effectiveMmr(null, 1800, 2500));
        assertEquals(2100, MobMmrNameRules.effectiveMmr(false, 3000, null, 2100));
        assertEquals(3000, MobMmrNameRules.effectiveMmr(true, 3000, 1800, 2100));
        // A manual nickname counts only when it differs from the other name.
        assertTrue(MobMmrNameRules.distinctManualNickname("Aldo", "Bruno"));
        assertFalse(MobMmrNameRules.distinctManualNickname("Aldo", "Aldo"));
        // NaN is never within render distance, while a distance of 1024.0 still is.
        assertFalse(MobMmrNameRules.isWithinRenderDistance(Double.NaN));
        assertTrue(MobMmrNameRules.isWithinRenderDistance(1024.0));
    }
}
