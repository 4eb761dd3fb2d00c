/*
 * Dispenser behavior that fertilizes the block the dispenser faces, but only if that chunk is
 * loaded and the fortification automation check allows it. A vanilla crop gains two ages, capped
 * at its maximum. A linked plant that is not a sapling gains one stage, up to age 3. The item is
 * used up and an effect played only when something grew.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.fortification.FortificationHooks;

import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.OptionalDispenseItemBehavior;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DispenserBlock;

public final class LinkedFertilizerBehavior extends OptionalDispenseItemBehavior {
    @Override
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        // Starts as a failure so that a blocked or non-growable target leaves the stack whole and
        // counts as a failed dispense.
        setSuccess(false);
        var l = source.level();
        var q = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
        if (!l.hasChunkAt(q)
                || !FortificationHooks.ready()
                || !FortificationHooks.get().automation(l, source.pos(), q)) {
            return stack;
        }
        var state = l.getBlockState(q);
        if (state.getBlock() instanceof CropBlock crop && !crop.isMaxAge(state)) {
            // For example, age 6 of a crop whose maximum is 7 becomes min(7, 8) = 7.
            l.setBlock(q, crop.getStateForAge(Math.min(crop.getMaxAge(), crop.getAge(state) + 2)), Block.UPDATE_ALL);
            setSuccess(true);
        } else if (state.getBlock() instanceof LinkedPlantBlock
                && !((LinkedPlantBlock) state.getBlock()).kind.endsWith("sapling")
                && state.getValue(LinkedPlantBlock.AGE) < 3) {
            l.setBlock(q, state.setValue(LinkedPlantBlock.AGE, state.getValue(LinkedPlantBlock.AGE) + 1), Block.UPDATE_ALL);
            setSuccess(true);
        }
        if (isSuccess()) {
            stack.shrink(1);
            l.levelEvent(1505, q, 15);
        }
        return stack;
    }
}
