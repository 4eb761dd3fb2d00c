/*
 * Checks the electric gates on vanilla redstone consumers, through the server host's verbs: a fence
 * gate the player places beside a redstone block is placed closed (ElectricPlacementStateMixin) and
 * opens once the player's fuelled generator and battery have paid its reserve (ElectricAccessMixin);
 * TNT beside the battery is not primed by a lever's first pull, which only asks the network for its
 * reserve, and a later pull, once paid, primes it (ElectricTntSignalMixin).
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ElectricGateTntJobTest {
    /** The player's thermal generator (fuelled through its menu) and battery east of the player's block. */
    private static void network(int x, int z) {
        for (String line : new String[] {"hold braritec_rpg:electric_thermal_generator", "use " + (x + 2) + " 69 " + z,
                "hold braritec_rpg:electric_battery_basic", "use " + (x + 3) + " 69 " + z, "hold minecraft:coal 8",
                "use " + (x + 2) + " 70 " + z, "click 54", "click 0", "close", "tick 40"}) TestServer.run(line);
    }

    private static void clear(int x, int z) {
        var level = TestServer.host().server().overworld();
        for (int dx = 2; dx <= 4; dx++) for (int dz = 0; dz <= 1; dz++) level.setBlock(new BlockPos(x + dx, 70, z + dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void aSuppliedFenceGateBesideARedstoneBlockOpens() {
        IndustryAdmission.at(7550, 7530, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos gate = new BlockPos(7554, 70, 7530);
            try {
                network(7550, 7530);
                for (String line : new String[] {"hold minecraft:redstone_block", "use 7554 69 7531", "hold minecraft:oak_fence_gate", "use 7554 69 7530"})
                    TestServer.run(line);
                assertFalse(level.getBlockState(gate).getValue(FenceGateBlock.OPEN));
                TestServer.run("tick 20");
                assertTrue(level.getBlockState(gate).getValue(FenceGateBlock.OPEN));
            } finally {
                clear(7550, 7530);
            }
        });
    }

    @Test
    void aLeverPrimesSuppliedTntOncePaid() {
        IndustryAdmission.at(7570, 7530, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos tnt = new BlockPos(7574, 70, 7530);
            try {
                network(7570, 7530);
                for (String line : new String[] {"hold minecraft:tnt", "use 7574 69 7530", "hold minecraft:lever", "use 7574 69 7531", "hold minecraft:air",
                        "use 7574 70 7531"}) TestServer.run(line);
                assertTrue(level.getBlockState(tnt).is(Blocks.TNT));
                for (String line : new String[] {"use 7574 70 7531", "tick 40", "use 7574 70 7531"}) TestServer.run(line);
                assertTrue(level.getBlockState(tnt).isAir());
                var primed = level.getEntitiesOfClass(PrimedTnt.class, new AABB(tnt));
                assertEquals(1, primed.size());
                primed.forEach(PrimedTnt::discard);
            } finally {
                clear(7570, 7530);
            }
        });
    }
}
