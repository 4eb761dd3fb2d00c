/*
 * Checks frost arrow hits (ArtifactRuntime.frostHit): a player's frost-marked arrow slows a hostile
 * mob it hits and uses up its mark, an unmarked arrow does nothing, and a hit on a villager uses up
 * the mark without slowing it.
 */
package dev.braritec.rpg.industry.artifact;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import org.junit.jupiter.api.Test;

class FrostArrowTest {
    @Test
    /* Marked arrow on a zombie: slowness, mark gone; again unmarked: nothing; marked arrow on a villager: mark gone, no slowness. */
    void frostSlowsEnemiesOnly() {
        IndustryAdmission.at(1805, 3865, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.MOB_SUMMONED);
            zombie.snapTo(1808.5, 70, 3865.5, 0, 0);
            villager.snapTo(1802.5, 70, 3865.5, 0, 0);
            level.addFreshEntity(zombie);
            level.addFreshEntity(villager);
            Arrow arrow = EntityTypes.ARROW.create(level, EntitySpawnReason.MOB_SUMMONED);
            arrow.setOwner(player);
            try {
                arrow.addTag(ArtifactRuntime.FROST_TAG);
                ArtifactRuntime.frostHit(arrow, zombie);
                assertTrue(zombie.hasEffect(MobEffects.SLOWNESS));
                assertFalse(arrow.entityTags().contains(ArtifactRuntime.FROST_TAG));
                zombie.removeEffect(MobEffects.SLOWNESS);
                ArtifactRuntime.frostHit(arrow, zombie);
                assertFalse(zombie.hasEffect(MobEffects.SLOWNESS));
                arrow.addTag(ArtifactRuntime.FROST_TAG);
                ArtifactRuntime.frostHit(arrow, villager);
                assertFalse(villager.hasEffect(MobEffects.SLOWNESS));
                assertFalse(arrow.entityTags().contains(ArtifactRuntime.FROST_TAG));
            } finally {
                zombie.discard();
                villager.discard();
            }
        });
    }
}
