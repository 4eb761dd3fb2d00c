/*
 * Static catalogue of the linked-world content: the biome names that LinkedTerrain selects, the
 * six affinities in SpellFormula.Affinity order, the machine, plant, material, enemy and fish
 * names, and the plain items. Every name is stored under the linked_ prefix in the braritec_rpg
 * namespace, so id("phase_glass") is braritec_rpg:linked_phase_glass. block and item look the
 * registered objects back up by that id, so they only work after FabricLinkedContent has run.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.industry.spell.SpellFormula;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class LinkedCatalog {
    /**
     * Bare biome names; the registry holds them as braritec_rpg:linked_<name>. LinkedTerrain.select
     * may return any of them, and LinkedLevelMixin looks every one up with getOrThrow.
     */
    public static final List<String> BIOMES = List.of(
            "cinnabar_galleries", "deep_root_gardens", "geode_cathedrals",
            "slag_canyons", "spore_groves",
            "firmament_lagoons", "glass_wastes");
    /**
     * Index i is SpellFormula.Affinity.values()[i], so LinkedLens.affinity, the switch FILTER and
     * the prepared item names all share one numbering; 6 is the "any" filter and has no entry.
     */
    public static final List<String> AFFINITIES = List.of("ember", "frost", "spark", "root", "tide", "echo");
    /**
     * Each name is one LinkedMachineBlock kind; "affinity_switch" and "dew_filter" are special and
     * the retort crafts.
     */
    public static final List<String> MACHINES = List.of("copper_retort", "affinity_switch", "dew_filter");
    /**
     * LinkedPlantBlock kinds. Names ending in "sapling" grow trees; the rest are harvested by hand
     * and give the item of the same name.
     */
    public static final List<String> PLANTS = List.of(
            "chorus_sapling", "ash_sapling", "chorus_bulb", "heat_mushroom",
            "root_fern", "cave_moss", "spore_flower");
    /**
     * Full-cube ground blocks laid by LinkedTerrain, plus the leaves grown by linked saplings.
     */
    public static final List<String> MATERIALS = List.of(
            "phase_glass", "deep_root_soil", "cinnabar_strata", "slag_stone",
            "spore_substrate", "firmament_limestone", "chorus_leaves", "ash_leaves");
    /**
     * Pillars left when an axe strips ecos chorus or ash bark (EcosBlock).
     */
    public static final List<String> PILLARS = List.of("stripped_chorus", "stripped_ash");
    public static final List<String> ENEMIES = List.of("sulfur_centipede", "wandering_smelter", "signal_devourer");
    /**
     * Each fish name is also a raw fish item caught by LinkedAngling, and name + "_bucket" is its
     * bucket.
     */
    public static final List<String> FISH = List.of("root_loach", "firmament_minnow", "geode_tetra");
    /**
     * Boat kinds; a name containing "chest" is a chest boat (LinkedEntities.boatBuild).
     */
    public static final List<String> BOATS = List.of("chorus_boat", "chorus_chest_boat", "ash_boat", "ash_chest_boat");
    /**
     * Items that are neither blocks, fish, buckets nor boats: the lens, the retort materials, the
     * stew, and the twelve prepared affinity flasks (focused and diffuse for each affinity).
     */
    public static final List<String> ITEMS = items();

    private static List<String> items() {
        ArrayList<String> out = new ArrayList<>(List.of("affinity_lens", "mineral_gel", "cloud_fiber", "chorus_stew"));
        for (String affinity : AFFINITIES) {
            out.add("prepared_" + affinity + "_focused");
            out.add("prepared_" + affinity + "_diffuse");
        }
        return List.copyOf(out);
    }

    /**
     * The linked_ prefix is added only when absent, so id("spore_groves") and
     * id("linked_spore_groves") give the same id.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path.startsWith("linked_") ? path : "linked_" + path);
    }

    public static Block block(String name) {
        return BuiltInRegistries.BLOCK.getValue(id(name));
    }

    public static Item item(String name) {
        return BuiltInRegistries.ITEM.getValue(id(name));
    }

    /**
     * Indices 0-5 name the affinity; any other value, including the switch's 6, reads as "any".
     */
    public static Component affinityName(int index) {
        return index >= 0 && index < AFFINITIES.size()
                ? SpellFormula.word(SpellFormula.Affinity.values()[index])
                : LinkedRuntime.text("affinity.any");
    }

    private LinkedCatalog() {}
}
