/*
 * Runs after any shaped or shapeless recipe assembles its output and replaces the result with an
 * empty stack whenever one of several rules refuses it, so that recipe yields nothing.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.ReservoirBucketItem;
import dev.braritec.rpg.industry.city.DrinkFlaskItem;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.profession.ProfessionRecipes;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({ShapedRecipe.class, ShapelessRecipe.class})
abstract class RecipeTierMixin {
    @Inject(method = "assemble(Lnet/minecraft/world/item/crafting/CraftingInput;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("RETURN"), cancellable = true)
    private void forest$gate(CraftingInput input, CallbackInfoReturnable<ItemStack> result) {
        // Each && pair binds tighter than the ||s. The result is cleared if MaterialStations
        // rejects the upgrade, ProfessionRecipes does not permit this recipe for its current
        // value, or a DrinkFlaskItem output has any input flask holding units. It is also cleared
        // if BenchRules.required exceeds BenchRules.current, or a ReservoirBucketItem output has
        // any input bucket holding units. A required value of 3 against a current value of 2
        // yields EMPTY.
        if (!MaterialStations.safeUpgrade(input, result.getReturnValue())
                || !ProfessionRecipes.permits(ProfessionRecipes.current(), (Recipe<?>) this)
                || result.getReturnValue().getItem() instanceof DrinkFlaskItem
                        && input.items().stream().anyMatch(stack -> DrinkFlaskItem.units(stack) > 0)
                || BenchRules.required(result.getReturnValue()) > BenchRules.current()
                || result.getReturnValue().getItem() instanceof ReservoirBucketItem
                        && input.items().stream().anyMatch(stack -> ReservoirBucketItem.units(stack) > 0))
            result.setReturnValue(ItemStack.EMPTY);
    }
}
