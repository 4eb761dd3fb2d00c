/*
 * Gates crafting recipes whose group starts with forest_profession: behind profession levels, and
 * keeps a per-thread current player for code that has no player at hand. refresh brings the
 * player's recipe book in line with those gates.
 */
package dev.braritec.rpg.profession;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.NormalCraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class ProfessionRecipes {
    private static final ThreadLocal<ServerPlayer> PLAYER = new ThreadLocal<>();

    public static ServerPlayer current() { return PLAYER.get(); }

    /**
     * Passing null clears the thread-local, so a finished call leaves no player behind for later
     * work on the same thread.
     */
    public static void context(ServerPlayer player) {
        if (player == null) PLAYER.remove();
        else PLAYER.set(player);
    }

    public static boolean specialized(Recipe<?> recipe) {
        return recipe instanceof NormalCraftingRecipe r
                && r.group().startsWith("forest_profession:");
    }

    /**
     * Unrelated recipes are always allowed. A specialized group must have four colon-separated
     * parts with a known profession id and a level of 15, 30 or 50 that the player has reached,
     * and anything malformed is refused.
     */
    public static boolean permits(ServerPlayer player, Recipe<?> recipe) {
        if (!specialized(recipe)) return true;
        if (player == null || !ProfessionWork.ready()) return false;
        String[] parts = ((NormalCraftingRecipe) recipe).group().split(":");
        if (parts.length != 4) return false;
        Profession profession = Profession.byId(parts[1]);
        if (profession == null) return false;
        try {
            int level = Integer.parseInt(parts[2]);
            return Set.of(15, 30, 50).contains(level) && ProfessionWork.level(player, profession) >= level;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static void refresh(ServerPlayer player) {
        ArrayList<RecipeHolder<?>> eligible = new ArrayList<>();
        ArrayList<RecipeHolder<?>> locked = new ArrayList<>();
        // Scans every recipe on the server, removing locked specialized recipes from the player's
        // book and awarding eligible ones.
        for (RecipeHolder<?> holder : player.level().getServer().getRecipeManager().getRecipes()) {
            if (!specialized(holder.value())) continue;
            if (permits(player, holder.value())) eligible.add(holder);
            else locked.add(holder);
        }
        if (!locked.isEmpty()) player.resetRecipes(locked);
        if (!eligible.isEmpty()) player.awardRecipes(eligible);
    }

    private ProfessionRecipes() {}
}
