/*
 * Checks the jobs that read bound tags: a lead ties a rope between two fences (minecraft:fences),
 * an axe strips chorus bark (minecraft:axes), silver coating charges a sword (minecraft:
 * weapon_enchantable), and a mining charge breaks the stone around it (braritec_rpg:
 * mining_charge_breakable).
 */
package dev.braritec.rpg.datapack;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.rope.FenceRopeEntity;
import dev.braritec.rpg.industry.rope.FenceRopes;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.mineral.MineralItemData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each world test runs inside IndustryAdmission.at at a different x (3300, 3340, 3380), so their
 * blocks and entities do not overlap.
 */
class DataPackTagsTest {
    @Test
    void aLeadTiesARopeBetweenTwoFences() {
        // Loading the packs first makes sure the tags these jobs read are bound.
        DataPacks.loaded();
        IndustryAdmission.at(3300, 3300, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            // The two fences stand four blocks apart along x.
            BlockPos first = new BlockPos(3302, 70, 3300);
            BlockPos second = new BlockPos(3306, 70, 3300);
            level.setBlock(first, Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
            // Oak and spruce fences are different blocks, so the rope works on any member of
            // minecraft:fences.
            level.setBlock(second, Blocks.SPRUCE_FENCE.defaultBlockState(), Block.UPDATE_ALL);
            // The hand starts with two leads; after both uses exactly one is left, so tying one
            // rope costs a single lead.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD, 2));
            assertEquals(InteractionResult.SUCCESS_SERVER, FenceRopes.use(player, InteractionHand.MAIN_HAND, first));
            assertEquals(InteractionResult.SUCCESS_SERVER, FenceRopes.use(player, InteractionHand.MAIN_HAND, second));
            // Exactly one rope entity within 8 blocks of the first fence means both uses together
            // made a single rope.
            assertEquals(1, level.getEntitiesOfClass(FenceRopeEntity.class, new AABB(first).inflate(8)).size());
            assertEquals(1, player.getMainHandItem().getCount());
            // Removes the rope so it does not linger into later tests.
            level.getEntitiesOfClass(FenceRopeEntity.class, new AABB(first).inflate(8)).forEach(rope -> rope.discard());
        });
    }

    @Test
    void anAxeStripsChorusBark() {
        DataPacks.loaded();
        IndustryAdmission.at(3340, 3300, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos bark = new BlockPos(3342, 70, 3300);
            // The bark block comes from EcosCatalog, but its stripped form is looked up in
            // LinkedCatalog.
            player.level().setBlock(bark, EcosCatalog.block("chorus_bark").defaultBlockState(), Block.UPDATE_ALL);
            ItemStack axe = new ItemStack(Items.IRON_AXE);
            player.setItemInHand(InteractionHand.MAIN_HAND, axe);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(bark), Direction.UP, bark, false);
            // Calls useItemOn on the block state directly, aiming at the top face of the bark, and
            // expects SUCCESS rather than SUCCESS_SERVER.
            assertEquals(InteractionResult.SUCCESS, player.level().getBlockState(bark).useItemOn(axe, player.level(), player, InteractionHand.MAIN_HAND, hit));
            assertTrue(player.level().getBlockState(bark).is(LinkedCatalog.block("stripped_chorus")));
        });
    }

    @Test
    void silverCoatingChargesASword() {
        DataPacks.loaded();
        ServerPlayer player = TestServer.host().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.SILVER_COATING));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));
        try {
            // The coating is used from the main hand, and the sword in the off hand must end up
            // with 32 silver charges.
            assertEquals(InteractionResult.SUCCESS_SERVER, FantasyMineralContent.SILVER_COATING.use(player.level(), player, InteractionHand.MAIN_HAND));
            assertEquals(32, MineralItemData.silverCharges(player.getOffhandItem()));
        } finally {
            // Empties both hands even when an assertion fails, then runs one tick.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            TestServer.run("tick 1");
        }
    }

    @Test
    void aMiningChargeBreaksTheStoneAroundIt() {
        DataPacks.loaded();
        IndustryAdmission.at(3380, 3300, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos center = new BlockPos(3383, 70, 3300);
            // Builds a stone wall three blocks wide and two high, in the plane that holds the
            // target block: six blocks in all.
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++)
                level.setBlock(center.offset(dx, dy, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // A plank block next to the wall along z; the later check that it is still there shows
            // the charge breaks the stone and leaves this block.
            level.setBlock(center.offset(0, 0, 1), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
            // Two charges are held, so using one still leaves a stack in the hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.MINING_CHARGE, 2));
            InteractionResult result = FantasyMineralContent.MINING_CHARGE.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(center), Direction.UP, center, false)));
            assertEquals(InteractionResult.SUCCESS_SERVER, result);
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++)
                assertTrue(level.getBlockState(center.offset(dx, dy, 0)).isAir());
            assertFalse(level.getBlockState(center.offset(0, 0, 1)).isAir());
            // The broken stone must leave item drops within 4 blocks; these drops and the planks
            // are then removed.
            assertFalse(level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(4)).isEmpty());
            level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(4)).forEach(item -> item.discard());
            level.setBlock(center.offset(0, 0, 1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }
}
