/*
 * Checks the linked content's fertilizer dispensing (LinkedFertilizerBehavior) as a player sets it up with the host's
 * verbs: beside the player's fuelled generator and battery, a dispenser the player places looking south faces north
 * (toward the player), takes mineral fertilizer through its nine-slot menu and, once the player's redstone block powers
 * it and the network has paid the reserve it asks for, fertilizes the wheat in front of it, using one.
 */
package dev.braritec.rpg.industry.linked;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import org.junit.jupiter.api.Test;

class LinkedFertilizerDispenserJobTest {
    @Test
    void aPoweredDispenserFertilizesTheCropInFrontOfIt() {
        IndustryAdmission.at(7610, 7530, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos dispenser = new BlockPos(7614, 70, 7530);
            BlockPos crop = new BlockPos(7614, 70, 7529);
            try {
                for (String line : new String[] {"look 0 0", "hold braritec_rpg:electric_thermal_generator", "use 7612 69 7530",
                        "hold braritec_rpg:electric_battery_basic", "use 7613 69 7530", "hold minecraft:coal 8", "use 7612 70 7530",
                        "click 54", "click 0", "close", "tick 40", "hold minecraft:dispenser", "use 7614 69 7530",
                        "place minecraft:farmland 7614 69 7529", "place minecraft:wheat 7614 70 7529",
                        "hold braritec_rpg:mineral_fertilizer 4", "use 7614 70 7530", "click 36", "click 0", "close",
                        "hold minecraft:redstone_block", "use 7614 69 7531", "tick 60"}) TestServer.run(line);
                assertEquals(2, level.getBlockState(crop).getValue(CropBlock.AGE));
                assertEquals(3, ((DispenserBlockEntity) level.getBlockEntity(dispenser)).getItem(0).getCount());
            } finally {
                for (int dx = 2; dx <= 4; dx++) for (int dz = -1; dz <= 1; dz++)
                    level.setBlock(new BlockPos(7610 + dx, 70, 7530 + dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
