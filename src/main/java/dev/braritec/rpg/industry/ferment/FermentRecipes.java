/*
 * Defines the fixed fermentation and tanning recipes and matches them against a jar whose slots
 * 0–2 are inputs and 4–8 are outputs. allocation works out how much of each input slot a recipe
 * would use, and select picks the first recipe whose inputs are fully met. staged computes the
 * nine slots after a craft without touching the jar. TanningRuntime.rack decides which list a jar
 * uses, and catalog merges both for lookup by id.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.tanning.TanningCatalog;
import dev.braritec.rpg.industry.tanning.TanningRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FermentRecipes {
    public record Input(Item item, int count) { }

    /**
     * count is the number of result items; remainder is one extra item placed in the outputs, with
     * AIR meaning none.
     */
    public record Recipe(String id, List<Input> inputs, int count, Item remainder) {
        public Item result() { return FermentCatalog.item(id); }

        /**
         * Repeated items are summed and insertion order is kept.
         */
        public Map<Item, Integer> cost() {
            LinkedHashMap<Item, Integer> out = new LinkedHashMap<>();
            for (Input i : inputs) out.merge(i.item(), i.count(), Integer::sum);
            return out;
        }

        /**
         * Returns the count to take from each input slot, or null. It fails if a non-empty input
         * slot holds a component-patched stack or an item the recipe lacks, or if any requirement
         * is unmet. Surplus is allowed and stays: herb_cheese with 1 milk bucket in slot 0 and 3
         * brown mushrooms in slot 1 gives {1, 1, 0}.
         */
        public int[] allocation(Container jar) {
            LinkedHashMap<Item, Integer> left = new LinkedHashMap<>(cost());
            int[] used = new int[3];
            for (int slot = 0; slot < 3; slot++) {
                ItemStack stack = jar.getItem(slot);
                if (stack.isEmpty()) continue;
                if (!stack.getComponentsPatch().isEmpty() || !left.containsKey(stack.getItem())) return null;
                int n = Math.min(stack.getCount(), left.get(stack.getItem()));
                used[slot] = n;
                left.put(stack.getItem(), left.get(stack.getItem()) - n);
            }
            return left.values().stream().allMatch(count -> count == 0) ? used : null;
        }
    }

    /**
     * Builds a new list on each call; its order decides select's choice and the menu's preview
     * indices.
     */
    public static List<Recipe> all() {
        return List.of(
                new Recipe("pickled_roots", List.of(
                        new Input(Items.BEETROOT, 4),
                        new Input(Items.WATER_BUCKET, 1),
                        new Input(Items.SUGAR, 1)
                ), 4, Items.BUCKET),
                new Recipe("orchard_cordial", List.of(
                        new Input(Items.APPLE, 2),
                        new Input(Items.HONEY_BOTTLE, 1),
                        new Input(Items.GLASS_BOTTLE, 1)
                ), 2, Items.AIR),
                new Recipe("herb_cheese", List.of(
                        new Input(Items.MILK_BUCKET, 1),
                        new Input(Items.BROWN_MUSHROOM, 1)
                ), 2, Items.BUCKET),
                new Recipe("churned_butter", List.of(
                        new Input(Items.MILK_BUCKET, 1),
                        new Input(Items.HONEYCOMB, 1)
                ), 2, Items.BUCKET)
        );
    }

    public static List<Recipe> tanning() {
        return List.of(
                new Recipe("lined_leather", List.of(
                        new Input(Items.LEATHER, 4),
                        new Input(Items.WATER_BUCKET, 1),
                        new Input(MillCatalog.item("woven_fabric"), 1)
                ), 4, Items.BUCKET),
                new Recipe("ventilated_leather", List.of(
                        new Input(Items.LEATHER, 4),
                        new Input(Items.WATER_BUCKET, 1),
                        new Input(Items.STRING, 2)
                ), 4, Items.BUCKET)
        );
    }
    /**
     * Checks membership of the id in TanningCatalog.ITEMS.
     */
    public static boolean tanning(String id) { return TanningCatalog.ITEMS.contains(id); }
    /**
     * Fermentation recipes come first, then tanning, in an immutable list.
     */
    public static List<Recipe> catalog() {
        ArrayList<Recipe> out = new ArrayList<>(all());
        out.addAll(tanning());
        return List.copyOf(out);
    }

    public static List<Recipe> all(Container jar) {
        // Any container that is not a FermentEntity always gets the fermentation list.
        return jar instanceof FermentEntity entity && TanningRuntime.rack(entity) ? tanning() : all();
    }

    /**
     * Returns null when no recipe has the id.
     */
    public static Recipe at(String id) { return catalog().stream().filter(r -> r.id().equals(id)).findFirst().orElse(null); }
    /**
     * When several recipes fit, the first in list order wins.
     */
    public static Recipe select(Container jar) { return all(jar).stream().filter(r -> r.allocation(jar) != null).findFirst().orElse(null); }

    /**
     * Without a matching recipe, falls back to the first recipe whose result sits in output slots
     * 4–8, scanned in slot order, else index 0.
     */
    public static int preview(Container jar) {
        List<Recipe> recipes = all(jar);
        Recipe current = select(jar);
        if (current != null) return recipes.indexOf(current);
        for (int slot = 4; slot < 9; slot++)
            for (int i = 0; i < recipes.size(); i++)
                if (jar.getItem(slot).is(recipes.get(i).result())) return i;
        return 0;
    }

    /**
     * Accepts any non-empty, component-free stack of an item used by some recipe for this jar;
     * amounts are not checked.
     */
    public static boolean input(Container jar, ItemStack stack) {
        return !stack.isEmpty() && stack.getComponentsPatch().isEmpty()
                && all(jar).stream().flatMap(r -> r.inputs().stream()).anyMatch(i -> stack.is(i.item()));
    }

    /**
     * Same test against the whole catalog, ignoring jar type.
     */
    public static boolean input(ItemStack stack) {
        return !stack.isEmpty() && stack.getComponentsPatch().isEmpty()
                && catalog().stream().flatMap(r -> r.inputs().stream()).anyMatch(i -> stack.is(i.item()));
    }

    /**
     * Returns null if the inputs do not match or the outputs cannot hold the result and then the
     * remainder. Inputs are shrunk on the copies only after both placements succeed. pickled_roots
     * with 6 beetroot places 4 results and a bucket and leaves 2 beetroot.
     */
    static ArrayList<ItemStack> staged(FermentEntity jar, Recipe recipe) {
        int[] used = recipe.allocation(jar);
        if (used == null) return null;
        ArrayList<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < 9; i++) out.add(jar.getItem(i).copy());
        if (!put(out, new ItemStack(recipe.result(), recipe.count()))
                || recipe.remainder() != Items.AIR && !put(out, new ItemStack(recipe.remainder()))) return null;
        for (int i = 0; i < 3; i++) out.get(i).shrink(used[i]);
        return out;
    }

    /**
     * Two-pass fill limited to output slots 4–8: first top up matching stacks, then fill empty
     * slots. item shrinks in place, and true means it all fit.
     */
    private static boolean put(List<ItemStack> slots, ItemStack item) {
        for (int i = 4; i < 9 && !item.isEmpty(); i++) {
            ItemStack stack = slots.get(i);
            if (!ItemStack.isSameItemSameComponents(stack, item)) continue;
            int n = Math.min(item.getCount(), stack.getMaxStackSize() - stack.getCount());
            stack.grow(n);
            item.shrink(n);
        }
        for (int i = 4; i < 9 && !item.isEmpty(); i++) {
            if (!slots.get(i).isEmpty()) continue;
            int n = Math.min(item.getCount(), item.getMaxStackSize());
            slots.set(i, item.copyWithCount(n));
            item.shrink(n);
        }
        return item.isEmpty();
    }

    private FermentRecipes() { }
}
