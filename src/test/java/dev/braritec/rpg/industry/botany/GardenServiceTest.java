/*
 * Checks garden inspection that ExcavationToolsMixin's chain (GardenService.use) runs at the head of
 * ServerPlayerGameMode.useItemOn, the step of a right click on a block: a brush on a young garden plant
 * reports its stage and the first unmet habitat need, and other tools or plain blocks are left to
 * vanilla.
 */
package dev.braritec.rpg.industry.botany;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GardenServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** The player right-clicks the block holding the item, as the game runs it; the clicked chunk is loaded, as the chunks around a player are. */
    private static InteractionResult use(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockPos pos) {
        player.level().getChunkAt(pos);
        player.setItemInHand(hand, stack);
        return player.gameMode.useItemOn(player, player.level(), stack, hand, hit(pos));
    }

    @Test
    /* Daisy at stage 0 on dry stone: "inspect" naming water as the need; a stick: not handled; a brush on plain stone: not the garden's, the vanilla brush starts brushing. */
    void brushInspectsPlantAndLog() {
        IndustryAdmission.at(1885, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos daisy = new BlockPos(1886, 70, 3845);
            level.setBlock(daisy, GardenCatalog.ALL.get(0).block().defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.PASS, use(player, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, daisy));
            assertEquals(InteractionResult.SUCCESS, use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, daisy));
            assertTrue(TestServer.run("tick 1").contains("actionbar: garden.braritec_rpg.inspect[block.braritec_rpg.garden_ivory_daisy, 0, garden.braritec_rpg.need.water,"));
            assertEquals(InteractionResult.CONSUME, use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, daisy.below()));
            player.stopUsingItem();
        });
    }
}
