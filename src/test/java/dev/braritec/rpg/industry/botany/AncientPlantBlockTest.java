/*
 * Checks ancient plants (AncientPlantBlock.useWithoutItem/isValidBonemealTarget): an immature plant
 * names what its environment lacks and refuses bone meal, a mature one is harvested by hand and
 * drops back to stage one, and a held item passes the click on.
 */
package dev.braritec.rpg.industry.botany;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AncientPlantBlockTest {
    /* Dry seedling: "need_water" and no bone meal; mature: one item harvested, back to stage 1; held item: PASS. */
    @Test
    void growthConditionsAndHarvest() {
        IndustryAdmission.at(1925, 1845, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            AncientBotany.Species species = AncientBotany.ALL.get(3);
            AncientPlantBlock block = species.block();
            BlockPos pos = new BlockPos(1927, 70, 1845);
            level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            assertEquals(InteractionResult.SUCCESS, level.getBlockState(pos).useWithoutItem(level, player, hit));
            assertTrue(TestServer.run("tick 1").contains("actionbar: botany.braritec_rpg.need_water"));
            assertFalse(block.isValidBonemealTarget(level, pos, level.getBlockState(pos), BonemealSource.ITEM));
            level.setBlock(pos, block.defaultBlockState().setValue(AncientPlantBlock.STAGE, 3), Block.UPDATE_ALL);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            assertEquals(InteractionResult.PASS, level.getBlockState(pos).useWithoutItem(level, player, hit));
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            assertEquals(InteractionResult.SUCCESS, level.getBlockState(pos).useWithoutItem(level, player, hit));
            assertEquals(1, player.getInventory().countItem(species.item()));
            assertEquals(1, level.getBlockState(pos).getValue(AncientPlantBlock.STAGE));
        });
    }
}
