/*
 * Checks the periodic remains cleanup: expired remains vanish with their block and items, and live
 * remains whose block is gone drop their items into the world.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class DeathRemainsCleanupTest {
    /**
     * Every remains made here has fresh owner and remains ids, sits in the overworld and holds a
     * single stack; only the position, the creation time and the expiry vary.
     */
    private static DeathRemains remains(BlockPos pos, long created, long expires, ItemStack item) {
        return new DeathRemains(UUID.randomUUID(), UUID.randomUUID(), "h7", "minecraft:overworld", pos, created, expires, Optional.empty(), false, List.of(item));
    }

    @Test
    void expiredRemainsVanishAndUnmarkedOnesDropTheirItems() {
        var server = TestServer.host().server();
        var level = server.overworld();
        var state = DeathRemainsState.get(server);
        // The unmarked remains never gets a remains block, so it stands for live remains whose
        // block is gone.
        BlockPos expired = new BlockPos(1040, 70, 3050), unmarked = new BlockPos(1044, 70, 3050);
        long now = System.currentTimeMillis();
        var area = new AABB(1035, 60, 3045, 1050, 80, 3055);
        try {
            // The unmarked remains lie on the ground, where their dropped items rest.
            level.setBlock(unmarked.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(expired, DeathRemainsBlocks.REMAINS.defaultBlockState(), Block.UPDATE_ALL);
            // Created at 1 ms and expiring at 2 ms of epoch time, this remains is expired on any
            // run.
            state.create(remains(expired, 1, 2, new ItemStack(Items.GOLD_INGOT, 2)));
            // Expires one hour (3,600,000 ms) after now, so it is still live when the cleanup
            // runs.
            state.create(remains(unmarked, now, now + 3_600_000, new ItemStack(Items.LAPIS_LAZULI, 5)));
            // Forty ticks give the periodic cleanup time to run.
            TestServer.run("tick 40");
            assertNull(state.at("minecraft:overworld", expired));
            assertTrue(level.getBlockState(expired).isAir());
            assertNull(state.at("minecraft:overworld", unmarked));
            var drops = level.getEntities(EntityTypeTest.forClass(ItemEntity.class), area, e -> true);
            // All five lapis must have dropped as item entities in the area, while the gold of the
            // expired remains is not dropped at all.
            assertEquals(5, drops.stream().filter(e -> e.getItem().is(Items.LAPIS_LAZULI)).mapToInt(e -> e.getItem().getCount()).sum());
            assertEquals(0, drops.stream().filter(e -> e.getItem().is(Items.GOLD_INGOT)).count());
        } finally {
            // Clears the dropped items, both state entries and the placed blocks, even when an
            // assertion fails.
            level.getEntities(EntityTypeTest.forClass(ItemEntity.class), area, e -> true).forEach(Entity::discard);
            state.remove("minecraft:overworld", expired);
            state.remove("minecraft:overworld", unmarked);
            level.setBlock(expired, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(unmarked.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
