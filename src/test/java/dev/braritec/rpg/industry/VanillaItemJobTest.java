/*
 * Checks the vanilla items the archaeology, atlas, highland, travel and alchemy jobs rest on, through
 * the host's verbs: a brush held on suspicious sand brushes it to sand, an empty map used becomes a
 * filled map with its data, a goat horn sounds (used and cooling down), a compass used on a lodestone
 * binds to it, and an item summoned with its potion_contents component keeps its potion.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class VanillaItemJobTest {
    @Test
    void aBrushUncoversSuspiciousSand() {
        IndustryAdmission.at(2860, 4780, () -> {
            var level = TestServer.host().server().overworld();
            TestServer.run("place minecraft:suspicious_sand ~ ~1 ~2");
            TestServer.run("hold minecraft:brush");
            TestServer.run("use ~ ~1 ~2");
            TestServer.run("tick 120");
            assertTrue(level.getBlockState(new BlockPos(2860, 71, 4782)).is(Blocks.SAND));
        });
    }

    @Test
    void anEmptyMapBecomesAFilledMap() {
        IndustryAdmission.at(2880, 4780, () -> {
            var player = TestServer.host().player();
            TestServer.run("hold minecraft:map");
            TestServer.run("use");
            assertTrue(player.getMainHandItem().is(Items.FILLED_MAP));
            assertNotNull(MapItem.getSavedData(player.getMainHandItem(), player.level()));
        });
    }

    @Test
    void aGoatHornSounds() {
        IndustryAdmission.at(2900, 4780, () -> {
            var player = TestServer.host().player();
            TestServer.run("hold minecraft:goat_horn");
            TestServer.run("use");
            try {
                assertTrue(player.isUsingItem() && player.getUseItem().is(Items.GOAT_HORN));
                assertTrue(player.getCooldowns().isOnCooldown(player.getMainHandItem()));
            } finally {
                player.stopUsingItem();
                player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(Items.GOAT_HORN.getDefaultInstance()));
            }
        });
    }

    @Test
    void aCompassBindsToALodestone() {
        IndustryAdmission.at(2920, 4780, () -> {
            var player = TestServer.host().player();
            TestServer.run("place minecraft:lodestone ~1 ~ ~");
            TestServer.run("hold minecraft:compass");
            TestServer.run("use ~1 ~ ~");
            var tracker = player.getMainHandItem().get(DataComponents.LODESTONE_TRACKER);
            assertEquals(new BlockPos(2921, 70, 4780), tracker.target().orElseThrow().pos());
        });
    }

    @Test
    void aSummonedPotionKeepsItsContents() {
        IndustryAdmission.at(2940, 4780, () -> {
            var player = TestServer.host().player();
            TestServer.run("summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:potion\",count:1,components:{potion_contents:\"minecraft:regeneration\"}}}");
            TestServer.run("tick 2");
            var potion = player.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(Items.POTION)).findFirst().orElseThrow();
            assertTrue(potion.get(DataComponents.POTION_CONTENTS).is(Potions.REGENERATION));
        });
    }
}
