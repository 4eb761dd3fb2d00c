// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: a shaped crafting recipe: a pattern of ingredients and a result.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class ShapedRecipe extends NormalCraftingRecipe {
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStack result;

    public ShapedRecipe(Recipe.CommonInfo info, String group, CraftingBookCategory category, int width, int height, List<Optional<Ingredient>> ingredients, ItemStack result) {
        super(info, group, category);
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    /** The pattern, or its mirror image, lies anywhere in the grid with every other slot empty. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Tries each offset because this stub's grid is not cropped to its filled area, as
        // Minecraft's is; the outcome is the same.
        for (int left = 0; left + width <= input.width(); left++) {
            for (int top = 0; top + height <= input.height(); top++) {
                if (matches(input, left, top, false) || matches(input, left, top, true)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingInput input, int left, int top, boolean mirrored) {
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int px = x - left, py = y - top;
                Optional<Ingredient> ing = px >= 0 && px < width && py >= 0 && py < height
                        ? ingredients.get((mirrored ? width - 1 - px : px) + py * width) : Optional.empty();
                ItemStack s = input.getItem(x, y);
                if (ing.isPresent() ? !ing.get().test(s) : !s.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        // Null here, unlike Minecraft's shaped recipe, so Recipe's codec cannot encode it.
        return null;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.createFromOptionals(ingredients);
    }

    /** Shown as its pattern (an empty cell as an empty slot) and result at a crafting table. */
    @Override
    public List<RecipeDisplay> display() {
        return List.of(new ShapedCraftingRecipeDisplay(width, height,
                ingredients.stream().map(ingredient -> ingredient.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE)).toList(),
                new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(result)), new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
    }
}
