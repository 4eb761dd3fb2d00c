/*
 * Checks a raid's waves as the server runs them (Raid.tick, spawnGroup, joinRaid), driven as the README's host input: on easy,
 * the raid an ominous bottle drunk in the player's claim brings spawns its waves about 32 blocks out once the one before is gone
 * (each cleared with /kill @e[type=...]); a vindicator of the second wave, in the raid with its axe, breaks into the box of planks
 * the player stands in (RaidWoodBreachGoal); the third and last wave has the evoker RaidDifficultyBalanceMixin adds; and a
 * pillager summoned able to join raids joins the raid it stands in.
 */
package dev.braritec.rpg.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RaidWavesJobTest {
    private static final BlockPos BEACON = new BlockPos(7200, 71, 7204);

    /**
     * Kills all but the player (a wave's bonus raiders too) until no raider of the raid is left, as an operator repeats it: a raider
     * whose enemy profile has DIMINISHING_LEGACY leaves two of its kind as it dies (EnemyAbilityService, on Fabric's AFTER_DEATH,
     * so during the kill, after the selector found its targets), and these, free to join raids, join the raid at their next
     * 20-tick check (Raider.aiStep), as in the game; the next round's kill takes them (their profile has no ability).
     */
    private static void clear(Raid raid) {
        for (int round = 0; round < 10 && !raid.getAllRaiders().isEmpty(); round++) {
            TestServer.run("/kill @e[type=!minecraft:player]");
            TestServer.run("tick 20");
        }
    }

    @Test
    void anEasyRaidsWavesComeInTurnAndItsVindicatorsBreachWood() {
        var player = TestServer.host().player();
        ServerLevel level = player.level();
        Difficulty difficulty = level.getDifficulty();
        Vec3 before = player.position();
        long time = level.getDayTime();
        Raid raid = null;
        try {
            // By day, on easy, the player claims a beacon (on its iron blocks, looked at) and drinks an ominous bottle there.
            TestServer.run("/time set day");
            TestServer.run("/difficulty easy");
            TestServer.run("fill minecraft:stone 7160 69 7160 7240 69 7240");
            TestServer.run("move 7200 70 7200");
            TestServer.run("look 0 0");
            TestServer.run("fill minecraft:iron_block ~-1 ~ ~3 ~1 ~ ~5");
            TestServer.run("place minecraft:beacon ~ ~1 ~4");
            TestServer.run("tick 1");
            TestServer.run("hold minecraft:emerald");
            assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
            TestServer.run("hold minecraft:ominous_bottle");
            TestServer.run("use");
            assertTrue(TestServer.run("tick 40").contains("raid.braritec_rpg.home_omen"));
            // Then stands in a box of planks, three high and open above, and takes Resistance V.
            TestServer.run("fill minecraft:oak_planks ~-4 ~ ~-1 ~4 ~2 ~1");
            TestServer.run("fill minecraft:air ~-3 ~ ~ ~3 ~2 ~");
            TestServer.run("/effect give @s minecraft:resistance 1000 4");

            // The raid starts 600 ticks later, at the beacon (its bar); its first wave 300 ticks after, about 32 blocks out (walking in
            // toward the beacon since).
            assertTrue(TestServer.run("tick 601").contains("packet: ClientboundBossEventPacket"));
            raid = level.getRaidAt(BEACON);
            assertEquals(BEACON, raid.getCenter());
            assertTrue(TestServer.run("tick 320").contains("packet: ClientboundAddEntityPacket"));
            for (Raider raider : raid.getAllRaiders()) assertTrue(raider.blockPosition().distSqr(BEACON) > 8 * 8, raider.toString());
            assertTrue(TestServer.run("/kill @e[type=minecraft:pillager]").contains("commands.kill.success.multiple["));
            clear(raid);

            // 300 ticks after, the second wave: a vindicator walks up and breaks a plank of the box, which is gone (the wave is
            // cleared before it can break the plank above and step in).
            StringBuilder ticks = new StringBuilder();
            for (int tick = 0; tick < 40 && ticks.indexOf(" stage 9") < 0; tick++) ticks.append(TestServer.run("tick 20"));
            String breach = ticks.append(TestServer.run("tick 10")).toString();
            Matcher crack = Pattern.compile("block crack: (-?\\d+), (-?\\d+), (-?\\d+) stage 9").matcher(breach);
            assertTrue(crack.find(), breach);
            assertTrue(level.getBlockState(new BlockPos(Integer.parseInt(crack.group(1)), Integer.parseInt(crack.group(2)), Integer.parseInt(crack.group(3)))).isAir());
            assertTrue(TestServer.run("/kill @e[type=minecraft:vindicator]").contains("commands.kill.success."));
            clear(raid);

            // The third, last wave of an easy raid has no evoker of its own: the mod's balance adds one.
            TestServer.run("tick 320");
            assertEquals(3, raid.getGroupsSpawned());
            assertTrue(TestServer.run("/kill @e[type=minecraft:evoker]").contains("commands.kill.success.single[entity.minecraft.evoker]"));

            // A pillager that may join raids joins the raid it stands in.
            Matcher summoned = Pattern.compile("\\(entity (\\d+)\\)").matcher(TestServer.run("summon minecraft:pillager 7200 70 7196 {CanJoinRaid:1b}"));
            assertTrue(summoned.find());
            TestServer.run("tick 21");
            assertEquals(raid, ((Pillager) level.getEntity(Integer.parseInt(summoned.group(1)))).getCurrentRaid());
        } finally {
            if (raid != null) raid.stop();
            level.getEntitiesOfClass(Entity.class, new AABB(7150, 60, 7150, 7250, 90, 7250), entity -> !(entity instanceof net.minecraft.server.level.ServerPlayer))
                    .forEach(Entity::discard);
            TestServer.run("move 7200 70 7200");
            TestServer.run("look 0 0");
            TestServer.run("/faro abandonar confirmar");
            TestServer.run("fill minecraft:air 7160 70 7160 7240 72 7240");
            TestServer.run("fill minecraft:air 7160 69 7160 7240 69 7240");
            player.getInventory().clearContent();
            player.removeAllEffects();
            player.teleportTo(before.x, before.y, before.z);
            level.getServer().getAllLevels().forEach(each -> each.setDifficulty(difficulty));
            TestServer.run("/time set " + time % 24000L);
            TestServer.run("tick 0");
        }
    }
}
