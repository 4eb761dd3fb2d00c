// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: a shapeless crafting recipe: a bag of ingredients and a result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class ShapelessRecipe extends NormalCraftingRecipe {
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(Recipe.CommonInfo info, String group, CraftingBookCategory category, ItemStack result, List<Ingredient> ingredients) {
        super(info, group, category);
        this.result = result;
        this.ingredients = ingredients;
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<Ingredient> left = new ArrayList<>(ingredients);
        for (ItemStack s : input.items()) {
            if (s.isEmpty()) continue;
            // Each stack takes the first unused ingredient that accepts it, whereas Minecraft
            // searches for a full pairing of stacks to ingredients, so overlapping ingredients may
            // match there and not here.
            if (!left.removeIf(new java.util.function.Predicate<Ingredient>() {
                boolean done;

                @Override
                public boolean test(Ingredient i) {
                    if (!done && i.test(s)) return done = true;
                    return false;
                }
            })) return false;
        }
        return left.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        // Null here, unlike Minecraft's shapeless recipe, so it cannot be encoded.
        return null;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }

    /** Shown as its ingredients and result at a crafting table. */
    @Override
    public List<RecipeDisplay> display() {
        return List.of(new ShapelessCraftingRecipeDisplay(ingredients.stream().map(Ingredient::display).toList(),
                new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(result)), new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
    }
}
