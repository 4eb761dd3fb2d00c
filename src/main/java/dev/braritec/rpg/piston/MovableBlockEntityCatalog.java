/*
 * Two instanceof whitelists, one on the block and one on its block entity, that must both accept a
 * pushed block before its contents are carried.
 */
package dev.braritec.rpg.piston;

import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks and block entities whose contents a piston may carry along.
 */
public final class MovableBlockEntityCatalog {
    /**
     * Private constructor: only static checks.
     */
    private MovableBlockEntityCatalog() {
    }

    /**
     * Block-side test; because it uses instanceof, subclasses also pass, e.g. AbstractFurnaceBlock
     * covers the furnace, blast furnace and smoker, and DispenserBlock also covers droppers.
     */
    public static boolean isPotentiallyMovable(BlockState state) {
        Block block = state.getBlock();
        return block instanceof ChestBlock
                || block instanceof HopperBlock
                || block instanceof AbstractFurnaceBlock
                || block instanceof BarrelBlock
                || block instanceof DispenserBlock
                || block instanceof BrewingStandBlock
                || block instanceof CrafterBlock
                || block instanceof ShulkerBoxBlock
                || block instanceof ChiseledBookShelfBlock;
    }

    /**
     * Entity-side counterpart over the same nine families; a block that passes the block test but
     * has some other entity type is still refused, since prepare requires both to be true.
     */
    public static boolean supports(BlockEntity blockEntity) {
        return blockEntity instanceof ChestBlockEntity
                || blockEntity instanceof HopperBlockEntity
                || blockEntity instanceof AbstractFurnaceBlockEntity
                || blockEntity instanceof BarrelBlockEntity
                || blockEntity instanceof DispenserBlockEntity
                || blockEntity instanceof BrewingStandBlockEntity
                || blockEntity instanceof CrafterBlockEntity
                || blockEntity instanceof ShulkerBoxBlockEntity
                || blockEntity instanceof ChiseledBookShelfBlockEntity;
    }
}
