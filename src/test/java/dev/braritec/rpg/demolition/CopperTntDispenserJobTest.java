/*
 * Checks tier TNT fired from a dispenser as a player sets it up with the host's verbs: beside the player's fuelled
 * generator and battery, a dispenser the player places looking south faces north, takes copper TNT through its
 * nine-slot menu and, once the player's redstone block powers it and the network has paid the reserve it asks for,
 * primes one copper TNT in front of it (TntCatalog).
 */
package dev.braritec.rpg.demolition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CopperTntDispenserJobTest {
    @Test
    void aPoweredDispenserFiresItsCopperTnt() {
        IndustryAdmission.at(7630, 7530, () -> {
            var level = TestServer.host().server().overworld();
            AABB front = new AABB(new BlockPos(7634, 70, 7529));
            try {
                for (String line : new String[] {"look 0 0", "hold braritec_rpg:electric_thermal_generator", "use 7632 69 7530",
                        "hold braritec_rpg:electric_battery_basic", "use 7633 69 7530", "hold minecraft:coal 8", "use 7632 70 7530",
                        "click 54", "click 0", "close", "tick 40", "hold minecraft:dispenser", "use 7634 69 7530",
                        "hold braritec_rpg:copper_tnt 2", "use 7634 70 7530", "click 36", "click 0", "close",
                        "hold minecraft:redstone_block", "use 7634 69 7531", "tick 60"}) TestServer.run(line);
                var primed = level.getEntitiesOfClass(PrimedTnt.class, front);
                assertEquals(1, primed.size());
                assertEquals("braritec_rpg:copper_tnt", TntCatalog.tier(primed.getFirst()).id().toString());
            } finally {
                level.getEntitiesOfClass(PrimedTnt.class, front.inflate(4)).forEach(PrimedTnt::discard);
                for (int dx = 2; dx <= 4; dx++) for (int dz = -1; dz <= 1; dz++)
                    level.setBlock(new BlockPos(7630 + dx, 70, 7530 + dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
