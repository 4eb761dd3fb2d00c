/*
 * Checks a train riding its rails into a copper rail stop (OldMinecartBehavior along the rails, then
 * RailwayController's copper rail controls through RailwayMotion's limit on a cart on rails): a
 * minecart and a furnace minecart put on rails, linked with an iron chain and fuelled with coal, ride
 * east and are held on the unpowered copper rail (a stop), though the furnace still burns.
 */
package dev.braritec.rpg.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CopperRailStopJobTest {
    @Test
    void aFuelledTrainRidesToTheCopperStopAndIsHeldThere() {
        IndustryAdmission.at(2600, 4300, () -> {
            var level = TestServer.host().server().overworld();
            try {
                TestServer.run("fill minecraft:stone 2596 69 4300 2620 69 4300");
                TestServer.run("fill minecraft:rail[shape=east_west] 2602 70 4300 2620 70 4300");
                TestServer.run("place braritec_rpg:copper_rail[shape=east_west] 2612 70 4300");
                TestServer.run("hold minecraft:minecart");
                TestServer.run("use 2602 70 4300");
                TestServer.run("hold minecraft:furnace_minecart");
                TestServer.run("use 2603 70 4300");
                TestServer.run("hold minecraft:iron_chain 2");
                TestServer.run("interact 2602 70 4300");
                assertTrue(TestServer.run("interact 2603 70 4300").contains("railway.braritec_rpg.linked[2]"));
                TestServer.run("hold minecraft:coal");
                TestServer.run("interact 2603 70 4300");
                MinecartFurnace engine = level.getEntitiesOfClass(MinecartFurnace.class, new AABB(new BlockPos(2603, 70, 4300))).getFirst();
                TestServer.run("tick 100");
                assertEquals(new BlockPos(2612, 70, 4300), engine.getCurrentBlockPosOrRailBelow());
                double held = engine.getX();
                TestServer.run("tick 40");
                assertEquals(held, engine.getX(), 1.0E-6);
                assertTrue(engine.getFuel() > 0);
            } finally {
                level.getEntitiesOfClass(net.minecraft.world.entity.vehicle.minecart.AbstractMinecart.class, new AABB(2590, 60, 4290, 2630, 80, 4310)).forEach(cart -> cart.discard());
                TestServer.run("fill minecraft:air 2596 69 4300 2620 70 4300");
            }
        });
    }
}
