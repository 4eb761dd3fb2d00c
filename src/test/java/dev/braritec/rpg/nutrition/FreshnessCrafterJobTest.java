/*
 * Checks the freshness of a crafter's food (FreshnessCrafterMixin on CrafterBlock.dispenseItem): a crafter the player
 * places by its fuelled generator and battery, filled by hand through its menu (its first slot toggled off, so the
 * fisherman's chowder is laid a row down), crafts the chowder on its lever's pulse once the network has paid for it and
 * ejects it marked fresh.
 */
package dev.braritec.rpg.nutrition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class FreshnessCrafterJobTest {
    @Test
    void aCrafterFilledByHandCraftsTheChowderMarkedFresh() {
        IndustryAdmission.at(7690, 7550, () -> {
            var level = TestServer.host().server().overworld();
            try {
                // Facing south, the player places the crafter with its front to the north.
                for (String line : new String[] {"look 0 0", "hold braritec_rpg:electric_thermal_generator", "use 7692 69 7550", "hold braritec_rpg:electric_battery_basic",
                        "use 7693 69 7550", "hold minecraft:coal 8", "use 7692 70 7550", "click 54", "click 0", "close", "tick 40", "hold minecraft:crafter",
                        "use 7694 69 7550", "hold minecraft:lever", "use 7694 69 7551", "hold minecraft:bowl"}) TestServer.run(line);
                assertTrue(TestServer.run("use 7694 70 7550").contains("menu: container.crafter"));
                assertTrue(TestServer.run("click 0").contains("slots off [0]"));
                TestServer.run("click 36");
                assertTrue(TestServer.run("click 0").contains("carrying 1 minecraft:bowl"));
                TestServer.run("click 3");
                for (String[] laid : new String[][] {{"minecraft:cooked_cod", "4"}, {"minecraft:baked_potato", "5"}, {"minecraft:dried_kelp", "6"}})
                    for (String line : new String[] {"hold " + laid[0], "click 36", "click " + laid[1]}) TestServer.run(line);
                for (String line : new String[] {"close", "hold minecraft:air", "use 7694 70 7551", "tick 60"}) TestServer.run(line);
                var ejected = level.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(7694, 70, 7549)).inflate(1));
                assertEquals(1, ejected.size());
                assertEquals("braritec_rpg:fishermans_chowder", BuiltInRegistries.ITEM.getKey(ejected.getFirst().getItem().getItem()).toString());
                assertTrue(Freshness.marked(ejected.getFirst().getItem()));
                ejected.forEach(ItemEntity::discard);
            } finally {
                for (int x = 7692; x <= 7694; x++) for (int z = 7550; z <= 7551; z++) level.setBlock(new BlockPos(x, 70, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
