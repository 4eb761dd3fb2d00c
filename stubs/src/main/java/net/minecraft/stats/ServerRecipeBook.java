// Stand-in for Minecraft's net.minecraft.stats.ServerRecipeBook: the recipes a player knows, kept in a set.
package net.minecraft.stats;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.item.crafting.Recipe;

public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new LinkedHashSet<>();
    private final Set<RecipeBookType> open = new java.util.HashSet<>();

    public void add(ResourceKey<Recipe<?>> recipe) {
        known.add(recipe);
    }

    public void remove(ResourceKey<Recipe<?>> recipe) {
        known.remove(recipe);
    }

    public boolean contains(ResourceKey<Recipe<?>> recipe) {
        return known.contains(recipe);
    }

    public boolean isOpen(RecipeBookType type) {
        return open.contains(type);
    }

    public void setOpen(RecipeBookType type, boolean value) {
        if (value) open.add(type);
        else open.remove(type);
    }

    public Packed pack() {
        return new Packed(Set.copyOf(known));
    }

    /**
     * Sends nothing in this stub, unlike Minecraft, which sends the player their known recipes and
     * recipe book settings.
     */
    public void sendInitialRecipeBook(ServerPlayer player) {
    }

    public record Packed(Set<ResourceKey<Recipe<?>>> known) {
    }
}
