/*
 * Defines the recipes for a three-slot retort and finds the one that fits the current slot
 * contents. An Input pairs an item with a minimum count and an optional water test from
 * SpellFormula. Recipe.allocation works out how many items each slot gives up, so a caller can
 * both check a match and know what to consume. all() builds the recipe list once and caches it;
 * matching scans that list in order and returns the first recipe whose allocation succeeds.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.industry.spell.SpellFormula;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Mejora electiva de un elemento y filtrado ecológico. */
public final class LinkedRetortRecipes {
    /**
     * When water is set, the stack must also pass SpellFormula.water, which gates the TIDE
     * ingredient and nothing else in this list.
     */
    public record Input(Item item, int count, boolean water) {
        public boolean matches(ItemStack s) { return s.is(item) && s.getCount() >= count && (!water || SpellFormula.water(s)); }
    }

    public record Recipe(String id, List<Input> inputs, Item output, int count, Item remainder,
                         int ticks) {
        /**
         * Greedily takes each input from slots 0 to 2 in order, tracking per-slot usage so two
         * inputs of the same item cannot count the same items twice. Example: inputs slime 1 and
         * sulfur 2 over slots [sulfur 1, slime 3, sulfur 4] give used [1, 1, 1].
         */
        public int[] allocation(IntFunction<ItemStack> slots) {
            int[] used = new int[3];
            for (Input input : inputs) {
                int needed = input.count;
                for (int i = 0; i < 3 && needed > 0; i++) {
                    ItemStack s = slots.apply(i);
                    if (s.is(input.item) && (!input.water || SpellFormula.water(s))) {
                        int take = Math.min(needed, s.getCount() - used[i]);
                        used[i] += take;
                        needed -= take;
                    }
                }
                // One short input rejects the whole recipe at once, before the stray-item check.
                if (needed > 0) return null;
            }
            // Any non-empty slot whose item fits none of the inputs also rejects the recipe, so
            // leftover foreign items block crafting.
            for (int i = 0; i < 3; i++) {
                ItemStack s = slots.apply(i);
                if (!s.isEmpty() && inputs.stream().noneMatch(v -> s.is(v.item)
                        && (!v.water || SpellFormula.water(s)))) return null;
            }
            return used;
        }
        public boolean matches(IntFunction<ItemStack> slots) { return allocation(slots) != null; }
    }

    private static Input in(Item i, int n) { return new Input(i, n, false); }
    private static Item ordinary(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); }
    private static volatile List<Recipe> cached;

    /**
     * The list is built on first call and stored as an immutable copy; later calls return the same
     * list.
     */
    public static List<Recipe> all() {
        if (cached != null) return cached;
        ArrayList<Recipe> out = new ArrayList<>();
        // Each affinity yields a focused recipe (amethyst shard) and a diffuse one (mineral gel).
        // Only TIDE demands a watered ingredient and hands back a glass bottle as remainder.
        for (SpellFormula.Affinity affinity : SpellFormula.Affinity.values()) for (String mode : List.of("focused", "diffuse")) {
            String name = "prepared_" + SpellFormula.id(affinity) + "_" + mode;
            out.add(new Recipe(name, List.of(new Input(affinity.ingredient, 1, affinity == SpellFormula.Affinity.TIDE),
                    in(mode.equals("focused") ? Items.AMETHYST_SHARD : LinkedCatalog.item("mineral_gel"), 1),
                    in(Items.GLASS_BOTTLE, 1)), LinkedCatalog.item(name), 1,
                    affinity == SpellFormula.Affinity.TIDE ? Items.GLASS_BOTTLE : Items.AIR, 100));
        }
        out.add(new Recipe("gel_filter", List.of(in(Items.SLIME_BALL, 1), in(ordinary("minecraft:sulfur"), 2)), LinkedCatalog.item("mineral_gel"), 1, Items.AIR, 80));
        out.add(new Recipe("dew_filter", List.of(in(EcosCatalog.item("mist_silt"), 1), in(LinkedCatalog.item("mineral_gel"), 1),
                in(Items.GLASS_BOTTLE, 1)), EcosCatalog.item("dew_flask"), 1, Items.AIR, 80));
        out.add(new Recipe("spore_meal", List.of(in(LinkedCatalog.item("heat_mushroom"), 2), in(Items.BOWL, 1)), Items.MUSHROOM_STEW, 1, Items.AIR, 80));
        out.add(new Recipe("chorus_stew", List.of(in(LinkedCatalog.item("chorus_bulb"), 2), in(EcosCatalog.item("shell_fungus"), 1),
                in(Items.BOWL, 1)), LinkedCatalog.item("chorus_stew"), 1, Items.AIR, 80));
        out.add(new Recipe("resin_pigment", List.of(in(Items.RESIN_CLUMP, 2), in(LinkedCatalog.item("spore_flower"), 1)),
                Items.DYE.pick(DyeColor.MAGENTA), 2, Items.AIR, 60));
        out.add(new Recipe("mineral_fertilizer", List.of(in(ordinary("braritec_rpg:saltpeter"), 1), in(LinkedCatalog.item("mineral_gel"), 1),
                in(LinkedCatalog.item("deep_root_soil"), 1)), ordinary("braritec_rpg:mineral_fertilizer"), 3, Items.AIR, 80));
        cached = List.copyOf(out);
        return cached;
    }

    /**
     * List order decides ties: the prepared recipes come first, then the fixed ones. Returns null
     * when nothing fits.
     */
    public static Recipe matching(IntFunction<ItemStack> slots) {
        return all().stream().filter(r -> r.matches(slots)).findFirst().orElse(null);
    }

    private LinkedRetortRecipes() {}
}
