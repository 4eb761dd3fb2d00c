/*
 * Checks the mineral tools: the smoke charge blinds nearby monsters and drops the user as target,
 * fertilizer grows a crop two stages, rock salt on a salt lick heals animals, and silver ink and
 * mining charges are refused (and kept) without a valid target.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test drives an item or the block-use callback directly on the shared host player and
 * removes the blocks and entities it placed, at separate x positions 1400, 1404 and 1408.
 */
class MineralToolsTest {

    /**
     * Builds a hit on the top face at the block's centre, as a right-click onto the block would
     * give; the last argument marks it as not inside the block.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /**
     * The host player is shared by every test, so held items and inventory are cleared after each
     * one; otherwise the count checks would start from leftovers.
     */
    @AfterEach
    void clearHands() {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.getInventory().clearContent();
    }

    @Test
    void smokeChargeBlindsNearbyMonsters() {
        var player = TestServer.host().player();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, player.level());
        // The zombie is placed 3 blocks east and already targets the player, so the test can see
        // that target dropped.
        zombie.setPos(player.getX() + 3, player.getY(), player.getZ());
        zombie.setTarget(player);
        player.level().addFreshEntity(zombie);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.SMOKE_CHARGE, 2));
        assertEquals(InteractionResult.SUCCESS_SERVER, FantasyMineralContent.SMOKE_CHARGE.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertTrue(zombie.hasEffect(MobEffects.BLINDNESS));
        assertNull(zombie.getTarget());
        // Two charges go in and one is left, so a use spends exactly one; the cooldown is checked
        // on the stack still held.
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(player.getCooldowns().isOnCooldown(player.getMainHandItem()));
        zombie.discard();
    }

    @Test
    void fertilizerGrowsCropsTwoStages() {
        var player = TestServer.host().player();
        BlockPos pos = new BlockPos(1400, 70, 1400);
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        // Age 5 of wheat's 0 to 7 range, so two stages reach exactly 7, the maximum.
        player.level().setBlock(pos, wheat.getStateForAge(5), Block.UPDATE_ALL);
        ItemStack fertilizer = new ItemStack(FantasyMineralContent.MINERAL_FERTILIZER, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, fertilizer);
        assertEquals(InteractionResult.SUCCESS_SERVER, FantasyMineralContent.MINERAL_FERTILIZER.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos))));
        assertEquals(7, wheat.getAge(player.level().getBlockState(pos)));
        // At the maximum age there is nothing to grow, so the use passes and spends nothing; the
        // count of 1 below shows only the first use took one of the two.
        assertEquals(InteractionResult.PASS, FantasyMineralContent.MINERAL_FERTILIZER.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos))));
        assertEquals(1, fertilizer.getCount());
        player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void rockSaltOnASaltLickHealsAnimals() {
        var player = TestServer.host().player();
        BlockPos lick = new BlockPos(1404, 70, 1400);
        player.level().setBlock(lick, FantasyMineralContent.SALT_LICK.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack salt = new ItemStack(FantasyMineralContent.ROCK_SALT, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, salt);
        // With no animal nearby the callback passes and the salt is kept, so only the later use is
        // charged.
        assertEquals(InteractionResult.PASS, UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, hit(lick)));
        Cow cow = new Cow(EntityTypes.COW, player.level());
        // The cow stands next to the lick, one block up.
        cow.setPos(1405, 71, 1401);
        cow.setHealth(4.0F);
        player.level().addFreshEntity(cow);
        assertEquals(InteractionResult.SUCCESS_SERVER, UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, hit(lick)));
        // From 4 to 6 health, so one use heals 2 and spends one of the three salts.
        assertEquals(6.0F, cow.getHealth());
        assertEquals(2, salt.getCount());
        cow.discard();
        player.level().setBlock(lick, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void inkAndChargesAreKeptWithoutAValidTarget() {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.SILVER_INK));
        // The ink does not accept a plain book in the off hand, so it fails and stays in the main
        // hand.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
        assertEquals(InteractionResult.FAIL, FantasyMineralContent.SILVER_INK.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertEquals(1, player.getMainHandItem().getCount());
        BlockPos stone = new BlockPos(1408, 70, 1400);
        // Bedrock gives the mining charge nothing to act on, so it fails and is kept.
        player.level().setBlock(stone, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.MINING_CHARGE));
        assertEquals(InteractionResult.FAIL, FantasyMineralContent.MINING_CHARGE.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(stone))));
        assertEquals(1, player.getMainHandItem().getCount());
        // The refusal notices show up in the output of the next tick, one for each item.
        String out = TestServer.run("tick 1");
        assertTrue(out.contains("actionbar: mineral.braritec_rpg.silver_ink.invalid"));
        assertTrue(out.contains("actionbar: mineral.braritec_rpg.mining_charge.none"));
        player.level().setBlock(stone, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
