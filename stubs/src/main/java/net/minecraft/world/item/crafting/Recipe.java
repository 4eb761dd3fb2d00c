// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: a recipe: matching, result, serializer and display.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    Codec<Recipe<?>> DIRECT_CODEC = new Codec<Recipe<?>>() {
        @Override
        @SuppressWarnings("unchecked")
        public <D> DataResult<D> encode(Recipe<?> recipe, DynamicOps<D> ops, D prefix) {
            RecipeSerializer<Recipe<?>> serializer = (RecipeSerializer<Recipe<?>>) recipe.getSerializer();
            if (serializer == null) return DataResult.error(() -> "Recipe has no serializer: " + recipe);
            // Encodes without a type field, unlike Minecraft's dispatch codec.
            return serializer.codec().codec().encode(recipe, ops, prefix);
        }

        @Override
        public <D> DataResult<Pair<Recipe<?>, D>> decode(DynamicOps<D> ops, D input) {
            // Always fails in this stub, unlike Minecraft's recipe codec, which reads a recipe
            // through the serializer named by its type field.
            return DataResult.error(() -> "Recipes are not decoded by the stand-in");
        }
    };

    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    default RecipeType<? extends Recipe<T>> getType() {
        return null;
    }

    default PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    default List<RecipeDisplay> display() {
        return List.of();
    }

    default boolean isSpecial() {
        return false;
    }

    default boolean showNotification() {
        return true;
    }

    default String group() {
        return "";
    }

    record CommonInfo(boolean showNotification) {
    }
}
