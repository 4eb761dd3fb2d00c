/*
 * Decides which item and vanilla texture paths get hard-edged alpha, and applies that cutoff to
 * pixels. applies() checks the plant policy first. It then checks a per-namespace set built once
 * at class load: vanilla tools, bows, crops and flowers for minecraft, and the mod's tools, wands,
 * staffs and materials for braritec_rpg. solidArgb() then snaps each pixel of an accepted
 * texture to fully transparent or fully opaque at the FIRST_VISIBLE_ALPHA threshold.
 */
package dev.braritec.rpg.resonance;

import java.util.HashSet;
import java.util.Set;

public final class HdItemCutoutPolicy {
  public static final int FIRST_VISIBLE_ALPHA = 128;

  private HdItemCutoutPolicy() {
  }

  private static final Set<String> TOOLS = Set.of(
      "sword", "pickaxe", "axe", "shovel", "hoe", "spear", "wand", "staff");

  private static final Set<String> TOOL_MATERIALS = Set.of(
      "bronze", "steel", "obsidian", "resonant_obsidian");

  private static final Set<String> MAGIC_MATERIALS = Set.of(
      "wood", "stone", "copper", "gold", "bronze", "iron",
      "steel", "diamond", "obsidian", "netherite", "resonant_obsidian");

  private static final Set<String> MATERIALS = Set.of(
      "item/tin_ingot",
      "item/silver_ingot",
      "item/bronze_ingot",
      "item/steel_ingot",
      "item/steel_billet",
      "item/obsidian_plate",
      "item/enchanted_stone");

  private static final Set<String> PHYSICAL_BOWS = Set.of(
      "item/bow",
      "item/bow_pulling_0",
      "item/bow_pulling_1",
      "item/bow_pulling_2");

  /**
   * Static initializers run in declaration order, so every set the builders read must be declared
   * above this line; moved below, it would still be null while these run.
   */
  private static final Set<String> SOLID_PATHS = solidPaths();
  private static final Set<String> VANILLA_SOLID_PATHS = vanillaSolidPaths();

  private static Set<String> solidPaths() {
    Set<String> paths = new HashSet<>(MATERIALS);
    for (String tool : Set.of("ecos/chitin_spear", "ecos/mooring_needle", "living/mason_trowel",
        "living/workshop_wrench", "living/quiver", "living/layout_cord", "living/redstone_probe", "copper_tuning_fork")) {
      paths.add("item/" + tool);
    }
    for (String material : TOOL_MATERIALS) {
      for (String tool : TOOLS) {
        // Four materials by eight tool names give 32 paths, for example
        // item/resonant_obsidian_staff.
        paths.add("item/" + material + "_" + tool);
      }
    }
    for (String material : MAGIC_MATERIALS) {
      // Wand and staff paths already added by the cross product above simply merge in the set.
      paths.add("item/" + material + "_wand");
      paths.add("item/" + material + "_staff");
    }
    // Set.copyOf yields an unmodifiable set, so the paths cannot change after load.
    return Set.copyOf(paths);
  }

  private static Set<String> vanillaSolidPaths() {
    Set<String> paths = new HashSet<>(PHYSICAL_BOWS);
    for (String tool : Set.of("crossbow_standby", "crossbow_pulling_0", "crossbow_pulling_1",
        "crossbow_pulling_2", "crossbow_arrow", "crossbow_firework", "fishing_rod",
        "fishing_rod_cast", "flint_and_steel", "shears", "brush", "mace", "trident",
        "carrot_on_a_stick", "warped_fungus_on_a_stick")) {
      paths.add("item/" + tool);
    }
    paths.addAll(Set.of("item/stick", "item/sweet_berries", "item/glow_berries"));
    paths.addAll(Set.of("block/beetroots_stage0", "block/beetroots_stage1", "block/beetroots_stage2", "block/beetroots_stage3"));
    for (String flower : Set.of("dandelion", "golden_dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
        "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
        "wither_rose", "torchflower", "closed_eyeblossom", "open_eyeblossom", "open_eyeblossom_emissive",
        "sunflower_front", "sunflower_back", "sunflower_top", "sunflower_bottom", "lilac_top", "lilac_bottom",
        "peony_top", "peony_bottom", "rose_bush_top", "rose_bush_bottom", "pink_petals", "wildflowers",
        "cactus_flower", "spore_blossom", "spore_blossom_base", "pitcher_crop_top_stage_3", "pitcher_crop_top_stage_4",
        "pitcher_crop_bottom_stage_3", "pitcher_crop_bottom_stage_4")) {
      paths.add("block/" + flower);
    }
    paths.add("item/wooden_spear_in_hand");
    for (String tool : Set.of("sword", "pickaxe", "axe", "shovel", "hoe")) {
      for (String state : Set.of("exposed", "weathered", "oxidized")) {
        paths.add("item/" + state + "_copper_" + tool);
      }
      // Adds damaged0 to damaged2 for each plain copper tool, for example
      // item/copper_axe_damaged1.
      for (int damage = 0; damage < 3; damage++) {
        paths.add("item/copper_" + tool + "_damaged" + damage);
      }
    }
    for (String material : Set.of("wooden", "stone", "copper", "golden", "iron", "diamond", "netherite")) {
      paths.add("item/" + material + "_spear_in_hand");
      // Seven materials by six tools, plus each material's spear_in_hand, for example
      // item/golden_spear.
      for (String tool : Set.of("sword", "pickaxe", "axe", "shovel", "hoe", "spear")) {
        paths.add("item/" + material + "_" + tool);
      }
    }
    return Set.copyOf(paths);
  }

  public static boolean applies(String namespace, String path) {
    // A plant match counts first, so a path listed in either policy is accepted; namespaces other
    // than the two below fall through to false.
    if (HdPlantCutoutPolicy.applies(namespace, path)) {
      return true;
    }
    if ("minecraft".equals(namespace)) {
      return VANILLA_SOLID_PATHS.contains(path);
    }
    if (!"braritec_rpg".equals(namespace)) {
      return false;
    }
    return SOLID_PATHS.contains(path);
  }

  public static boolean transparent(int alpha) {
    return alpha < FIRST_VISIBLE_ALPHA;
  }

  public static int solidArgb(int argb) {
    // The unsigned shift yields alpha 0–255, where a signed shift would turn alpha 128 and above
    // negative and mark it transparent. For example, 0x7F112233 has alpha 127 and becomes
    // 0x00112233, while 0x80112233 becomes 0xFF112233. RGB is kept either way.
    return transparent(argb >>> 24) ? argb & 0x00FF_FFFF : argb | 0xFF00_0000;
  }
}
