/*
 * Checks regional bosses: a catalogue boss spawns with its regional data and phase name, the
 * "regional_bosses" pass moves it to a later phase when its health drops (never back), and an
 * unknown boss id spawns nothing. A boss's own strike never hurts it, and an ember that cancels
 * the ash herald's strike leaves no field pulsing behind.
 */
package dev.braritec.rpg.spawn;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.living.LivingArenaFixtureEntity;
import dev.braritec.rpg.industry.living.LivingArenaFixtures;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test builds its stone floor at its own x column and clears it afterwards, so they don't
 * interfere on the shared overworld.
 */
class RegionalBossRuntimeTest {

    @Test
    void bossPhasesRiseWithDamage() {
        var level = TestServer.host().server().overworld();
        var player = TestServer.host().player();
        // Takes the first catalogue entry, so the test needs no hard-coded boss id.
        String id = SpecialEncounterCatalog.bosses().getFirst().id();
        BlockPos pos = new BlockPos(1590, 71, 1590);
        // The stone block under the spawn spot gives the boss something to stand on.
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        var boss = RegionalBossRuntime.spawnForTest(level, pos, id, player);
        assertNotNull(boss);
        assertEquals(id, RegionalBossAttachments.get(boss).bossId());
        assertEquals(1, RegionalBossAttachments.get(boss).phase());
        assertTrue(Printed.text(boss.getCustomName()).contains("encounter.braritec_rpg.name." + id));
        // Dropping to 10% of max health should push the boss past at least one phase threshold;
        // the five ticks let the "regional_bosses" pass see it.
        boss.setHealth(boss.getMaxHealth() * 0.1F);
        TestServer.run("tick 5");
        int phase = RegionalBossAttachments.get(boss).phase();
        assertTrue(phase > 1);
        // Restoring full health and ticking again must leave the phase as it was, because phases
        // only move forward.
        boss.setHealth(boss.getMaxHealth());
        TestServer.run("tick 5");
        assertEquals(phase, RegionalBossAttachments.get(boss).phase());
        // Spawning an unknown id returns null.
        assertNull(RegionalBossRuntime.spawnForTest(level, pos, "no_such_boss", player));
        boss.discard();
        // The tick lets the discard take effect before the floor is removed.
        TestServer.run("tick 5");
        level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void bossLaneSparesTheBoss() {
        var level = TestServer.host().server().overworld();
        BlockPos pos = new BlockPos(1630, 71, 1590);
        // The stone lane runs from one block behind the boss to one past the target at +4.5, so
        // both stand on solid ground.
        for (int x = -1; x <= 5; x++) level.setBlock(pos.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        var boss = RegionalBossRuntime.spawnForTest(level, pos, "withered_pharaoh", TestServer.host().player());
        var target = EntityTypes.VILLAGER.create(level, EntitySpawnReason.MOB_SUMMONED);
        // With no AI the villager stays put in the lane as a fixed target.
        target.setNoAi(true);
        target.setPos(pos.getX() + 4.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(target);
        boss.setTarget(target);
        // 200 ticks give the boss time to use its strike; still being at max health afterwards
        // shows the strike never hurt the boss itself.
        TestServer.run("tick 200");
        assertEquals(boss.getMaxHealth(), boss.getHealth());
        boss.discard();
        target.discard();
        TestServer.run("tick 5");
        for (int x = -1; x <= 5; x++) level.setBlock(pos.offset(x, -1, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void emberLeavesNoAshFieldBehind() {
        var level = TestServer.host().server().overworld();
        var player = TestServer.host().player();
        BlockPos pos = new BlockPos(1670, 71, 1590);
        for (int x = -1; x <= 4; x++) level.setBlock(pos.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        var boss = RegionalBossRuntime.spawnForTest(level, pos, "ash_herald", player);
        // The ember fixture sits three blocks off the lane on the negative z side.
        level.setBlock(pos.offset(0, 0, -3), LivingArenaFixtures.block("ember").defaultBlockState(), Block.UPDATE_ALL);
        var ember = (LivingArenaFixtureEntity) level.getBlockEntity(pos.offset(0, 0, -3));
        ember.placedBy(player.getUUID());
        // The ember has to arm successfully against this boss, or the rest of the test checks
        // nothing.
        assertTrue(ember.arm(boss, player, 0, 200));
        var target = EntityTypes.VILLAGER.create(level, EntitySpawnReason.MOB_SUMMONED);
        target.setNoAi(true);
        target.setPos(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(target);
        boss.setTarget(target);
        // The ember cancels the strike and weakens the boss for 40 ticks; no ash field may pulse
        // on and cancel it again.
        for (int i = 0; i < 200 && !boss.hasEffect(MobEffects.WEAKNESS); i++) TestServer.run("tick 1");
        // Weakness appearing within the 200 ticks shows the ember really cancelled a strike.
        assertTrue(boss.hasEffect(MobEffects.WEAKNESS));
        ember.release(boss);
        // Releasing and re-arming puts the ember back in a state where it could cancel again.
        assertTrue(ember.arm(boss, player, 0, 200));
        // 45 ticks outlast the 40-tick weakness, so any weakness still present would have to come
        // from a fresh cancel triggered by a lingering ash field.
        TestServer.run("tick 45");
        assertFalse(boss.hasEffect(MobEffects.WEAKNESS));
        boss.discard();
        target.discard();
        TestServer.run("tick 5");
        level.setBlock(pos.offset(0, 0, -3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (int x = -1; x <= 4; x++) level.setBlock(pos.offset(x, -1, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
