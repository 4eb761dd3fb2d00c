/*
 * Checks spyglass inspection: nothing is inspected unless a spyglass is in use, and a profiled mob's
 * snapshot carries its enemy profile (rarity, abilities, attributes) and its name.
 */
package dev.braritec.rpg.spyglass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class SpyglassTargetServiceTest {
    @Test
    void inspectionNeedsAnActiveSpyglass() {
        // The host player isn't using a spyglass, so neither the mob inspection nor the structure
        // inspection finds anything.
        var player = TestServer.host().player();
        assertTrue(SpyglassTargetService.inspect(player).isEmpty());
        assertTrue(SpyglassTargetService.inspectStructure(player).isEmpty());
    }

    @Test
    void snapshotCarriesTheEnemyProfileOrFallsBackToNone() {
        var level = TestServer.host().server().overworld();
        // The zombie is never added to the level; a snapshot only needs the entity and its
        // attachments.
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        // With no profile attached, the snapshot falls back to PROFILE_NONE.
        assertEquals(SpyglassTargetSnapshot.PROFILE_NONE, SpyglassTargetService.snapshot(zombie).identity().profileKind());
        // A fixed seed and fixed RARE rarity make the generated profile the same on every run.
        var profile = EnemyProfileGenerator.generateFixedRarity(11L, "small_packages_test", EnemyRarity.RARE, false);
        // Attaching the profile directly stands in for the normal spawn pipeline.
        zombie.setAttached(EnemyAttachments.PROFILE, profile);
        var snapshot = SpyglassTargetService.snapshot(zombie);
        assertEquals(SpyglassTargetSnapshot.PROFILE_ENEMY, snapshot.identity().profileKind());
        assertEquals(EnemyRarity.RARE.id(), snapshot.identity().rarityId());
        // Abilities are compared only by count, not by id.
        assertEquals(profile.abilities().size(), snapshot.abilityIds().size());
        assertEquals(profile.primaryAttributes(), snapshot.primaryAttributes());
        assertEquals(profile.proceduralName(), snapshot.identity().proceduralName());
    }
}
