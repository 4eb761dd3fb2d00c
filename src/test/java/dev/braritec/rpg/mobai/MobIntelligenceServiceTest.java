/*
 * Checks the smarter-mobs job wired on entity load: a zombie added to the level gets the shared
 * observe and investigate goals plus the anti-cheese counter once, a skeleton gets no counter, a cow nothing;
 * group retaliation after damage; and the anti-cheese rules that decide when the counter fires. The mobs are summoned as a
 * command does, so a natural spawn's night replacement (NightSpawnRandomizer), which the shared day may reach here, leaves them be.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Adds mobs to the overworld and reads the goals the entity-load hook wires onto them, then checks
 * which species get the shared memory goals and the anti-cheese counter. It also checks group
 * retaliation on live mobs, and the pure rules that decide threat sharing and when the counter
 * fires. The mobs are created or spawned with the COMMAND reason, as the file's opening comment
 * explains.
 */
class MobIntelligenceServiceTest {
    /**
     * Adds the mob to the level so the load hook fires, copies its goal class names and then
     * discards it. The names are collected before discard, so the list still holds them
     * afterwards.
     */
    private static List<String> loaded(Mob mob) {
        ServerLevel level = TestServer.host().server().overworld();
        mob.setPos(7020, 64, 20);
        level.addFreshEntity(mob);
        List<String> goals = mob.getGoalSelector().getAvailableGoals().stream().map(goal -> goal.getGoal().getClass().getSimpleName()).toList();
        mob.discard();
        return goals;
    }

    @Test
    void loadedZombieGetsMemoryAndCounterGoalsOnce() {
        ServerLevel level = TestServer.host().server().overworld();
        List<String> goals = loaded(EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND));
        // Each goal must appear exactly once, so the load hook may not wire a goal twice onto the
        // same zombie.
        assertEquals(1, goals.stream().filter("ObserveVisibleTargetGoal"::equals).count());
        assertEquals(1, goals.stream().filter("InvestigateLastSeenGoal"::equals).count());
        assertEquals(1, goals.stream().filter("AntiCheeseCounterGoal"::equals).count());
    }

    @Test
    void skeletonGetsNoCounterAndCowNoMemory() {
        ServerLevel level = TestServer.host().server().overworld();
        List<String> skeleton = loaded(EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND));
        assertTrue(skeleton.contains("ObserveVisibleTargetGoal"));
        assertFalse(skeleton.contains("AntiCheeseCounterGoal"));
        // The cow passes through the same helper, and a non-hostile gets none of the memory goals.
        assertFalse(loaded(EntityTypes.COW.create(level, EntitySpawnReason.COMMAND)).contains("ObserveVisibleTargetGoal"));
    }

    @Test
    void hitZombieRalliesIdleZombieButNotSkeletonOrOtherFamilies() {
        var player = TestServer.host().player();
        ServerLevel level = player.level();
        Zombie hit = EntityTypes.ZOMBIE.spawn(level, new BlockPos(7000, 64, 0), EntitySpawnReason.COMMAND);
        Zombie ally = EntityTypes.ZOMBIE.spawn(level, new BlockPos(7003, 64, 0), EntitySpawnReason.COMMAND);
        // The skeleton stands closer to the hit zombie than the ally at 7003 does, so distance
        // alone would pick it, and only the family check leaves it out.
        Skeleton other = EntityTypes.SKELETON.spawn(level, new BlockPos(7002, 64, 0), EntitySpawnReason.COMMAND);
        // A player attack on one zombie should, through the after-damage hook, set its idle kin on
        // that player.
        hit.hurtServer(level, level.damageSources().playerAttack(player), 4F);
        assertSame(player, ally.getTarget());
        assertNull(other.getTarget());
        // A namespaced id and a bare id are both accepted as members of the same zombie family.
        assertTrue(MobIntelligenceRules.sharesThreat("minecraft:husk", "zombie_villager"));
        // Two cows share no threat, so the same species alone is not enough.
        assertFalse(MobIntelligenceRules.sharesThreat("minecraft:cow", "minecraft:cow"));
    }

    @Test
    void antiCheeseCounterRules() {
        assertTrue(AntiCheeseRules.supports("minecraft:husk"));
        assertFalse(AntiCheeseRules.supports("minecraft:skeleton"));
        // The argument is a squared distance: 3.5 * 3.5 = 12.25 picks the reciprocal melee, 50 the
        // weak potion, and 101 no counter at all.
        assertEquals(AntiCheeseRules.Counter.RECIPROCAL_MELEE, AntiCheeseRules.counterFor(3.5 * 3.5));
        assertEquals(AntiCheeseRules.Counter.WEAK_POTION, AntiCheeseRules.counterFor(50));
        assertEquals(AntiCheeseRules.Counter.NONE, AntiCheeseRules.counterFor(101));
        // Pressure is active with the first five flags true and a count of 9, and it stays off
        // when the count drops to 4 or the fifth flag goes false.
        assertTrue(AntiCheeseRules.activePressure(true, true, true, true, true, false, false, false, false, 9));
        assertFalse(AntiCheeseRules.activePressure(true, true, true, true, true, false, false, false, false, 4));
        assertFalse(AntiCheeseRules.activePressure(true, true, true, true, false, false, false, false, false, 9));
        assertTrue(AntiCheeseRules.navigationBlocked(false, false, true, true, 3));
        // Navigation counts as blocked at 3 but not at 1.5, with the flags otherwise the same.
        assertFalse(AntiCheeseRules.navigationBlocked(false, false, true, true, 1.5));
    }
}
