/*
 * A chartered colony run from the server host as its founder runs it: a town bell and an own depot on grass,
 * the charter authorized from the bell's menu. With building chartered, the planning pass lists a path job
 * (the jobs tab) and, once the depot holds a shovel, a resident standing by carries it out: the grass between
 * the bell and the depot turns to a dirt path. A farmer resident with its bed and job site opens its resident
 * menu to an excavation book and trades from the colony's stock: the bread it sells leaves the depot, the
 * emerald paid goes in, and the player gets the result once.
 */
package dev.braritec.rpg.settlement.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ColonyResidentWorkJobTest {
    /** The bell 4 blocks east of the player, its depot 2 east, on grass; the charter authorized and committed. */
    private static String charter() {
        for (String line : new String[]{"fill minecraft:grass_block ~-4 ~-1 ~-4 ~4 ~-1 ~4", "place minecraft:bell ~4 ~ ~",
                "hold minecraft:paper {forest_civic:\"TOWN\"}", "use ~4 ~ ~", "hold braritec_rpg:community_depot", "use ~2 ~-1 ~", "tick 100",
                "hold minecraft:book", "use ~4 ~ ~", "click 45"}) TestServer.run(line);
        String authorized = TestServer.run("click 52");
        TestServer.run("tick 100");
        return authorized;
    }

    /** Puts the stack given into the depot's first slot through its menu. */
    private static void store(String stack) {
        for (String line : new String[]{"hold " + stack, "use ~2 ~ ~", "click 54", "click 0", "close"}) TestServer.run(line);
    }

    private static void inDaylight(int x, int z, Runnable body) {
        var level = TestServer.host().server().overworld();
        long time = level.getDayTime();
        level.setDayTime(time - time % 24000);
        try {
            IndustryAdmission.at(x, z, body);
        } finally {
            level.setDayTime(time);
            level.getEntitiesOfClass(Villager.class, new net.minecraft.world.phys.AABB(new BlockPos(x, 70, z)).inflate(8)).forEach(Villager::discard);
        }
    }

    @Test
    void planningPassListsAPathJobThatAResidentLaysDown() {
        inDaylight(9330, -5170, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos cell = new BlockPos(9333, 69, -5170);
            assertTrue(charter().contains("actionbar: colony.braritec_rpg.authorized"));
            TestServer.run("summon minecraft:villager ~3 ~ ~1");
            for (String line : new String[]{"use ~4 ~ ~", "click 5", "click 27", "click 52", "tick 60", "use ~4 ~ ~"}) TestServer.run(line);
            assertTrue(TestServer.run("click 3").contains("[9] 1 minecraft:crafting_table"));
            TestServer.run("close");
            store("minecraft:iron_shovel");
            for (int i = 0; i < 40 && !level.getBlockState(cell).is(Blocks.DIRT_PATH); i++) TestServer.run("tick 20");
            assertTrue(level.getBlockState(cell).is(Blocks.DIRT_PATH));
        });
    }

    @Test
    void aFarmerResidentOpensItsMenuAndTradesFromTheColonyStock() {
        inDaylight(9650, -5490, () -> {
            var player = TestServer.host().player();
            assertTrue(charter().contains("actionbar: colony.braritec_rpg.authorized"));
            for (String line : new String[]{"place minecraft:red_bed[part=head] ~5 ~ ~3", "place minecraft:composter ~4 ~ ~3",
                    "summon minecraft:villager ~3 ~ ~2 {VillagerData:{profession:\"minecraft:farmer\",level:2},Brain:{memories:{"
                            + "\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;9655,70,-5487]}},"
                            + "\"minecraft:job_site\":{value:{dimension:\"minecraft:overworld\",pos:[I;9654,70,-5487]}}}}}"}) TestServer.run(line);
            store("minecraft:bread 12");
            TestServer.run("tick 40");
            TestServer.run("hold minecraft:book");
            assertTrue(TestServer.run("interact ~3 ~ ~2").contains("menu: colony.braritec_rpg.resident_title"));
            TestServer.run("close");
            BlockPos bell = new BlockPos(9654, 70, -5490);
            int bread = ColonyRuntime.town(player.level(), bell).count(Items.BREAD);
            for (String line : new String[]{"hold minecraft:emerald 5", "interact ~3 ~ ~2", "click 30", "click 0", "click 2", "tick 20"}) TestServer.run(line);
            assertEquals(6, player.getInventory().countItem(Items.BREAD));
            assertEquals(4, player.getInventory().countItem(Items.EMERALD));
            assertEquals(bread - 6, ColonyRuntime.town(player.level(), bell).count(Items.BREAD));
            assertEquals(1, ColonyRuntime.town(player.level(), bell).count(Items.EMERALD));
            // The trade's journal is saved on its own; until then the player's packets wait, and then the trade screen reopens.
            for (long until = System.currentTimeMillis() + 10_000; EconomyJournal.locked(player) && System.currentTimeMillis() < until; ) TestServer.run("tick 1");
            TestServer.run("tick 1");
        });
    }
}
