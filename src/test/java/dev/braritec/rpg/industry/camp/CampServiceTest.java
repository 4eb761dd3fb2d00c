/*
 * Checks the camp readiness screen (CampService): /travesias campamento opens it, a brush on a
 * campfire opens it while other blocks are left to other handlers, and the supplies it shows count
 * lights, beds and worn gear.
 */
package dev.braritec.rpg.industry.camp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CampServiceTest {
    /* The travel command's camp section opens the readiness screen. */
    @Test
    void travesiasCampamentoOpensScreen() {
        IndustryAdmission.at(1825, 1805, () -> assertTrue(TestServer.run("/travesias campamento").contains("menu: camp.braritec_rpg.title")));
    }

    /* A brush on a campfire opens the screen; a brush on stone or a campfire used with a stick is not handled. */
    @Test
    void brushOnCampfireOpensScreen() {
        IndustryAdmission.at(1835, 1805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos fire = new BlockPos(1836, 70, 1805);
            TestServer.host().server().overworld().setBlock(fire, Blocks.CAMPFIRE.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(fire), Direction.UP, fire, false);
            assertNull(CampService.block(player, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit));
            assertNull(CampService.block(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(fire.below()), Direction.UP, fire.below(), false)));
            assertEquals(InteractionResult.SUCCESS_SERVER, CampService.block(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit));
            assertTrue(TestServer.run("tick 1").contains("menu: camp.braritec_rpg.title"));
        });
    }

    /* Torches and lanterns count as lights, straw beds as beds, and gear at a quarter durability or less as worn. */
    @Test
    void suppliesCountCampGear() {
        IndustryAdmission.at(1865, 1805, () -> {
            ServerPlayer player = TestServer.host().player();
            player.getInventory().setItem(3, new ItemStack(Items.TORCH, 5));
            player.getInventory().setItem(4, new ItemStack(Items.LANTERN, 2));
            player.getInventory().setItem(6, new ItemStack(Items.STRAW_BED));
            ItemStack worn = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("legends_night_beacon")));
            worn.setDamageValue(worn.getMaxDamage() - worn.getMaxDamage() / 4);
            player.setItemInHand(InteractionHand.OFF_HAND, worn);
            ItemStack fresh = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("legends_night_beacon")));
            fresh.setDamageValue(worn.getMaxDamage() - worn.getMaxDamage() / 4 - 1);
            player.setItemInHand(InteractionHand.MAIN_HAND, fresh);
            CampService.Supplies supplies = CampService.supplies(player);
            assertEquals(7, supplies.lights());
            assertEquals(1, supplies.beds());
            assertEquals(1, supplies.worn());
        });
    }
}
