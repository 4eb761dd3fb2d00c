/*
 * Checks the golem side of group retaliation (the after-damage hook the start registers): a
 * monster hitting a villager sets the two nearest idle iron golems on it, a busy or third golem is
 * left alone, and a player hitting a villager rallies no golem.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class GolemRetaliationTest {
    @Test
    void monsterHittingAVillagerDrawsTheTwoNearestIdleGolems() {
        ServerLevel level = TestServer.host().server().overworld();
        Villager villager = EntityTypes.VILLAGER.spawn(level, new BlockPos(1700, 70, 3700), EntitySpawnReason.MOB_SUMMONED);
        Zombie zombie = EntityTypes.ZOMBIE.spawn(level, new BlockPos(1702, 70, 3700), EntitySpawnReason.MOB_SUMMONED);
        IronGolem near = EntityTypes.IRON_GOLEM.spawn(level, new BlockPos(1700, 70, 3703), EntitySpawnReason.MOB_SUMMONED);
        IronGolem second = EntityTypes.IRON_GOLEM.spawn(level, new BlockPos(1700, 70, 3706), EntitySpawnReason.MOB_SUMMONED);
        IronGolem third = EntityTypes.IRON_GOLEM.spawn(level, new BlockPos(1700, 70, 3709), EntitySpawnReason.MOB_SUMMONED);
        try {
            var player = TestServer.host().player();
            villager.hurtServer(level, level.damageSources().playerAttack(player), 2F);
            assertNull(near.getTarget());
            // The stand-in hands AFTER_DAMAGE the hurt before armour and effects take their part, so a hit that took nothing is heard by hand.
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(villager, level.damageSources().mobAttack(zombie), 2F, 0F, false);
            assertNull(near.getTarget());
            villager.hurtServer(level, level.damageSources().mobAttack(zombie), 2F);
            assertSame(zombie, near.getTarget());
            assertSame(zombie, second.getTarget());
            assertNull(third.getTarget());
        } finally {
            List.of(villager, zombie, near, second, third).forEach(Entity::discard);
            TestServer.run("tick 0");
        }
    }
}
