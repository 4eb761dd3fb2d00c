/*
 * Checks the vanilla plant and utility blocks the agriculture, profession and rest jobs rest on, through
 * the host's verbs: wheat on moist farmland grows in the level's random ticks (through the climate's
 * crop ticks), a ripe sweet berry bush used empty-handed gives berries, a composter takes seeds, a bed
 * used at night becomes the respawn point and the night is skipped, and a dragon egg used teleports.
 */
package dev.braritec.rpg.agriculture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import org.junit.jupiter.api.Test;

class VanillaPlantJobTest {
    @Test
    void wheatGrowsOnMoistFarmland() {
        // The verbs' relative coordinates resolve around (2660, 70, 4780), as the box checked
        // below shows. Each test uses its own x, so the blocks one test places don't reach
        // another's.
        IndustryAdmission.at(2660, 4780, () -> {
            var level = TestServer.host().server().overworld();
            // Fully moist farmland goes one block under the feet in a 7 by 7 square, and the wheat
            // goes at foot level on top of it.
            TestServer.run("fill minecraft:farmland[moisture=7] ~-3 ~-1 ~-3 ~3 ~-1 ~3");
            TestServer.run("fill minecraft:wheat ~-3 ~ ~-3 ~3 ~ ~3");
            // Random ticks give no fixed count, so after 2400 ticks the test only asks that at
            // least one of the 49 crops has an age above 0.
            TestServer.run("tick 2400");
            int grown = 0;
            // This box is the filled square, x 2657 to 2663 and z 4777 to 4783 at y 70.
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2657, 70, 4777), new BlockPos(2663, 70, 4783)))
                if (level.getBlockState(pos).is(Blocks.WHEAT) && level.getBlockState(pos).getValue(CropBlock.AGE) > 0) grown++;
            assertTrue(grown > 0);
        });
    }

    @Test
    void aRipeBerryBushGivesBerries() {
        IndustryAdmission.at(2680, 4780, () -> {
            var player = TestServer.host().player();
            // The harvest's Agriculture experience (ProfessionBerryMixin), whatever earlier tests left selected.
            int before = ProfessionWork.data(player).experience(Profession.AGRICULTURE);
            // A ripe bush at age 3 goes one block east, and the empty hand makes the use a harvest
            // rather than an item use.
            TestServer.run("place minecraft:sweet_berry_bush[age=3] ~1 ~ ~");
            TestServer.run("hold minecraft:air");
            TestServer.run("use ~1 ~ ~");
            // The harvest drops the bush back to age 1.
            assertEquals(1, player.level().getBlockState(player.blockPosition().east()).getValue(SweetBerryBushBlock.AGE));
            TestServer.run("tick 1");
            // The berries are counted only after a further tick, when they have reached the
            // inventory.
            assertTrue(player.getInventory().countItem(Items.SWEET_BERRIES) >= 2);
            assertTrue(ProfessionWork.data(player).experience(Profession.AGRICULTURE) > before);
        });
    }

    @Test
    void aComposterTakesSeeds() {
        IndustryAdmission.at(2700, 4780, () -> {
            var player = TestServer.host().player();
            TestServer.run("place minecraft:composter ~1 ~ ~");
            // Ten seeds in hand: one use takes exactly one (10 to 9) and the composter's level
            // goes from 0 to 1.
            TestServer.run("hold minecraft:wheat_seeds 10");
            TestServer.run("use ~1 ~ ~");
            assertEquals(9, player.getMainHandItem().getCount());
            assertEquals(1, player.level().getBlockState(player.blockPosition().east()).getValue(ComposterBlock.LEVEL));
        });
    }

    @Test
    void aBedAtNightSetsTheRespawnPointAndSkipsTheNight() {
        IndustryAdmission.at(2720, 4780, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            // The respawn point and day time are saved so finally can put them back for later
            // tests.
            var respawn = player.getRespawnConfig();
            long time = level.getDayTime();
            try {
                // The bed's head is two blocks north of the player, so the expected respawn
                // position is (2720, 70, 4778).
                TestServer.run("place minecraft:red_bed[part=head,facing=south] ~ ~ ~-2");
                TestServer.run("/time set night");
                TestServer.run("hold minecraft:air");
                TestServer.run("use ~ ~ ~-2");
                assertTrue(player.isSleeping());
                assertEquals(new BlockPos(2720, 70, 4778), player.getRespawnConfig().respawnData().pos());
                // One tick after lying down the night is over: the player is awake and it is light
                // outside.
                TestServer.run("tick 1");
                assertFalse(player.isSleeping());
                assertTrue(level.isBrightOutside());
            } finally {
                player.setRespawnPosition(respawn, false);
                level.setDayTime(time);
            }
        });
    }

    @Test
    void aDragonEggTeleports() {
        IndustryAdmission.at(2740, 4780, () -> {
            var level = TestServer.host().server().overworld();
            // The egg goes two blocks south, at (2740, 70, 4782). After the use that spot must be
            // air, and the egg must turn up in a box reaching 15 blocks each way across and 7 up
            // and down from that spot.
            TestServer.run("place minecraft:dragon_egg ~ ~ ~2");
            TestServer.run("use ~ ~ ~2");
            assertTrue(level.getBlockState(new BlockPos(2740, 70, 4782)).isAir());
            boolean moved = false;
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2725, 63, 4767), new BlockPos(2755, 77, 4797)))
                moved |= level.getBlockState(pos).is(Blocks.DRAGON_EGG);
            assertTrue(moved);
        });
    }
}
