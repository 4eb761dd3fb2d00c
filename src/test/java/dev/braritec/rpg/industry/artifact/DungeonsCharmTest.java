/*
 * Checks charmed mobs (DungeonsArtifacts.charmTargetAllowed/charmTick): an uncharmed mob may target
 * anything, and a charmed mob whose charmer is not online may target nothing and loses the charm,
 * its owner tag and its target on the next charm tick.
 */
package dev.braritec.rpg.industry.artifact;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class DungeonsCharmTest {
    @Test
    /* Uncharmed: allowed; charmed with an offline charmer: refused, then the tick ends the charm, tag and target. */
    void charmWithoutCharmerEnds() {
        ServerLevel level = TestServer.host().server().overworld();
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
        Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.MOB_SUMMONED);
        zombie.snapTo(1885.5, 70, 3825.5, 0, 0);
        villager.snapTo(1887.5, 70, 3825.5, 0, 0);
        assertTrue(DungeonsArtifacts.charmTargetAllowed(zombie, villager));
        zombie.addEffect(new MobEffectInstance(DungeonsEffect.type(DungeonsEffect.CHARM), 200));
        zombie.addTag("forest_artifact_charm_owner:" + UUID.randomUUID());
        zombie.setTarget(villager);
        assertFalse(DungeonsArtifacts.charmTargetAllowed(zombie, villager));
        DungeonsArtifacts.charmTick(zombie);
        assertFalse(zombie.hasEffect(DungeonsEffect.type(DungeonsEffect.CHARM)));
        assertTrue(zombie.entityTags().isEmpty());
        assertNull(zombie.getTarget());
    }
}
