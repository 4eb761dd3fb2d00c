/*
 * Sets the thread context that crafting-grid result updates read. The bench tier comes from
 * BenchRules.menuTier for the open menu, and the profession context is the acting server player.
 * The original update then runs, and the finally block puts back the previous tier and player even
 * if the update throws.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.profession.ProfessionRecipes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CraftingMenu.class)
abstract class CraftingContextMixin {
    @WrapMethod(method = "slotChangedCraftingGrid")
    private static void forest$tier(
        final AbstractContainerMenu menu,
        final ServerLevel level,
        final Player player,
        final CraftingContainer input,
        final ResultContainer output,
        final RecipeHolder<CraftingRecipe> recipe,
        final Operation<Void> original
    ) {
        int prior = BenchRules.current();
        ServerPlayer previous = ProfessionRecipes.current();
        BenchRules.context(BenchRules.menuTier(menu));
        // A player that is not a ServerPlayer yields a null profession context, as happens for a
        // crafter.
        ProfessionRecipes.context(player instanceof ServerPlayer p ? p : null);
        // Restoring rather than clearing keeps an outer context intact when crafting updates nest.
        try { original.call(menu, level, player, input, output, recipe); }
        finally { BenchRules.context(prior); ProfessionRecipes.context(previous); }
    }
}
