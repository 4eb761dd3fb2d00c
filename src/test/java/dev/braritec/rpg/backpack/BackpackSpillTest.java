/*
 * Checks that destroying a dropped backpack spills its stored contents into the world.
 */
package dev.braritec.rpg.backpack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * The test builds a backpack holding 7 flint and 2 clay balls and wraps it in an ItemEntity at x
 * 1010.5, z 3010.5 in the overworld. It then calls onDestroyed directly and searches an 11-block
 * box around that point for what spilled.
 */
class BackpackSpillTest {
    @Test
    void destroyedBackpackDropsItsContents() {
        var level = TestServer.host().server().overworld();
        ItemStack backpack = new ItemStack(BackpackItems.BACKPACK);
        backpack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.FLINT, 7), new ItemStack(Items.CLAY_BALL, 2))));
        ItemEntity dropped = new ItemEntity(level, 1010.5, 70, 3010.5, backpack);
        BackpackItems.BACKPACK.onDestroyed(dropped);
        var area = new AABB(1005, 60, 3005, 1016, 80, 3016);
        // The backpack's own entity is left out so only spilled items are counted.
        var drops = level.getEntities(EntityTypeTest.forClass(ItemEntity.class), area, e -> e != dropped);
        try {
            // Counts are summed over entities, so the 7 flint still match if the spill splits them
            // into several entities.
            assertEquals(7, drops.stream().filter(e -> e.getItem().is(Items.FLINT)).mapToInt(e -> e.getItem().getCount()).sum());
            assertEquals(2, drops.stream().filter(e -> e.getItem().is(Items.CLAY_BALL)).mapToInt(e -> e.getItem().getCount()).sum());
        } finally {
            // Discarding in finally keeps spilled items from lingering in the shared world if an
            // assertion fails.
            drops.forEach(Entity::discard);
        }
    }
}
