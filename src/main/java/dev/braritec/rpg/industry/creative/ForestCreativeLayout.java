/*
 * Decides where each of the mod's items appears in the vanilla creative tabs, then rewrites those
 * tabs. placement turns one stack into a tab, an anchor item and a sort key, using only its
 * registry path, its class and its components. arrangePublishedCategories gathers every mod stack
 * already shown in the listed categories. For each tab's display list and search list it calls
 * arrange, which drops the mod stacks and re-inserts those whose placement names that tab,
 * directly after their anchor. The static tables are filled at class load and only read
 * afterwards.
 */
package dev.braritec.rpg.industry.creative;

import dev.braritec.rpg.building.ColoredBuildingCatalog;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.jewelry.JewelKind;
import dev.braritec.rpg.industry.mixin.CreativeTabContentsAccess;
import dev.braritec.rpg.inventory.InventoryItemKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.BaseEntityBlock;

/**
 * Assigns every forest item to a vanilla-tab slot next to a related vanilla
 * item.
 *
 * <p>Placement is computed from the item itself — its path and its components.
 */
public final class ForestCreativeLayout {
    /**
     * Registry namespace that marks an item as the mod's own. owns compares against it, and every
     * stack under it is pulled out of a tab and re-filed.
     */
    private static final String OWN = "braritec_rpg";
    /** Where an item goes: which tab, next to what, and in which order. */
    public record Placement(ResourceKey<CreativeModeTab> tab, Item anchor, int order) {}
    /** The vanilla categories whose contents get rearranged. */
    private static final List<ResourceKey<CreativeModeTab>> CATEGORIES = List.of(
            CreativeModeTabs.BUILDING_BLOCKS, CreativeModeTabs.COLORED_BLOCKS,
            CreativeModeTabs.NATURAL_BLOCKS, CreativeModeTabs.FUNCTIONAL_BLOCKS,
            CreativeModeTabs.REDSTONE_BLOCKS, CreativeModeTabs.TOOLS_AND_UTILITIES,
            CreativeModeTabs.COMBAT, CreativeModeTabs.FOOD_AND_DRINKS,
            CreativeModeTabs.INGREDIENTS, CreativeModeTabs.SPAWN_EGGS);
    /** Colored building block path → the vanilla material it sits beside. */
    private static final Map<String, String> COLORED = coloredShapes();

    /**
     * Built once during class initialisation from the catalog entries. If two entries share a
     * path, the later put replaces the earlier material. Map.copyOf gives an unmodifiable map and
     * throws if any path or material is null.
     */
    private static Map<String, String> coloredShapes() {
        HashMap<String, String> map = new HashMap<>();
        for (ColoredBuildingCatalog.Entry e : ColoredBuildingCatalog.ENTRIES) {
            map.put(e.path(), e.material());
        }
        return Map.copyOf(map);
    }

    /** Crafting stations the mod adds, and the vanilla item they sit beside. */
    private static final Map<String, Item> STATIONS = Map.ofEntries(
            Map.entry("spell_forge", Items.ENCHANTING_TABLE),
            Map.entry("essence_mirror", Items.ENCHANTING_TABLE),
            Map.entry("archive_table", Items.LECTERN),
            Map.entry("clan_table", Items.LECTERN),
            Map.entry("maturation_jar", Items.DECORATED_POT),
            Map.entry("drying_rack", Items.CAULDRON),
            Map.entry("electric_millstone", Items.SMOKER),
            Map.entry("electric_spinning_wheel", Items.LOOM),
            Map.entry("electric_screw_press", Items.STONECUTTER),
            Map.entry("linked_copper_retort", Items.BREWING_STAND),
            Map.entry("linked_dew_filter", Items.CAULDRON));

    /** Material prefixes, in tier order. */
    private static final List<String> MATERIALS = List.of(
            "wood", "wooden", "stone", "copper", "bronze", "iron", "steel",
            "gold", "golden", "silver", "diamond", "obsidian", "netherite",
            "resonant_obsidian", "starsteel");

    private ForestCreativeLayout() {}

    /**
     * True only for non-empty stacks whose item is registered under OWN. Empty stacks never count
     * as owned, so arrange keeps them among the other entries.
     */
    public static boolean owns(ItemStack stack) {
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(OWN);
    }

    private static Placement at(ResourceKey<CreativeModeTab> tab, Item anchor, int order) {
        return new Placement(tab, anchor, order);
    }

    /**
     * Looks the path up in the default (vanilla) namespace and returns the fallback when no such
     * item is registered. A composed name that does not exist, such as a tier and slot vanilla
     * lacks, still yields a usable anchor.
     */
    private static Item vanilla(String path, Item fallback) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : fallback;
    }

    /**
     * The material named by the path's prefix, or an empty string if none.
     */
    private static String family(String path) {
        // The loop below returns the first prefix in list order that matches, so "steel_helmet"
        // gives "steel". A prefix must be followed by an underscore, so "wooden_axe" gives
        // "wooden" and not "wood".
        if (path.startsWith("resonant_obsidian_")) {
            return "resonant_obsidian";
        }
        for (String material : MATERIALS) {
            if (path.startsWith(material + "_")) {
                return material;
            }
        }
        return "";
    }

    /**
     * Tier of an item from its material; items without a known material sort
     * last.
     */
    private static int rank(String path) {
        // The index in MATERIALS, for example 0 for "wood", 6 for "steel" and 14 for "starsteel".
        // An empty family is not in the list, so indexOf returns -1 and the item gets 100, after
        // every tiered item.
        int n = MATERIALS.indexOf(family(path));
        return n < 0 ? 100 : n;
    }

    /** The vanilla item of the matching tier for the given equipment slot. */
    private static Item equipmentAnchor(String path, String slot, Item fallback) {
        // Folds the mod's materials onto vanilla tiers. "bronze_chestplate" maps to "iron" and
        // looks up iron_chestplate, and "starsteel_boots" looks up netherite_boots. Any other
        // family, including an empty one, "diamond" and "obsidian", lands on diamond.
        String tier = switch (family(path)) {
            case "wood", "wooden" -> "wooden";
            case "stone" -> "stone";
            case "copper" -> "copper";
            case "gold", "golden" -> "golden";
            case "iron", "bronze", "steel", "silver" -> "iron";
            case "netherite", "resonant_obsidian", "starsteel" -> "netherite";
            default -> "diamond";
        };
        // When the composed name is not a registered vanilla item, the caller's fallback is
        // returned instead.
        return vanilla(tier + "_" + slot, fallback);
    }

    /**
     * Rules are tried top to bottom and the first match wins, so an earlier, narrower test shadows
     * any later one that would also fit. The order is usually the material rank, but colored
     * blocks and redstone devices compute their own values. defaultTab is only used by the final
     * catch-all. arrange calls this again for filtering, sorting and anchoring, so the result is
     * recomputed each time rather than stored.
     */
    public static Placement placement(ItemStack stack, ResourceKey<CreativeModeTab> defaultTab) {
        Item item = stack.getItem();
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        int order = rank(path);

        if (path.equals("cat_veil") || path.equals("fox_veil") || path.equals("chorus_drake_relic")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.SPYGLASS, order);
        }
        if (path.equals("cargo_wrap") || path.equals("sealed_cargo")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.BUNDLE, order);
        }
        if (path.equals("household_book")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.WRITABLE_BOOK, order);
        }
        // Tested by class as well as by suffix, so a spawn egg lands in SPAWN_EGGS even if its
        // path does not end in "_spawn_egg".
        if (item instanceof SpawnEggItem || path.endsWith("_spawn_egg")) {
            return at(CreativeModeTabs.SPAWN_EGGS, Items.ZOMBIE_SPAWN_EGG, order);
        }
        if (COLORED.containsKey(path)) {
            String family = COLORED.get(path);
            Item anchorItem = vanilla(family, Items.TERRACOTTA);
            // Shapes beside one vanilla material keep a fixed sequence regardless of tier: stairs
            // 1, slabs 2, everything else 3. A path ending "_slab" therefore sorts between the
            // stairs and the full block of the same anchor.
            int o = path.endsWith("_stairs") ? 1 : path.endsWith("_slab") ? 2 : 3;
            return at(CreativeModeTabs.COLORED_BLOCKS, anchorItem, o);
        }
        // Artifact and jewel ids are found by comparing each enum constant's id with the path.
        // These items go beside the totem in COMBAT before the weapon suffix tests below can claim
        // them.
        if (path.equals("dissonance_chime") || path.equals("carmine_seal")
                || Arrays.stream(ArtifactKind.values()).anyMatch(a -> a.id.equals(path))
                || Arrays.stream(JewelKind.values()).anyMatch(j -> j.id.equals(path))) {
            return at(CreativeModeTabs.COMBAT, Items.TOTEM_OF_UNDYING, order);
        }
        if (path.endsWith("_sword") || path.endsWith("_spear") || path.endsWith("_dagger")
                || path.endsWith("_greatsword") || path.endsWith("_halberd") || path.endsWith("_flail")) {
            // Flails go beside the mace. Spears and halberds look for the tier's spear and the
            // rest for the tier's sword; both fall back to the diamond sword when that vanilla
            // name is not registered.
            Item anchor = path.endsWith("_flail")
                    ? Items.MACE
                    : equipmentAnchor(path, path.endsWith("_spear") || path.endsWith("_halberd")
                            ? "spear" : "sword", Items.DIAMOND_SWORD);
            return at(CreativeModeTabs.COMBAT, anchor, order);
        }
        if (path.endsWith("_helmet") || path.endsWith("_chestplate")
                || path.endsWith("_leggings") || path.endsWith("_boots")) {
            // The slot is the last underscore segment, so "copper_leggings" gives "leggings". It
            // anchors on copper_leggings if that is registered, otherwise on the diamond
            // chestplate.
            String slot = path.substring(path.lastIndexOf('_') + 1);
            return at(CreativeModeTabs.COMBAT, equipmentAnchor(path, slot, Items.DIAMOND_CHESTPLATE), order);
        }
        // The underscore in the suffix keeps "iron_pickaxe" from matching "_axe", because the
        // character before "axe" there is k.
        for (String tool : List.of("pickaxe", "axe", "shovel", "hoe")) {
            if (path.endsWith("_" + tool)) {
                return at(CreativeModeTabs.TOOLS_AND_UTILITIES,
                        equipmentAnchor(path, tool, Items.IRON_PICKAXE), order);
            }
        }
        if (path.endsWith("_shield")) {
            return at(CreativeModeTabs.COMBAT, Items.SHIELD, order);
        }
        if (path.endsWith("_bow") || path.endsWith("_crossbow")) {
            return at(CreativeModeTabs.COMBAT, path.endsWith("_crossbow") ? Items.CROSSBOW : Items.BOW, order);
        }
        if (path.endsWith("_arrow") || path.equals("mooring_bolt")) {
            return at(CreativeModeTabs.COMBAT, Items.ARROW, order);
        }
        if (path.endsWith("_staff") || path.endsWith("_wand") || path.endsWith("_effigy")
                || path.contains("spell_scroll") || path.equals("carmine_seal")
                || path.equals("countermagic_focus")) {
            return at(CreativeModeTabs.COMBAT, Items.TOTEM_OF_UNDYING, order);
        }
        if (path.endsWith("_tnt") || path.endsWith("_charge") || path.equals("electric_mooring_ballista")
                || path.equals("electric_siege_ram") || path.equals("electric_support_catapult")
                || path.startsWith("ram_head_")) {
            // TNT goes to the redstone tab beside vanilla TNT. Charges, the named siege machines
            // and ram heads go to combat beside the crossbow.
            return at(path.endsWith("_tnt") ? CreativeModeTabs.REDSTONE_BLOCKS : CreativeModeTabs.COMBAT,
                    path.endsWith("_tnt") ? Items.TNT : Items.CROSSBOW, order);
        }
        if (STATIONS.containsKey(path)) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, STATIONS.get(path), order);
        }
        if (path.startsWith("electric_") || path.startsWith("rune_")
                || path.equals("linked_affinity_switch") || path.equals("block_placer")
                || path.equals("block_breaker") || path.equals("arcane_herding_core")
                || path.equals("living_redstone_probe")) {
            // Detectors and collectors sit beside the daylight detector, batteries and generators
            // beside the redstone block, and everything else beside the comparator.
            Item anchor = path.endsWith("_detector") || path.endsWith("_collector")
                    ? Items.DAYLIGHT_DETECTOR
                    : (path.contains("battery") || path.endsWith("_generator"))
                            ? Items.REDSTONE_BLOCK : Items.COMPARATOR;
            // Rain, storm and lunar detectors take the fixed orders 1 to 3, and every other device
            // is shifted by 10: a steel device gets 16 and one with no material gets 110. On a
            // shared anchor the three detectors therefore come before any other device.
            int detector = path.endsWith("rain_detector") ? 1
                    : path.endsWith("storm_detector") ? 2
                    : path.endsWith("lunar_detector") ? 3 : 10 + order;
            return at(CreativeModeTabs.REDSTONE_BLOCKS, anchor, detector);
        }
        if (path.endsWith("_button") || path.endsWith("_pressure_plate")) {
            return at(CreativeModeTabs.REDSTONE_BLOCKS,
                    path.endsWith("_button") ? Items.OAK_BUTTON : Items.OAK_PRESSURE_PLATE, order);
        }
        if (path.endsWith("_boat")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES,
                    path.endsWith("_chest_boat") ? Items.OAK_CHEST_BOAT : Items.OAK_BOAT, order);
        }
        if (path.endsWith("_bucket")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.COD_BUCKET, order);
        }
        // Food is recognised by its FOOD component rather than its path. Raw or cooked items go
        // beside cooked cod, bread or dough beside bread, and other food beside rabbit stew.
        // Because this comes first, an edible "dough" never reaches the ingredient rule below.
        if (stack.has(DataComponents.FOOD)) {
            Item anchor = path.contains("raw_") || path.contains("cooked_")
                    ? Items.COOKED_COD
                    : path.contains("bread") || path.contains("dough")
                            ? Items.BREAD : Items.RABBIT_STEW;
            return at(CreativeModeTabs.FOOD_AND_DRINKS, anchor, order);
        }
        if (path.startsWith("linked_prepared_") || path.endsWith("_draught") || path.endsWith("_cordial")) {
            return at(CreativeModeTabs.FOOD_AND_DRINKS, Items.POTION, order);
        }
        // A non-null spec anchors the item on the base block of its material family.
        MaterialStations.Spec station = MaterialStations.of(stack);
        if (station != null) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, station.family().base.asItem(), order);
        }
        if (path.endsWith("_crafting_table")) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.CRAFTING_TABLE, order);
        }
        if (path.startsWith("profession_") && path.endsWith("_table")) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.LECTERN, order);
        }
        if (path.startsWith("spawner_")) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.SPAWNER, order);
        }
        if (path.contains("ender_chest")) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.ENDER_CHEST, order);
        }
        if (path.endsWith("storage_chest") || path.equals("community_depot")) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.CHEST, order);
        }
        if (path.endsWith("_wayplate")) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.LODESTONE, order);
        }
        if (path.endsWith("_glass")) {
            return at(CreativeModeTabs.BUILDING_BLOCKS, Items.GLASS, order);
        }
        if (path.endsWith("_ladder")) {
            return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.LADDER, order);
        }
        if (path.endsWith("_door") || path.endsWith("_trapdoor") || path.endsWith("_arcane_gate")) {
            Item anchor = path.startsWith("linked_")
                    ? (path.endsWith("_trapdoor") ? Items.OAK_TRAPDOOR : Items.OAK_DOOR)
                    : (path.endsWith("_trapdoor") ? Items.IRON_TRAPDOOR : Items.IRON_DOOR);
            return at(CreativeModeTabs.BUILDING_BLOCKS, anchor, order);
        }
        // The last underscore segment names the vanilla counterpart, so "linked_ash_planks" gives
        // "planks" and anchors on oak_planks. Items with these prefixes that are neither leaves,
        // saplings nor block items fall through to the rules below.
        if (path.startsWith("linked_ash_") || path.startsWith("linked_chorus_") || path.startsWith("linked_stripped_")) {
            String wood = path.substring(path.lastIndexOf('_') + 1);
            if (wood.equals("sapling") || wood.equals("leaves")) {
                return at(CreativeModeTabs.NATURAL_BLOCKS,
                        wood.equals("leaves") ? Items.OAK_LEAVES : Items.OAK_SAPLING, order);
            }
            if (item instanceof BlockItem) {
                // For "linked_ash_fence_gate" the last segment is only "gate", so the two-word
                // suffix is restored. Any name with no oak equivalent falls back to the oak log.
                String oakLike = path.endsWith("fence_gate") ? "fence_gate" : wood;
                return at(CreativeModeTabs.BUILDING_BLOCKS, vanilla("oak_" + oakLike, Items.OAK_LOG), order);
            }
        }
        if (path.endsWith("_ore")) {
            // Strips a "nether_" or "end_" prefix and then prefers the deepslate variant.
            // "nether_gold_ore" tries deepslate_gold_ore, then gold_ore, then iron ore; the inner
            // lookup runs first, whether or not the deepslate name exists.
            String base = path.startsWith("nether_")
                    ? path.substring("nether_".length())
                    : path.startsWith("end_") ? path.substring("end_".length()) : path;
            return at(CreativeModeTabs.NATURAL_BLOCKS, vanilla("deepslate_" + base, vanilla(base, Items.IRON_ORE)), order);
        }
        // Generic block rule after all the named cases. Any block with a block entity goes beside
        // the crafting table, plant-like names go to the natural tab, and the rest go to building
        // blocks.
        if (item instanceof BlockItem blockItem) {
            if (blockItem.getBlock() instanceof BaseEntityBlock) {
                return at(CreativeModeTabs.FUNCTIONAL_BLOCKS, Items.CRAFTING_TABLE, order);
            }
            if (path.contains("sapling") || path.contains("leaves") || path.contains("mushroom")
                    || path.contains("fern") || path.contains("flower") || path.contains("reed")
                    || path.contains("soil") || path.contains("moss")) {
                return at(CreativeModeTabs.NATURAL_BLOCKS, Items.FERN, order);
            }
            // Resonant obsidian blocks sit beside obsidian, other names ending "_block" beside the
            // iron block, and everything else beside stone bricks.
            Item anchor = path.startsWith("resonant_obsidian_") ? Items.OBSIDIAN
                    : path.endsWith("_block") ? Items.IRON_BLOCK : Items.STONE_BRICKS;
            return at(CreativeModeTabs.BUILDING_BLOCKS, anchor, order);
        }
        if (path.endsWith("_spyglass") || path.endsWith("_lens") || path.contains("tuning_fork")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.SPYGLASS, order);
        }
        if (path.contains("backpack") || path.endsWith("_quiver")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.BUNDLE, order);
        }
        if (path.endsWith("_flask") || path.contains("bandage")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.MILK_BUCKET, order);
        }
        if (path.contains("whistle") || path.endsWith("_command_baton") || path.contains("code_lock")) {
            return at(CreativeModeTabs.TOOLS_AND_UTILITIES, Items.LEAD, order);
        }
        if (path.endsWith("_tunic") || path.endsWith("_trousers")) {
            return at(CreativeModeTabs.INGREDIENTS, Items.LEATHER, order);
        }
        if (path.startsWith("faceted_")) {
            return at(CreativeModeTabs.INGREDIENTS,
                    path.endsWith("quartz") ? Items.QUARTZ : Items.AMETHYST_SHARD, order);
        }
        // Leather names go beside leather, textile names beside string, and the rest beside the
        // iron ingot.
        if (path.contains("ingot") || path.startsWith("raw_") || path.endsWith("_fragment")
                || path.endsWith("_crystal") || path.startsWith("faceted_") || path.contains("leather")
                || path.contains("fabric") || path.contains("yarn") || path.contains("fiber")
                || path.endsWith("_template") || path.endsWith("_reinforcement")
                || path.equals("flour") || path.equals("dough") || path.equals("pressed_briquette")) {
            Item anchor = path.contains("leather") ? Items.LEATHER
                    : path.contains("fabric") || path.contains("yarn") || path.contains("fiber")
                            ? Items.STRING : Items.IRON_INGOT;
            return at(CreativeModeTabs.INGREDIENTS, anchor, order);
        }
        // Catch-all: the item stays in the tab where it was first seen, with an anchor picked from
        // that tab. Tabs other than the three named here use the compass.
        Item anchor = defaultTab.equals(CreativeModeTabs.INGREDIENTS) ? Items.AMETHYST_SHARD
                : defaultTab.equals(CreativeModeTabs.FUNCTIONAL_BLOCKS) ? Items.CRAFTING_TABLE
                : defaultTab.equals(CreativeModeTabs.COMBAT) ? Items.TOTEM_OF_UNDYING : Items.COMPASS;
        return at(defaultTab, anchor, order);
    }

    /** One published entry, with everything needed to re-file it. */
    private static final class Published {
        /**
         * The first stack seen for this key. Every later matching copy, in other tabs or in search
         * lists, is folded into this entry.
         */
        final ItemStack stack;
        /**
         * The category the stack was first found in, passed to placement as its default tab.
         */
        final ResourceKey<CreativeModeTab> fallback;
        /**
         * Set when the stack appeared in some display list; only such entries are re-inserted into
         * display lists.
         */
        boolean parent;
        /**
         * Set when the stack appeared in some search list. This controls re-insertion into search
         * lists independently of parent.
         */
        boolean search;
        Published(ItemStack stack, ResourceKey<CreativeModeTab> fallback) {
            this.stack = stack;
            this.fallback = fallback;
        }
    }

    /**
     * Rewrites the display and search contents of every category tab so each
     * of the mod's items sits beside its anchor, in rank order.
     */
    public static void arrangePublishedCategories() {
        // Insertion order follows CATEGORIES and then each list's order. The stable sort in
        // arrange keeps this order among entries with equal order and path.
        LinkedHashMap<InventoryItemKey, Published> published = new LinkedHashMap<>();
        LinkedHashMap<ResourceKey<CreativeModeTab>, CreativeModeTab> tabs = new LinkedHashMap<>();
        for (ResourceKey<CreativeModeTab> category : CATEGORIES) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(category.identifier());
            // A missing tab is skipped in both passes, so its contents are neither read nor
            // rewritten.
            if (tab == null) {
                continue;
            }
            tabs.put(category, tab);
            // The display list is read first, then the search list, so a stack seen in both gets
            // one entry with both flags set.
            for (boolean search : List.of(false, true)) {
                Collection<ItemStack> source = search
                        ? tab.getSearchTabDisplayItems() : tab.getDisplayItems();
                for (ItemStack stack : source) {
                    if (!owns(stack)) {
                        continue;
                    }
                    // computeIfAbsent keeps the first stack and its category; a later match only
                    // sets another flag.
                    Published entry = published.computeIfAbsent(
                            new InventoryItemKey(stack), k -> new Published(stack, category));
                    if (search) {
                        entry.search = true;
                    } else {
                        entry.parent = true;
                    }
                }
            }
        }
        // When no mod stacks are found anywhere, every tab is left untouched.
        if (published.isEmpty()) {
            return;
        }
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> entry : tabs.entrySet()) {
            ResourceKey<CreativeModeTab> category = entry.getKey();
            CreativeModeTab tab = entry.getValue();

            // Every tab is rebuilt from the full set of gathered entries, so a stack first seen in
            // one tab moves to another when its placement names that tab. It disappears from the
            // original tab because arrange removes all mod stacks.
            Collection<ItemStack> parent = arrange(
                    tab.getDisplayItems(), category, published.values(), false);
            // The search result goes through a type-and-components set, which keeps only the first
            // of any stacks with equal item and components. The display list is handed on exactly
            // as returned.
            Set<ItemStack> search = ItemStackLinkedSet.createTypeAndComponentsSet();
            search.addAll(arrange(
                    tab.getSearchTabDisplayItems(), category, published.values(), true));
            ((CreativeTabContentsAccess) tab).forest$displayItems(parent);
            ((CreativeTabContentsAccess) tab).forest$searchItems(search);
        }
    }

    /**
     * Rebuilds one tab's list: the mod's items that belong to it are slotted
     * <b>directly after their anchor</b>, in rank order.
     */
    private static Collection<ItemStack> arrange(
            Collection<ItemStack> original, ResourceKey<CreativeModeTab> into,
            Collection<Published> published, boolean search) {
        // Non-mod stacks keep their relative order. All of this mod's stacks are removed here and
        // only re-added if they belong to this tab.
        List<ItemStack> others = original.stream().filter(s -> !owns(s)).toList();
        ArrayList<Published> mine = new ArrayList<>();
        for (Published item : published) {
            // An entry qualifies only if it was seen in the same kind of list (display or search)
            // somewhere and its placement targets this tab.
            if ((search ? item.search : item.parent)
                    && placement(item.stack, item.fallback).tab().equals(into)) {
                mine.add(item);
            }
        }
        // Sorted by placement order, then by registry path. The sort is stable, so stacks of the
        // same item keep their gathering order, and each anchor group built below inherits this
        // order.
        mine.sort(Comparator
                .comparingInt((Published s) -> placement(s.stack, s.fallback).order())
                .thenComparing(s -> BuiltInRegistries.ITEM.getKey(s.stack.getItem()).getPath()));

        // index of each remaining item, used to find anchors
        HashMap<Item, Integer> anchorAt = new HashMap<>();
        // If an item occurs more than once, the later put wins, so mod stacks go after its last
        // occurrence.
        for (int i = 0; i < others.size(); i++) {
            anchorAt.put(others.get(i).getItem(), i);
        }
        HashMap<Integer, List<ItemStack>> after = new HashMap<>();
        for (Published item : mine) {
            Placement at = placement(item.stack, item.fallback);
            // -1 marks an anchor that is absent from this tab's remaining list.
            int slot = anchorAt.getOrDefault(at.anchor(), -1);
            after.computeIfAbsent(slot, k -> new ArrayList<>()).add(item.stack);
        }
        ArrayList<ItemStack> ordered = new ArrayList<>();
        // anything whose anchor is not in the tab leads the section
        ordered.addAll(after.getOrDefault(-1, List.of()));
        // For example, with others [A, B], X anchored on B and Y on an absent item, the result is
        // [Y, A, B, X].
        for (int i = 0; i < others.size(); i++) {
            ordered.add(others.get(i));
            ordered.addAll(after.getOrDefault(i, List.of()));
        }
        return ordered;
    }
}
