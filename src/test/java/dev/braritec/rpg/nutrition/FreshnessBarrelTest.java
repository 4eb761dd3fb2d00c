/*
 * Checks the barrel freshness notice: inspecting a barrel holding a fresh meal with an empty hand
 * reports ordinary aging, ice beside it reports cooled aging once the notice delay has passed, and
 * a barrel without marked food says nothing.
 */
package dev.braritec.rpg.nutrition;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FreshnessBarrelTest {
    @Test
    void inspectingABarrelReportsOrdinaryOrCooledAging() {
        // Runs the whole check inside IndustryAdmission.at for this column.
        IndustryAdmission.at(1230, 3290, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            var server = TestServer.host().server();
            BlockPos pos = new BlockPos(1231, 70, 3290);
            BlockPos plain = new BlockPos(1229, 70, 3290);
            // Saves the game time so the finally block can undo the 300-tick jump made below.
            long time = level.getGameTime();
            try {
                // Inspection is tested with an empty hand.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // Loads the chunk before placing blocks; x 1229 and 1231 both shift to chunk 76,
                // so both barrels share it.
                level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                // A barrel with plain bread that carries no freshness mark, so inspecting it must
                // print no freshness text.
                level.setBlock(plain, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
                ((BarrelBlockEntity) level.getBlockEntity(plain)).setItem(0, new ItemStack(Items.BREAD, 3));
                FreshnessRuntime.inspect(player, plain);
                assertFalse(TestServer.run("tick 0").contains("freshness.braritec_rpg."));
                level.setBlock(pos, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
                // Marks a berry porridge as freshly prepared, making it the tracked food whose
                // aging the notice reports.
                ItemStack meal = Freshness.prepared(server, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "berry_porridge"))));
                ((BarrelBlockEntity) level.getBlockEntity(pos)).setItem(0, meal);
                FreshnessRuntime.inspect(player, pos);
                // Without ice nearby, the notice reports ordinary aging.
                assertTrue(TestServer.run("tick 0").contains("actionbar: freshness.braritec_rpg.ordinary"));
                level.setBlock(pos.above(), Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                // Tells the runtime about the ice placed on the barrel, because setBlock alone
                // does not report it.
                FreshnessRuntime.icePlaced(level, pos.above());
                // Jumps 300 ticks ahead so the notice delay has passed before the barrel is
                // inspected again.
                level.setGameTime(time + 300);
                FreshnessRuntime.inspect(player, pos);
                // With the ice now known to the runtime, the notice reports cooled aging.
                assertTrue(TestServer.run("tick 0").contains("actionbar: freshness.braritec_rpg.cold"));
            } finally {
                // Restores the clock, then empties both barrels before removing them, because
                // replacing a barrel block drops its contents into the world.
                level.setGameTime(time);
                ((BarrelBlockEntity) level.getBlockEntity(pos)).clearContent();
                ((BarrelBlockEntity) level.getBlockEntity(plain)).clearContent();
                // Removes the ice, then both barrels, leaving the column as it was.
                level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(plain, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
