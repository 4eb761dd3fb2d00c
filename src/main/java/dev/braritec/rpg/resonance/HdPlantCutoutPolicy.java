/*
 * Lists the plant texture paths that get cutout treatment: a vanilla set for the minecraft
 * namespace and a fixed forest set for braritec_rpg. The vanilla set is built once at class load
 * and then frozen. Its sources are a space-separated name list, per-family saplings and leaves,
 * numbered crop stages and coral variants. applies() picks the set by namespace and is also the
 * first check in HdItemCutoutPolicy.applies.
 */
package dev.braritec.rpg.resonance;

import java.util.HashSet;
import java.util.Set;

public final class HdPlantCutoutPolicy {
  private HdPlantCutoutPolicy() {
  }

  /**
   * vanilla() reads no other field, so building it before FOREST is declared is fine.
   */
  private static final Set<String> VANILLA = vanilla();
  private static final Set<String> FOREST = Set.of(
      "block/ecos/ash_bloom",
      "block/ecos/shell_fungus",
      "block/ecos/root_snare",
      "block/ecos/pale_lamp",
      "block/ecos/mist_reed",
      "block/ecos/hollow_sprout",
      "block/ecos/hanging_chorus",
      "block/ecos/dew_condenser");

  private static Set<String> vanilla() {
    Set<String> paths = new HashSet<>();

    // Each name must be separated by exactly one space, including the leading space of every
    // continued string; a missing space would fuse two names into one path.
    for (String name : ("short_grass tall_grass_top tall_grass_bottom short_dry_grass tall_dry_grass"
        + " fern large_fern_top large_fern_bottom dead_bush bush firefly_bush firefly_bush_emissive"
        + " dandelion golden_dandelion poppy blue_orchid allium azure_bluet red_tulip orange_tulip"
        + " white_tulip pink_tulip oxeye_daisy cornflower lily_of_the_valley wither_rose torchflower"
        + " closed_eyeblossom open_eyeblossom open_eyeblossom_emissive sunflower_front sunflower_back"
        + " sunflower_top sunflower_bottom lilac_top lilac_bottom peony_top peony_bottom"
        + " rose_bush_top rose_bush_bottom pink_petals pink_petals_stem wildflowers wildflowers_stem"
        + " cactus_flower spore_blossom spore_blossom_base sugar_cane brown_mushroom red_mushroom"
        + " crimson_fungus warped_fungus crimson_roots crimson_roots_pot warped_roots warped_roots_pot"
        + " nether_sprouts vine cave_vines cave_vines_lit cave_vines_plant cave_vines_plant_lit"
        + " weeping_vines weeping_vines_plant twisting_vines twisting_vines_plant glow_lichen"
        + " hanging_roots leaf_litter melon_stem pumpkin_stem attached_melon_stem attached_pumpkin_stem"
        + " bamboo_stage0 bamboo_large_leaves bamboo_small_leaves bamboo_singleleaf seagrass"
        + " tall_seagrass_top tall_seagrass_bottom kelp kelp_plant lily_pad pale_hanging_moss"
        + " pale_hanging_moss_tip pale_moss_carpet_side_tall pale_moss_carpet_side_small"
        + " big_dripleaf_top big_dripleaf_tip big_dripleaf_stem big_dripleaf_side"
        + " small_dripleaf_top small_dripleaf_side small_dripleaf_stem_top small_dripleaf_stem_bottom"
        + " azalea_side azalea_top flowering_azalea_side flowering_azalea_top"
        + " potted_azalea_bush_plant potted_azalea_bush_top potted_azalea_bush_side"
        + " potted_flowering_azalea_bush_plant potted_flowering_azalea_bush_top"
        + " potted_flowering_azalea_bush_side mangrove_propagule mangrove_propagule_hanging"
        + " shelf_mushroom_stage0 shelf_mushroom_stage1").split(" ")) {
      paths.add("block/" + name);
    }

    // Saplings and leaves use separate family lists because they differ, for example poplar has
    // one sapling but orange, yellow and red leaves.
    for (String family : Set.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "pale_oak", "cherry", "poplar")) {
      paths.add("block/" + family + "_sapling");
    }

    for (String family : Set.of(
        "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "pale_oak", "cherry",
        "mangrove", "azalea", "flowering_azalea", "orange_poplar", "yellow_poplar", "red_poplar")) {
      paths.add("block/" + family + "_leaves");
    }

    // Stages 0–3 for each family, for example block/carrots_stage3.
    for (String family : Set.of("carrots", "potatoes", "beetroots", "sweet_berry_bush")) {
      for (int stage = 0; stage < 4; stage++) {
        paths.add("block/" + family + "_stage" + stage);
      }
    }
    // Stage counts differ per crop: wheat 0–7, nether wart 0–2, torchflower crop 0–1.
    for (int stage = 0; stage < 8; stage++) {
      paths.add("block/wheat_stage" + stage);
    }
    for (int stage = 0; stage < 3; stage++) {
      paths.add("block/nether_wart_stage" + stage);
    }
    for (int stage = 0; stage < 2; stage++) {
      paths.add("block/torchflower_crop_stage" + stage);
    }
    // Pitcher crop names put an underscore before the number; the bottom runs 1–4, the top only
    // 3–4.
    for (int stage = 1; stage <= 4; stage++) {
      paths.add("block/pitcher_crop_bottom_stage_" + stage);
    }
    for (int stage = 3; stage <= 4; stage++) {
      paths.add("block/pitcher_crop_top_stage_" + stage);
    }

    // Five coral types, live and dead_ forms, and coral and coral_fan parts give 20 paths, for
    // example block/dead_brain_coral_fan.
    for (String coral : Set.of("tube", "brain", "bubble", "fire", "horn")) {
      for (String dead : Set.of("", "dead_")) {
        for (String part : Set.of("_coral", "_coral_fan")) {
          paths.add("block/" + dead + coral + part);
        }
      }
    }

    return Set.copyOf(paths);
  }

  public static boolean applies(String namespace, String path) {
    // A null namespace matches neither branch and gives false. The path must be non-null, because
    // the immutable sets from Set.of and Set.copyOf throw on contains(null).
    return "minecraft".equals(namespace)
        ? VANILLA.contains(path)
        : "braritec_rpg".equals(namespace) && FOREST.contains(path);
  }
}
