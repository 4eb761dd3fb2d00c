// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the loaded recipes by key.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager implements RecipeAccess {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public void add(RecipeHolder<?> recipe) {
        recipes.put(recipe.id(), recipe);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes.values()) {
            Recipe<I> recipe = (Recipe<I>) holder.value();
            if (recipe.getType() == type && recipe.matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }

    public static <I extends RecipeInput, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        // Keeps no cache and finds nothing without a server, unlike Minecraft, whose check
        // remembers the last recipe it found.
        return (input, level) -> level.getServer() == null ? Optional.empty() : level.getServer().getRecipeManager().getRecipeFor(type, input, level);
    }

    public interface CachedCheck<I extends RecipeInput, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, Level level);
    }
}
