/*
 * Checks that a copper golem carrying an item picked up inside an active beacon territory may put it
 * down inside that territory but not in a chest outside it.
 */
package dev.braritec.rpg.copper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.territory.BeaconClaimState;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CopperGolemTerritoryDepositTest {
    @Test
    void depositLeavingTheSourceTerritoryIsRefused() {
        var level = TestServer.host().server().overworld();
        var claims = BeaconClaimState.get(TestServer.host().server());
        // The beacon sits far from the other tests' coordinates, and its base layer is at y 69.
        BlockPos beacon = new BlockPos(1180, 70, 3180);
        UUID owner = UUID.randomUUID();
        try {
            // This places a 3 by 3 iron block layer directly under the beacon, the single-tier
            // base vanilla needs for a beacon to be active.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                level.setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            // One server tick runs between building the beacon and creating the claim.
            TestServer.run("tick 1");
            // The claim names the dimension by its id string. It is stamped with the current time
            // in milliseconds and given 3_600_000 ms, which is one hour.
            assertTrue(claims.create("minecraft:overworld", beacon, owner, System.currentTimeMillis(), 3_600_000L).succeeded());
            var golem = EntityTypes.COPPER_GOLEM.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
            // The pickup is three blocks east of the beacon, and a single apple is used because
            // only a one-item stack opens a receipt.
            CopperGolemMemoryService.recordPickup(golem, beacon.offset(3, 0, 0), new ItemStack(Items.APPLE));
            // A target three blocks west and two south of the beacon is accepted. One 170 blocks
            // out on both axes is refused.
            assertTrue(CopperGolemMemoryService.allowsDeposit(golem, beacon.offset(-3, 0, 2)));
            assertFalse(CopperGolemMemoryService.allowsDeposit(golem, beacon.offset(-170, 0, -170)));
        } finally {
            // The claim is abandoned in finally so later tests using the shared claim state do not
            // find it.
            claims.abandon(owner, "minecraft:overworld", beacon);
            level.setBlock(beacon, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                level.setBlock(beacon.offset(dx, -1, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
