/*
 * Checks that copper golem transport treats shulker boxes in a container as nested storage, with the
 * vanilla shulker box item: a box summoned with its contents, picked up and put in a copper chest through the
 * chest's menu, then a golem summoned through the host carries an item out of it (TransportItemsBetweenContainers,
 * where ShulkerTransport joins; the golem remembers the chests it opened), and ShulkerTransport.insert/accepts
 * fill an empty box and refuse boxes.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.copper.CopperChestEntry;
import dev.braritec.rpg.copper.CopperGolemMemoryAttachments;
import java.util.List;

import net.minecraft.core.BlockPos;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ShulkerTransportTest {
    private static ItemStack box(ItemStack... items) {
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(items)));
        return box;
    }

    private static ItemStack inside(ItemStack box) {
        return box.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyOne();
    }

    /* A box holding 4 iron ingots, picked up and put in a copper chest through its menu: a copper golem's transport (its brain's step) takes one out of the box and puts it in a chest. */
    @Test
    void golemTakesFromInsideBox() {
        IndustryAdmission.at(1940, 3900, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos source = new BlockPos(1942, 70, 3900);
            BlockPos destination = source.east(3);
            TestServer.host().player().getInventory().clearContent();
            TestServer.run("place minecraft:copper_chest 1942 70 3900");
            TestServer.run("place minecraft:chest 1945 70 3900");
            Container copperChest = (Container) level.getBlockEntity(source);
            Container chest = (Container) level.getBlockEntity(destination);
            try {
                TestServer.run("summon minecraft:item 1940 70 3900 {Item:{id:\"minecraft:shulker_box\",count:1,components:{container:[{slot:0,item:{id:\"minecraft:iron_ingot\",count:4}}]}}}");
                TestServer.run("tick 1");
                TestServer.run("use 1942 70 3900");
                TestServer.run("click 54");
                assertTrue(TestServer.run("click 0").contains("[0] 1 minecraft:shulker_box"));
                TestServer.run("close");
                TestServer.run("summon minecraft:copper_golem 1943 70 3901");
                TestServer.run("tick 2");
                assertEquals(3, inside(copperChest.getItem(0)).getCount());
                assertTrue(chest.getItem(0).is(Items.IRON_INGOT));
                assertEquals(1, chest.getItem(0).getCount());
                // The golem opened both chests, and remembers them.
                CopperGolem golem = level.getEntitiesOfClass(CopperGolem.class, new AABB(source).inflate(4), any -> true).getFirst();
                assertEquals(List.of(source, destination), golem.getAttached(CopperGolemMemoryAttachments.CHESTS).entries().stream().map(CopperChestEntry::pos).toList());
            } finally {
                level.getEntitiesOfClass(CopperGolem.class, new AABB(source).inflate(4), golem -> true).forEach(Entity::discard);
                copperChest.clearContent();
                chest.clearContent();
                level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(destination, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }

    /* Carried items go into an empty box before an empty loose slot; a simulation writes nothing; boxes are refused. */
    @Test
    void insertsIntoEmptyBox() {
        SimpleContainer chest = new SimpleContainer(ItemStack.EMPTY, box());
        ItemStack cobble = new ItemStack(Items.COBBLESTONE, 20);
        assertTrue(ShulkerTransport.insert(chest, cobble, true).isEmpty());
        assertTrue(chest.getItem(0).isEmpty());
        assertTrue(ShulkerTransport.insert(chest, cobble, false).isEmpty());
        assertEquals(20, inside(chest.getItem(1)).getCount());
        assertTrue(chest.getItem(0).isEmpty());
        assertFalse(ShulkerTransport.accepts(chest, box()));
    }
}
