/*
 * Sets the crafting context while a crafter block dispenses. The bench tier becomes
 * RecipeBalance.adjacentTier for the block's position, and the player recipe context is cleared
 * because no player drives the craft. Both previous values are restored in a finally block, so
 * calls that nest or throw still leave the outer context as it was.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.RecipeBalance;
import dev.braritec.rpg.profession.ProfessionRecipes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CrafterBlock.class)
abstract class CrafterStationMixin {
    @WrapMethod(method = "dispenseFrom")
    private void forest$station(
        final BlockState state,
        final ServerLevel level,
        final BlockPos pos,
        final Operation<Void> original
    ) {
        // Saved before overwriting, so restoring brings back whatever an enclosing caller had set.
        int prior = BenchRules.current();
        ServerPlayer player = ProfessionRecipes.current();
        BenchRules.context(RecipeBalance.adjacentTier(level, pos));
        ProfessionRecipes.context(null);
        try { original.call(state, level, pos); }
        finally { BenchRules.context(prior); ProfessionRecipes.context(player); }
    }
}
