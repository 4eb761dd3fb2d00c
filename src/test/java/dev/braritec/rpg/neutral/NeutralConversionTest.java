/*
 * Checks neutral profiles on conversion: a profiled wolf converting into another neutral mob passes
 * its profile on under a fresh conversion threat snapshot, converting into a monster strips it, and
 * a split-on-death result inherits nothing.
 */
package dev.braritec.rpg.neutral;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class NeutralConversionTest {
    /**
     * Conversion parameters of the given type that keep equipment and pickup ability, with no
     * team.
     */
    private static ConversionParams params(ConversionType type) {
        return new ConversionParams(type, true, true, null);
    }

    @Test
    void profileFollowsNeutralConversionsOnly() {
        var level = TestServer.host().server().overworld();
        Wolf wolf = new Wolf(EntityTypes.WOLF, level);
        wolf.setPos(1470, 70, 3470);
        // Fires the load event as a natural first load (not from disk), which is what hands the
        // wolf its profile.
        ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(wolf, level, EntitySpawnReason.NATURAL, false);
        var profile = NeutralMobAttachments.profile(wolf);
        assertNotNull(profile);
        // A split-on-death copy is made first, and it must inherit no profile.
        Wolf split = wolf.convertTo(EntityTypes.WOLF, params(ConversionType.SPLIT_ON_DEATH), EntitySpawnReason.CONVERSION, mob -> { });
        // A single conversion into another wolf carries the same profile and gets a new threat
        // snapshot with the RPG_NEUTRAL_CONVERSION origin.
        Wolf heir = wolf.convertTo(EntityTypes.WOLF, params(ConversionType.SINGLE), EntitySpawnReason.CONVERSION, mob -> { });
        try {
            assertNull(NeutralMobAttachments.profile(split));
            assertEquals(profile, NeutralMobAttachments.profile(heir));
            assertEquals("RPG_NEUTRAL_CONVERSION", MobThreatAttachments.get(heir).origin());
            // The callback attaches the profile to the zombie during conversion, yet the check
            // below finds none, so conversion into a monster removes even a profile set this way.
            Zombie monster = heir.convertTo(EntityTypes.ZOMBIE, params(ConversionType.SINGLE), EntitySpawnReason.CONVERSION,
                    mob -> mob.setAttached(NeutralMobAttachments.PROFILE, profile));
            // Discarded before the check; the attachment can still be read from the discarded
            // entity.
            monster.discard();
            assertNull(NeutralMobAttachments.profile(monster));
        } finally {
            // Discards both wolf results and flushes a tick so no test entities remain in the
            // shared overworld.
            List.of(split, heir).forEach(Entity::discard);
            TestServer.run("tick 0");
        }
    }
}
