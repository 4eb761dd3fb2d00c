/*
 * Checks a copper rail's speed mode on a riding train (RailwayController's copper rail controls,
 * RailwayMotion's limit through TrainMinecartMotionMixin and TrainFurnaceMotionMixin): copper rails the
 * player laid on its own redstone blocks, beside its battery and fuelled thermal generator, are powered
 * and supplied; set to mode 1 by a sneaking empty hand, they boost a fuelled train past the furnace
 * cart's own 4 blocks a second and hold it to the mode's 0.4 blocks a tick.
 */
package dev.braritec.rpg.railway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CopperRailBoostJobTest {
    @Test
    void aPoweredCopperRailInModeOneBoostsATrainToItsLimit() {
        IndustryAdmission.at(2700, 4300, () -> {
            var level = TestServer.host().server().overworld();
            var player = TestServer.host().player();
            long time = level.getDayTime();
            float pitch = player.getXRot(), yaw = player.getYRot();
            try {
                TestServer.run("fill minecraft:stone 2690 68 4298 2740 69 4303");
                TestServer.run("fill minecraft:air 2690 70 4298 2740 73 4303");
                TestServer.run("fill minecraft:rail[shape=east_west] 2690 70 4300 2740 70 4300");
                TestServer.run("fill minecraft:air 2710 69 4300 2717 70 4300");
                TestServer.run("fill minecraft:air 2709 69 4300 2709 69 4301");
                TestServer.run("move 2710 70 4303");
                TestServer.run("look 0 -90");
                TestServer.run("hold minecraft:redstone_block 8");
                for (int x = 2710; x <= 2717; x++) TestServer.run("use " + x + " 68 4300");
                TestServer.run("hold braritec_rpg:electric_battery_basic");
                TestServer.run("use 2709 68 4300");
                TestServer.run("hold braritec_rpg:electric_thermal_generator");
                TestServer.run("use 2709 68 4301");
                TestServer.run("hold braritec_rpg:copper_rail 8");
                for (int x = 2710; x <= 2717; x++) TestServer.run("use " + x + " 69 4300");
                TestServer.run("hold minecraft:coal 8");
                TestServer.run("use 2709 69 4301");
                TestServer.run("click 54");
                TestServer.run("click 0");
                TestServer.run("close");
                TestServer.run("hold minecraft:air");
                TestServer.run("sneak on");
                for (int x = 2710; x <= 2717; x++) TestServer.run("use " + x + " 70 4300");
                TestServer.run("sneak off");
                TestServer.run("tick 40");
                TestServer.run("move 2700 70 4302");
                TestServer.run("hold minecraft:minecart");
                TestServer.run("use 2702 70 4300");
                TestServer.run("hold minecraft:furnace_minecart");
                TestServer.run("use 2703 70 4300");
                TestServer.run("hold minecraft:iron_chain 2");
                TestServer.run("interact 2702 70 4300");
                assertTrue(TestServer.run("interact 2703 70 4300").contains("railway.braritec_rpg.linked[2]"));
                TestServer.run("hold minecraft:coal");
                TestServer.run("interact 2703 70 4300");
                MinecartFurnace engine = level.getEntitiesOfClass(MinecartFurnace.class, new AABB(new BlockPos(2703, 70, 4300))).getFirst();
                // The furnace cart's own top speed is 0.2 blocks a tick; on the copper rails it goes faster, never past 0.4.
                double fastest = 0.0;
                for (int tick = 0; tick < 200 && engine.getX() < 2719; tick++) {
                    double x = engine.getX();
                    TestServer.run("tick 1");
                    fastest = Math.max(fastest, engine.getX() - x);
                }
                assertTrue(fastest > 0.35 && fastest <= 0.4 + 1.0E-9, "fastest step " + fastest);
            } finally {
                level.getEntitiesOfClass(AbstractMinecart.class, new AABB(2680, 60, 4290, 2750, 80, 4310)).forEach(cart -> cart.discard());
                TestServer.run("fill minecraft:air 2690 68 4298 2740 73 4303");
                TestServer.run("look " + pitch + " " + yaw);
                level.setDayTime(time);
            }
        });
    }
}
