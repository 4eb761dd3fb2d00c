/*
 * Checks that a backpack burned in fire spills what it holds, as the host's verbs set it up: a backpack with
 * contents lies in a fire beside the player (summoned with a pickup delay, so the player doesn't take it first);
 * the fire burns the item entity away (ItemEntity's health, then BackpackItem.onDestroyed), and its contents fall
 * out where the player picks them up.
 */
package dev.braritec.rpg.backpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class BackpackBurnJobTest {
    @Test
    void aBackpackBurnedInFireSpillsItsContents() {
        IndustryAdmission.at(1030, 3030, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            int flint = player.getInventory().countItem(Items.FLINT), clay = player.getInventory().countItem(Items.CLAY_BALL);
            try {
                TestServer.run("place minecraft:fire 1031 70 3030");
                TestServer.run("summon minecraft:item 1031 70 3030 {Item:{id:\"braritec_rpg:backpack\",count:1,components:{container:["
                        + "{slot:0,item:{id:\"minecraft:flint\",count:7}},{slot:1,item:{id:\"minecraft:clay_ball\",count:2}}]}},PickupDelay:100}");
                TestServer.run("tick 10");
                assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(1031, 70, 3030)).inflate(2),
                        item -> item.getItem().is(BackpackItems.BACKPACK)).isEmpty());
                assertEquals(flint + 7, player.getInventory().countItem(Items.FLINT));
                assertEquals(clay + 2, player.getInventory().countItem(Items.CLAY_BALL));
            } finally {
                level.setBlock(new BlockPos(1031, 70, 3030), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
