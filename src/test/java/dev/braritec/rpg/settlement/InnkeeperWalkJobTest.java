/*
 * Checks a civic town's innkeeper walking to its tavern as the server runs it, set up as a player does it (the host's
 * verbs: deeds used on a bell, a bed in a walled room and a roofed barrel; two villagers whose home is a bed of that room):
 * the civic pass makes one of them the innkeeper, whose duty (CivicVillagerMixin on Villager.customServerAiStep) walks it
 * along its navigation's path to the tavern, which then serves the player.
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class InnkeeperWalkJobTest {
    @Test
    void theInnkeeperWalksToTheTavernWhichThenServes() {
        var player = TestServer.host().player();
        Vec3 start = player.position();
        AABB town = new AABB(7000, 64, 7000, 7001, 65, 7001).inflate(20);
        player.teleportTo(7000.5, 64, 7000.5);
        // By day, when the innkeeper keeps the tavern.
        long time = player.level().getDayTime();
        player.level().setDayTime(1000);
        try {
            for (String line : new String[] {"fill minecraft:stone 6988 63 6988 7014 63 7014",
                    "place minecraft:bell 7003 64 7000", "hold minecraft:paper 1 {forest_civic:\"TOWN\"}", "use 7003 64 7000",
                    "fill minecraft:stone 7006 64 6997 7012 66 7003", "fill minecraft:air 7007 64 6998 7011 65 7002",
                    "place minecraft:oak_door[half=lower] 7006 64 7000", "place minecraft:oak_door[half=upper] 7006 65 7000",
                    "place minecraft:red_bed[part=foot,facing=north] 7008 64 7001", "place minecraft:red_bed[part=head,facing=north] 7008 64 7000",
                    "place minecraft:red_bed[part=foot,facing=north] 7010 64 7001", "place minecraft:red_bed[part=head,facing=north] 7010 64 7000",
                    "move 7004 64 7000", "hold minecraft:paper 1 {forest_civic:\"HOUSE\"}", "use 7008 64 7000",
                    "move 7000 64 7004", "place minecraft:barrel 7000 64 7008", "place minecraft:stone 7000 67 7008",
                    "hold minecraft:paper 1 {forest_civic:\"TAVERN\"}", "use 7000 64 7008",
                    "summon minecraft:villager 6998 64 6992 {Brain:{memories:{\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;7008,64,7000]}}}}}",
                    "summon minecraft:villager 7002 64 6992 {Brain:{memories:{\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;7010,64,7000]}}}}}"})
                TestServer.run(line);
            assertTrue(TestServer.run("/poblado taberna").contains("civic.braritec_rpg.denied"));
            boolean served = false;
            for (int wait = 0; wait < 12 && !served; wait++) {
                TestServer.run("tick 50");
                served = TestServer.run("/poblado taberna").contains("civic.braritec_rpg.inn");
            }
            assertTrue(served);
            // Staffed once within 12 blocks of it, the innkeeper walks on to the tavern's door.
            TestServer.run("tick 100");
            assertTrue(player.level().getEntitiesOfClass(Villager.class, town).stream().anyMatch(villager -> villager.position().distanceTo(new Vec3(7000.5, 64, 7008.5)) < 4.0));
        } finally {
            player.level().getEntitiesOfClass(Villager.class, town).forEach(Villager::discard);
            TestServer.run("fill minecraft:air 6988 64 6988 7014 67 7014");
            TestServer.run("fill minecraft:air 6988 63 6988 7014 63 7014");
            player.getInventory().clearContent();
            player.teleportTo(start.x, start.y, start.z);
            player.level().setDayTime(time);
        }
    }
}
