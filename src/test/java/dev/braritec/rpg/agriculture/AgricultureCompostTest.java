/*
 * Checks composting: sneak-using bone meal on farmland raises the plot's fertility by one and spends
 * the bone meal, and a plot at the cap of 4 is reported full and keeps the bone meal.
 */
package dev.braritec.rpg.agriculture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AgricultureCompostTest {
    @Test
    void bonemealOnFarmlandRaisesFertilityUntilFull() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        // The farmland block that the hit targets and whose plot the state reads.
        BlockPos soil = new BlockPos(1001, 69, 3002);
        IndustryAdmission.at(1001, 3001, () -> {
            try {
                level.setBlock(soil, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
                // Composting goes through sneak-use; the finally block turns sneaking off again.
                TestServer.sneak(player, true);
                // Ten bone meal: the first use leaves 9 at fertility 1, three more uses reach the
                // cap of 4 with 6 left, and the use on the full plot keeps the count at 6.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE_MEAL, 10));
                // A hit on the top face at the centre of the soil block.
                var hit = new BlockHitResult(Vec3.atCenterOf(soil), Direction.UP, soil, false);
                UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
                // The action bar's arguments are the new fertility, 1, and the cap, 4.
                assertTrue(TestServer.run("tick 1").contains("actionbar: agriculture.braritec_rpg.composted[1, 4]"));
                assertEquals(9, player.getMainHandItem().getCount());
                for (int i = 0; i < 3; i++) UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
                // The plot is read from the state by dimension id and position.
                assertEquals(4, AgricultureState.get(TestServer.host().server()).plot("minecraft:overworld", soil).fertility());
                UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
                // The fifth use finds the plot at the cap, so it reports full.
                assertTrue(TestServer.run("tick 1").contains("agriculture.braritec_rpg.fertility_full"));
                assertEquals(6, player.getMainHandItem().getCount());
            } finally {
                TestServer.sneak(player, false);
            }
        });
    }
}
