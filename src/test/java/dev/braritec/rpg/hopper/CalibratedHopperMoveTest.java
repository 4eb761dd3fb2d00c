/*
 * Checks the calibrated hopper's filter where a hopper moves items (HopperBlockEntity.tryMoveItems in
 * the hopper's tick, through CalibratedHopperFilter.accepts): a calibrated hopper the player placed
 * beside a battery and a fuelled thermal generator of its own has the electric supply it asks for,
 * and from the chest above it takes the stack its filter names, leaving the others.
 */
package dev.braritec.rpg.hopper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import org.junit.jupiter.api.Test;

class CalibratedHopperMoveTest {
    @Test
    void aPoweredCalibratedHopperTakesOnlyWhatItsFilterNames() {
        IndustryAdmission.at(7410, 7410, () -> {
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos generator = new BlockPos(7412, 70, 7410), battery = generator.east(), hopper = battery.east(), chest = hopper.above();
            try {
                TestServer.run("hold braritec_rpg:electric_thermal_generator");
                TestServer.run("use 7412 69 7410");
                TestServer.run("hold braritec_rpg:electric_battery_basic");
                TestServer.run("use 7413 69 7410");
                TestServer.run("hold braritec_rpg:calibrated_hopper");
                TestServer.run("use 7414 69 7410");
                TestServer.run("place minecraft:chest 7414 71 7410");
                ((Container) level.getBlockEntity(generator)).setItem(0, new ItemStack(Items.COAL, 8));
                Container above = (Container) level.getBlockEntity(chest);
                above.setItem(0, new ItemStack(Items.COBBLESTONE, 4));
                above.setItem(1, new ItemStack(Items.IRON_INGOT, 4));
                HopperBlockEntity calibrated = (HopperBlockEntity) level.getBlockEntity(hopper);
                HopperFilterAttachments.set(calibrated, HopperFilterData.empty().withTemplate(0, new ItemStack(Items.IRON_INGOT)));
                TestServer.run("tick 60");
                assertTrue(calibrated.countItem(Items.IRON_INGOT) > 0);
                assertEquals(0, calibrated.countItem(Items.COBBLESTONE));
                assertEquals(4, above.getItem(0).getCount());
            } finally {
                for (BlockPos pos : new BlockPos[] {chest, hopper, battery, generator}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
