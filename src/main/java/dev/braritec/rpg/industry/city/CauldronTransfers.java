/*
 * Moves single liquid doses between the player's held item and a cauldron. use first decides
 * whether the player is pouring or taking, from the held item and whether the player is sneaking.
 * A vanilla water cauldron is replaced by a potion cauldron, and so is an empty cauldron that gets
 * a pour. One dose then moves through the PotionCauldronEntity at that position. Any bottle handed
 * back or filled goes through give, which drops the stack when the inventory is full.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;

public final class CauldronTransfers {
    /**
     * Returns null when the block is not a cauldron of any kind, or when a non-potion cauldron
     * gets neither a pour nor a take, so the interaction is left unclaimed. Every rejection after
     * the protection check returns FAIL.
     */
    public static InteractionResult use(ServerPlayer player, InteractionHand hand, BlockPos cauldronPos) {
        final var level = player.level();
        final var state = level.getBlockState(cauldronPos);
        final var held = player.getItemInHand(hand);
        if (!state.is(Blocks.CAULDRON) && !state.is(Blocks.WATER_CAULDRON) && !(state.getBlock() instanceof PotionCauldronBlock)) return null;
        if (!CityProtection.access(player, cauldronPos)) return InteractionResult.FAIL;
        final boolean flask = held.getItem() instanceof DrinkFlaskItem;
        // A flask pours only while sneaking and holding at least one unit. Any other item pours
        // when DrinkFlaskItem.drink accepts it. A flask that is not pouring therefore always
        // counts as taking.
        final boolean pour = flask ? player.isShiftKeyDown() && DrinkFlaskItem.units(held) > 0 : DrinkFlaskItem.drink(held);
        final boolean take = flask && !pour || held.is(Items.GLASS_BOTTLE) || held.isEmpty() && player.isShiftKeyDown();
        if (!pour && !take) return state.getBlock() instanceof PotionCauldronBlock ? InteractionResult.FAIL : null;
        // A single-dose sample: the flask's contents, or one item of the held stack.
        ItemStack liquid = flask ? DrinkFlaskItem.sample(held) : held.copyWithCount(1);
        if (state.is(Blocks.WATER_CAULDRON)) {
            // A vanilla water cauldron becomes a potion cauldron holding one water dose per level.
            final var water = Items.POTION.getDefaultInstance();
            water.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
            if (pour && !ItemStack.isSameItemSameComponents(water, liquid)) return InteractionResult.FAIL;
            if (take && flask && !DrinkFlaskItem.accepts(held, water)) return InteractionResult.FAIL;
            final int layers = state.getValue(LayeredCauldronBlock.LEVEL);
            // A full water cauldron has level 3, so pouring into it is refused before the block is
            // replaced.
            if (pour && layers == 3) return InteractionResult.FAIL;
            // UPDATE_ALL updates neighbours and clients. The new entity then gets one water potion per
            // former level, so a level-2 water cauldron becomes two water doses.
            level.setBlock(cauldronPos, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("potion_cauldron")).defaultBlockState(), Block.UPDATE_ALL);
            final var pot = (PotionCauldronEntity) level.getBlockEntity(cauldronPos);
            for (int i = 0; i < layers; i++) pot.add(water);
        }
        // Looked up again because the block may have just been replaced. A plain empty cauldron
        // has no such entity and yields null.
        final var pot = level.getBlockEntity(cauldronPos) instanceof PotionCauldronEntity cook ? cook : null;
        if (pour) {
            if (!DrinkFlaskItem.drink(liquid) || pot != null && !pot.accepts(liquid)) return InteractionResult.FAIL;
            PotionCauldronEntity current = pot;
            // Only an empty vanilla cauldron gets here without an entity, and its first pour
            // converts it.
            if (current == null) {
                level.setBlock(cauldronPos, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("potion_cauldron")).defaultBlockState(), Block.UPDATE_ALL);
                current = (PotionCauldronEntity) level.getBlockEntity(cauldronPos);
            }
            if (current == null) return InteractionResult.FAIL;
            current.add(liquid);
            if (flask) {
                DrinkFlaskItem.consumeDose(held);
            } else {
                held.shrink(1);
                give(player, Items.GLASS_BOTTLE.getDefaultInstance());
            }
            return InteractionResult.SUCCESS;
        }
        // Taking needs at least one stored dose, so an empty plain cauldron fails here.
        if (pot == null || pot.doses() == 0) return InteractionResult.FAIL;
        liquid = pot.sample();
        if (flask) {
            if (!DrinkFlaskItem.accepts(held, liquid)) return InteractionResult.FAIL;
            // The flask gains one unit of the sampled liquid before the dose leaves the cauldron.
            DrinkFlaskItem.store(held, liquid, DrinkFlaskItem.units(held) + 1);
            pot.remove();
        } else if (held.is(Items.GLASS_BOTTLE)) {
            held.shrink(1);
            give(player, pot.remove());
        } else if (player.getCooldowns().isOnCooldown(Items.GLASS_BOTTLE.getDefaultInstance())) {
            return InteractionResult.FAIL;
        } else {
            player.getCooldowns().addCooldown(Items.GLASS_BOTTLE.getDefaultInstance(), 32);
            DrinkFlaskItem.apply(pot.remove(), player);
        }
        return InteractionResult.SUCCESS;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.spawnAtLocation(player.level(), stack);
    }

    private CauldronTransfers() {}
}
