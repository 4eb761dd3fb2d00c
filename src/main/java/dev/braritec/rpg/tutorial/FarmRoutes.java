/*
 * Finds the farm courses that teach how to obtain an item by walking the server's recipes
 * backwards. refresh rebuilds a map from each result item to the recipes that make it whenever the
 * recipe manager changes, and find caches walk's answer per item until the next rebuild. walk
 * stops at any item a course lists as a product and otherwise follows recipes, choosing for each
 * ingredient slot the option with the fewest unresolved items.
 */
package dev.braritec.rpg.tutorial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

public final class FarmRoutes {
    public record Route(String status, List<String> courses, List<String> unresolved) {
    }

    private record Recipe(String id, List<List<String>> ingredients) {
    }

    private static final Map<String, List<Recipe>> RECIPES = new HashMap<>();
    private static final Map<String, Route> CACHE = new HashMap<>();
    /**
     * Compared by identity, so any new recipe manager instance triggers a rebuild.
     */
    private static Object manager;

    public static synchronized void refresh(MinecraftServer server) {
        if (manager == server.getRecipeManager()) return;
        RECIPES.clear();
        CACHE.clear();
        var context = SlotDisplayContext.fromLevel(server.overworld());
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            var recipe = holder.value();
            // Each ingredient slot becomes its list of accepted item ids, capped at 128 options;
            // recipes with no slots are skipped.
            var ingredients = recipe.placementInfo().ingredients().stream()
                .map(option -> option.items().limit(128).map(item -> BuiltInRegistries.ITEM.getKey(item.value()).toString()).toList())
                .toList();
            if (ingredients.isEmpty()) continue;
            for (var display : recipe.display()) {
                for (var result : display.result().resolveForStacks(context)) {
                    if (result.isEmpty()) continue;
                    RECIPES.computeIfAbsent(BuiltInRegistries.ITEM.getKey(result.getItem()).toString(),
                        ignored -> new ArrayList<>()).add(new Recipe(holder.id().identifier().toString(), ingredients));
                }
            }
        }
        // Sorting by id fixes which recipes fall within walk's limit of twelve and which wins
        // ties.
        RECIPES.values().forEach(recipes -> recipes.sort(Comparator.comparing(Recipe::id)));
        manager = server.getRecipeManager();
    }

    public static Route find(MinecraftServer server, String item) {
        refresh(server);
        var id = Identifier.tryParse(item);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return new Route("UNKNOWN", List.of(), List.of(item));
        // Only top-level answers are cached, and each uncached item starts a fresh work budget of
        // 0.
        return CACHE.computeIfAbsent(item, ignored -> walk(item, new HashSet<>(), 0, new int[]{0}));
    }

    private static Route walk(String item, Set<String> path, int depth, int[] work) {
        var courses = FarmCatalog.ALL.stream().filter(candidate -> candidate.products().contains(item))
            .map(FarmCatalog.Course::id).toList();
        if (!courses.isEmpty()) return new Route("CHAPTER", courses, List.of());
        // Gives up at depth 10, after 512 visits across the whole search, or when the item is
        // already on the current path, which breaks cycles. Course products are checked first, so
        // they always resolve.
        if (depth >= 10 || ++work[0] > 512 || !path.add(item)) {
            return new Route("UNRESOLVED", List.of(), List.of(item));
        }
        Route best = null;
        for (var recipe : RECIPES.getOrDefault(item, List.of()).stream().limit(12).toList()) {
            var required = new LinkedHashSet<String>();
            var missing = new LinkedHashSet<String>();
            for (var options : recipe.ingredients()) {
                Route selected = null;
                for (var option : options) {
                    var child = walk(option, new HashSet<>(path), depth + 1, work);
                    // Prefers fewer unresolved items, then more courses, and stops at the first
                    // fully resolved option: with options scoring 2 and 0 unresolved, the second
                    // wins and the rest are skipped.
                    if (selected == null || child.unresolved().size() < selected.unresolved().size()
                            || (child.unresolved().size() == selected.unresolved().size()
                                && child.courses().size() > selected.courses().size())) selected = child;
                    if (selected.unresolved().isEmpty()) break;
                }
                if (selected != null) {
                    required.addAll(selected.courses());
                    missing.addAll(selected.unresolved());
                }
            }
            var route = new Route("RECIPE", List.copyOf(required), List.copyOf(missing));
            // Keeps the first recipe with the fewest unresolved items, stopping early at one with
            // none.
            if (best == null || route.unresolved().size() < best.unresolved().size()) best = route;
            if (best.unresolved().isEmpty()) break;
        }
        return best != null ? best : new Route("EXPLORATION_OR_SPECIAL", List.of(), List.of(item));
    }

    private FarmRoutes() {
    }
}
