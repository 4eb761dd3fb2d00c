/*
 * Checks that a mob proper name survives an ordinary conversion (the drowned keeps the zombie's name
 * and public view) while a split-on-death result drops a copied name it has no rating for.
 */
package dev.braritec.rpg.identity;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class MobConversionIdentityTest {
    @Test
    void ordinaryConversionKeepsTheNameAndSplitsDropIt() {
        var level = TestServer.host().server().overworld();
        // The threat snapshot of 2300 is attached before the zombie is added, so it is already
        // present when the mob joins and an identity is assigned.
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        // Both results start as null so the finally block discards only the mobs that were
        // actually created.
        Drowned drowned = null;
        Drowned split = null;
        zombie.setPos(1370, 80, 3370);
        zombie.setAttached(MobThreatAttachments.THREAT_SNAPSHOT, MobThreatSnapshot.frozen(2300, "small_packages_conversion"));
        try {
            level.addFreshEntity(zombie);
            MobMmrIdentity identity = MobMmrIdentityAttachments.get(zombie);
            assertNotNull(identity);
            // The split-on-death callback copies the zombie's identity onto the new mob, but the
            // result still carries none, so the copied name is dropped.
            split = zombie.convertTo(EntityTypes.DROWNED, new ConversionParams(ConversionType.SPLIT_ON_DEATH, true, true, null), EntitySpawnReason.CONVERSION,
                    copy -> copy.setAttached(MobMmrIdentityAttachments.IDENTITY, identity));
            assertNull(MobMmrIdentityAttachments.get(split));
            // A single conversion with an empty callback is expected to carry the identity and the
            // public name over by itself.
            drowned = zombie.convertTo(EntityTypes.DROWNED, new ConversionParams(ConversionType.SINGLE, true, true, null), EntitySpawnReason.CONVERSION, mob -> { });
            assertEquals(identity, MobMmrIdentityAttachments.get(drowned));
            assertEquals(identity.generatedName(), MobMmrIdentityAttachments.publicView(drowned).generatedName());
        } finally {
            zombie.discard();
            if (drowned != null) drowned.discard();
            if (split != null) split.discard();
            // Ticks the server after the discards, inside finally so it runs even when an
            // assertion fails.
            TestServer.run("tick 0");
        }
    }
}
