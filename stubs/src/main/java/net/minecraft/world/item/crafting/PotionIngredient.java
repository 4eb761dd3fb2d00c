// Stand-in for Minecraft's net.minecraft.world.item.crafting.PotionIngredient: a brewing ingredient, items optionally limited to some potions.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.predicates.PotionsPredicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record PotionIngredient(Ingredient ingredient, Optional<PotionsPredicate> potions) implements Predicate<ItemStack> {
    public static PotionIngredient of(Item item) {
        return new PotionIngredient(Ingredient.of(item), Optional.empty());
    }

    public static PotionIngredient of(Item item, PotionsPredicate potions) {
        return new PotionIngredient(Ingredient.of(item), Optional.of(potions));
    }

    @Override
    public boolean test(ItemStack stack) {
        if (!ingredient.test(stack)) return false;
        if (potions.isEmpty()) return true;
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return contents.potion().map(p -> potions.get().matches(p)).orElse(false);
    }

    public SlotDisplay display() {
        return ingredient.display();
    }

    public static boolean isPotionInput(ItemStack stack, RecipeAccess recipes) {
        return stack.has(DataComponents.POTION_CONTENTS);
    }
}
