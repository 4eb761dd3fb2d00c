/*
 * Checks a raid's waves as the server runs them (Raid.tick, spawnGroup, joinRaid): on easy, the
 * raid an ominous bottle drunk in the player's claim brings spawns its waves at the claim's edge
 * once the one before is gone (each killed here with lava at its feet), a vindicator of the second
 * wave, in the raid with its axe, breaks the wooden block between it and the player
 * (RaidWoodBreachGoal), the third and last wave has the evoker RaidDifficultyBalanceMixin adds, and
 * a pillager summoned able to join raids joins the raid it stands in.
 */
package dev.braritec.rpg.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import java.util.List;
import org.junit.jupiter.api.Test;

class RaidWavesJobTest {
    private static final BlockPos BEACON = new BlockPos(7200, 71, 7203);

    @Test
    void anEasyRaidsWavesComeInTurnAndItsVindicatorsBreachWood() {
        var player = TestServer.host().player();
        ServerLevel level = player.level();
        Difficulty difficulty = level.getDifficulty();
        Vec3 before = player.position();
        long time = level.getDayTime();
        Raid raid = null;
        try {
            // By day, on easy.
            TestServer.run("/time set day");
            TestServer.run("/difficulty easy");
            TestServer.run("fill minecraft:stone 7160 69 7160 7240 69 7240");
            TestServer.run("move 7200 70 7200");
            TestServer.run("look 0 0");
            // The player claims a beacon (on its iron blocks, looked at) and drinks an ominous bottle there.
            TestServer.run("fill minecraft:iron_block 7199 70 7202 7201 70 7204");
            TestServer.run("place minecraft:beacon 7200 71 7203");
            TestServer.run("tick 1");
            TestServer.run("hold minecraft:emerald");
            assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
            TestServer.run("hold minecraft:ominous_bottle");
            TestServer.run("use");
            assertTrue(TestServer.run("tick 40").contains("raid.braritec_rpg.home_omen"));
            TestServer.run("tick 601");
            raid = level.getRaidAt(BEACON);
            assertEquals(BEACON, raid.getCenter());

            // The first wave comes 300 ticks after the raid starts, about 32 blocks out.
            wave(raid, 1);
            killWave(raid);

            // A vindicator of the second wave, once it has spotted the player standing 2 blocks east of it, breaks the planks
            // the player then puts between them (put again where it has walked on, looking for the player).
            wave(raid, 2);
            Vindicator vindicator = (Vindicator) raid.getAllRaiders().stream().filter(Vindicator.class::isInstance).findFirst().orElseThrow();
            StringBuilder breach = new StringBuilder();
            BlockPos wall = null;
            for (int attempt = 0; attempt < 4 && (wall == null || level.getBlockState(wall).is(Blocks.OAK_PLANKS)); attempt++) {
                BlockPos at = vindicator.blockPosition();
                TestServer.run("move " + (at.getX() + 2) + " " + at.getY() + " " + at.getZ());
                for (int tick = 0; tick < 20 && vindicator.getTarget() != player; tick++) TestServer.run("tick 10");
                at = vindicator.blockPosition();
                wall = at.east();
                TestServer.run("move " + (at.getX() + 2) + " " + at.getY() + " " + at.getZ());
                TestServer.run("place minecraft:oak_planks " + wall.getX() + " " + wall.getY() + " " + wall.getZ());
                for (int tick = 0; tick < 12 && level.getBlockState(wall).is(Blocks.OAK_PLANKS); tick++) breach.append(TestServer.run("tick 10"));
            }
            assertTrue(level.getBlockState(wall).isAir(), breach.toString());
            assertTrue(breach.indexOf("block crack: " + wall.getX() + ", " + wall.getY() + ", " + wall.getZ() + " stage 9") >= 0, breach.toString());
            killWave(raid);

            // The third, last wave of an easy raid has no evoker of its own: the mod's balance adds one.
            wave(raid, 3);
            assertTrue(raid.getAllRaiders().stream().anyMatch(Evoker.class::isInstance), raid.getAllRaiders().toString());

            // A pillager that may join raids joins the raid it stands in.
            TestServer.run("summon minecraft:pillager 7200 70 7196 {CanJoinRaid:1b}");
            TestServer.run("tick 21");
            Raid joined = raid;
            assertTrue(level.getEntitiesOfClass(Pillager.class, new AABB(BEACON).inflate(8), pillager -> pillager.getCurrentRaid() == joined).size() == 1);
        } finally {
            if (raid != null) {
                raid.stop();
                for (Raider raider : raid.getAllRaiders()) raider.discard();
            }
            level.getEntitiesOfClass(Entity.class, new AABB(7150, 60, 7150, 7250, 90, 7250), entity -> !(entity instanceof net.minecraft.server.level.ServerPlayer))
                    .forEach(Entity::discard);
            TestServer.run("move 7200 70 7200");
            TestServer.run("look 0 0");
            TestServer.run("/faro abandonar confirmar");
            TestServer.run("fill minecraft:air 7160 70 7160 7240 72 7240");
            TestServer.run("fill minecraft:air 7160 69 7160 7240 69 7240");
            player.getInventory().clearContent();
            player.teleportTo(before.x, before.y, before.z);
            level.getServer().getAllLevels().forEach(each -> each.setDifficulty(difficulty));
            TestServer.run("/time set " + time % 24000L);
            TestServer.run("tick 0");
        }
    }

    /**
     * Ticks, the player aside, until the raid has spawned that many waves, whose raiders stand about 32 blocks out: the next
     * wave comes 300 ticks after no raider is left in the raid, so any still in it (one that joined it since) is burnt.
     */
    private static void wave(Raid raid, int waves) {
        TestServer.run("move 7165 70 7165");
        for (int tick = 0; tick < 60 && raid.getGroupsSpawned() < waves; tick++) {
            burn(raid);
            TestServer.run("tick 10");
        }
        assertEquals(waves, raid.getGroupsSpawned(), "active " + raid.isActive() + ", raiders " + raid.getAllRaiders());
        for (Raider raider : raid.getAllRaiders()) {
            double distance = Math.sqrt(raider.blockPosition().distSqr(BEACON));
            assertTrue(distance > 24 && distance < 42, raider + " at " + distance);
        }
    }

    /** Lava poured at the feet of each raider of the raid not beside the player. */
    private static void burn(Raid raid) {
        for (Raider raider : List.copyOf(raid.getAllRaiders())) {
            BlockPos feet = raider.blockPosition();
            if (feet.distSqr(TestServer.host().player().blockPosition()) > 36)
                TestServer.run("place minecraft:lava " + feet.getX() + " " + feet.getY() + " " + feet.getZ());
        }
    }

    /** The player steps aside and lava kills the wave; then the lava and its fire are taken away. */
    private static void killWave(Raid raid) {
        TestServer.run("move 7165 70 7165");
        for (int tick = 0; tick < 30 && !raid.getAllRaiders().isEmpty(); tick++) {
            burn(raid);
            TestServer.run("tick 10");
        }
        assertTrue(raid.getAllRaiders().isEmpty(), raid.getAllRaiders().toString());
        ServerLevel level = TestServer.host().player().level();
        for (BlockPos pos : BlockPos.betweenClosed(7160, 70, 7160, 7240, 71, 7240))
            if (level.getBlockState(pos).is(Blocks.LAVA) || level.getBlockState(pos).is(Blocks.FIRE))
                TestServer.run("place minecraft:air " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }
}
