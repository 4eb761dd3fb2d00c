/*
 * Rewards Agriculture for composting by the number of items the composter actually took. The
 * static insertItem shrinks the given stack in place, so the count difference measures what was
 * used up. The reward also needs PetService access at the composter.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/** Rewards only the items a composter actually consumed. */
@Mixin(ComposterBlock.class)
abstract class ProfessionComposterMixin {
    @WrapMethod(method = "insertItem")
    private static BlockState forest$consumed(Entity actor, BlockState state, ServerLevel level, ItemStack stack,
            BlockPos position, Operation<BlockState> original) {
        int before = stack.getCount();
        BlockState after = original.call(actor, state, level, stack, position);
        // A failed insert leaves the count as it was, so nothing is reported.
        if (actor instanceof ServerPlayer player && stack.getCount() < before
                && PetService.access(player, position))
            ProfessionEvidence.event(player, Profession.AGRICULTURE, "compost_consumed", 2,
                    before - stack.getCount());
        return after;
    }
}
