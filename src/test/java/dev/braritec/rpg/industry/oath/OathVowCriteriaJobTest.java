/*
 * Checks that the oath altar's vow criteria come from the game's statistics (OathService.criteria):
 * a player crafts a map at a crafting table, plants eight wheat seeds and walks a kilometre, and the
 * altar's menu then counts the map, the seeds and the distance, and learns the path vow for two paper.
 */
package dev.braritec.rpg.industry.oath;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Items;
import java.util.List;
import org.junit.jupiter.api.Test;

class OathVowCriteriaJobTest {
    @Test
    void aVowIsLearnedAfterItsCriteria() {
        IndustryAdmission.at(3460, 5300, () -> {
            var player = TestServer.host().player();
            // These are the three statistics the path vow counts: maps crafted, wheat seeds used,
            // and centimetres walked.
            List<Stat<?>> read = List.of(Stats.ITEM_CRAFTED.get(Items.MAP), Stats.ITEM_USED.get(Items.WHEAT_SEEDS), Stats.CUSTOM.get(Stats.WALK_ONE_CM));
            // The values are saved before anything happens and written back in the finally block,
            // so the statistics are restored, not zeroed.
            int[] before = read.stream().mapToInt(stat -> player.getStats().getValue(stat)).toArray();
            try {
                TestServer.run("place minecraft:crafting_table ~2 ~ ~");
                TestServer.run("hold minecraft:paper 8");
                TestServer.run("use ~2 ~ ~");
                TestServer.run("click 37");
                // Right-clicking puts one paper into each crafting grid slot except 5, the centre,
                // which gets the compass below. Eight paper around a compass is the map recipe.
                for (int slot : new int[] {1, 2, 3, 4, 6, 7, 8, 9}) TestServer.run("click " + slot + " 1");
                TestServer.run("hold minecraft:compass");
                TestServer.run("click 37");
                TestServer.run("click 5");
                // Slot 0 is the crafting table's result slot, so taking from it counts as crafting
                // one map.
                assertTrue(TestServer.run("click 0").contains("carrying 1 minecraft:map"));
                TestServer.run("close");
                // The farmland covers x from -2 to 1 and z from 1 to 2, which is 4 by 2, or 8
                // blocks, one block for each seed.
                TestServer.run("fill minecraft:farmland ~-2 ~-1 ~1 ~1 ~-1 ~2");
                TestServer.run("hold minecraft:wheat_seeds 8");
                // The loop visits the same 8 blocks in turn, so all eight seeds are planted and
                // counted as used.
                for (int dz = 1; dz <= 2; dz++) for (int dx = -2; dx <= 1; dx++) TestServer.run("use ~" + dx + " ~-1 ~" + dz);
                // The walk goes out and back, so the altar built below sits beside the starting
                // point.
                TestServer.run("move ~1000 ~ ~");
                TestServer.run("move ~-1000 ~ ~");
                // This is the same layout as in OathAltarTest, three blocks north: bricks, with
                // the bell above them, the lectern east of the bell, and the amethyst west of the
                // bricks.
                TestServer.run("place minecraft:chiseled_stone_bricks ~ ~ ~-3");
                TestServer.run("place minecraft:bell ~ ~1 ~-3");
                TestServer.run("place minecraft:lectern ~1 ~1 ~-3");
                TestServer.run("place minecraft:amethyst_block ~-1 ~ ~-3");
                TestServer.run("hold minecraft:writable_book");
                // Using the writable book on the lectern puts it on the lectern, which the altar
                // requires.
                TestServer.run("use ~1 ~1 ~-3");
                TestServer.run("hold minecraft:book");
                // The two paper are the learning cost, seen as paper[2] in OathMenuTest. They are
                // dropped at the player's feet rather than added to the inventory.
                TestServer.run("summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:paper\",count:2}}");
                TestServer.run("tick 41");
                TestServer.run("use ~ ~1 ~-3");
                // Slot 19 is the path vow's button, and its output both shows the counted
                // statistics and reports the vow learned.
                String out = TestServer.run("click 19");
                assertTrue(out.contains("maps:1") && out.contains("seeds:8") && out.contains("walk:1000"), out);
                assertTrue(out.contains("actionbar: oath.braritec_rpg.learned[oath.braritec_rpg.vow.path]"), out);
            } finally {
                for (int i = 0; i < read.size(); i++) player.getStats().setValue(read.get(i), before[i]);
                // Removing the stored covenant progress undoes the learned path vow on the shared
                // player.
                ProfessionWork.activity(player).remove(OathProgress.KEY);
            }
        });
    }
}
