/*
 * Checks that an enemy profile follows mob conversion: a zombie turning into a drowned keeps its
 * profile, loot state and health fraction, while a conversion into a non-hostile mob strips them.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * profiled() gives a zombie its enemy profile the way a loaded entity gets one, by firing Fabric's
 * ALLOW_LOAD event. The test then converts two such zombies with vanilla convertTo and compares
 * the attachments on the results against the source zombie's profile.
 */
class EnemyConversionTest {

    private static Zombie profiled() {
        var level = TestServer.host().server().overworld();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(1500, 70, 1500);
        // ALLOW_LOAD is the path that attaches the profile, and the assertion after it fails fast
        // if that path attached nothing.
        ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(zombie, level, EntitySpawnReason.NATURAL, false);
        assertNotNull(EnemyAttachments.profile(zombie));
        return zombie;
    }

    @Test
    void profileFollowsHostileConversionsOnly() {
        var params = new ConversionParams(ConversionType.SINGLE, true, true, null);
        Zombie zombie = profiled();
        // Half health sets up the fraction check: whatever the two maximums are, the drowned must
        // come out at 0.5 of its own, within 0.01.
        zombie.setHealth(zombie.getMaxHealth() / 2);
        Drowned drowned = zombie.convertTo(EntityTypes.DROWNED, params, EntitySpawnReason.CONVERSION, mob -> { });
        // The cow's finishing callback puts the first zombie's profile on it, so the later checks
        // show that the profile is absent from the cow even after the callback placed one there.
        Cow cow = profiled().convertTo(EntityTypes.COW, params, EntitySpawnReason.CONVERSION,
                mob -> mob.setAttached(EnemyAttachments.PROFILE, EnemyAttachments.profile(zombie)));
        try {
            // assertSame requires the drowned to carry the very same profile instance as the
            // zombie, not an equal copy.
            assertSame(EnemyAttachments.profile(zombie), EnemyAttachments.profile(drowned));
            assertNotNull(drowned.getAttached(EnemyAttachments.LOOT_STATE));
            assertEquals(0.5F, drowned.getHealth() / drowned.getMaxHealth(), 0.01F);
            assertFalse(cow.hasAttached(EnemyAttachments.PROFILE));
            assertFalse(cow.hasAttached(EnemyAttachments.LOOT_STATE));
        } finally {
            drowned.discard();
            cow.discard();
            TestServer.run("tick 0");
        }
    }
}
