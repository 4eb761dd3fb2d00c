/*
 * Checks that a mob proper name survives an ordinary conversion (the drowned keeps the zombie's name
 * and public view) while a split-on-death result drops a copied name it has no rating for.
 */
package dev.braritec.rpg.identity;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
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
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        Drowned drowned = new Drowned(EntityTypes.DROWNED, level);
        Drowned split = new Drowned(EntityTypes.DROWNED, level);
        zombie.setPos(1370, 80, 3370);
        zombie.setAttached(MobThreatAttachments.THREAT_SNAPSHOT, MobThreatSnapshot.frozen(2300, "small_packages_conversion"));
        try {
            level.addFreshEntity(zombie);
            MobMmrIdentity identity = MobMmrIdentityAttachments.get(zombie);
            assertNotNull(identity);
            ServerLivingEntityEvents.MOB_CONVERSION.invoker().onConversion(zombie, drowned, new ConversionParams(ConversionType.SINGLE, true, true, null));
            assertEquals(identity, MobMmrIdentityAttachments.get(drowned));
            assertEquals(identity.generatedName(), MobMmrIdentityAttachments.publicView(drowned).generatedName());
            split.setAttached(MobMmrIdentityAttachments.IDENTITY, identity);
            ServerLivingEntityEvents.MOB_CONVERSION.invoker().onConversion(zombie, split, new ConversionParams(ConversionType.SPLIT_ON_DEATH, true, true, null));
            assertNull(MobMmrIdentityAttachments.get(split));
        } finally {
            zombie.discard();
            drowned.discard();
            split.discard();
            TestServer.run("tick 0");
        }
    }
}
