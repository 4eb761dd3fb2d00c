/*
 * Ranks materials from weakest to strongest. Each tier carries a door TNT count, a base hardness
 * and a material block id. Ordinal order is relied on elsewhere: the higher ordinal wins among
 * tags, and the lower ordinal wins for mixed slabs.
 */
package dev.braritec.rpg.fortification;

public enum FortificationTier {
  FRAGILE("fragile", 1, 1.5f, "minecraft:white_wool"),
  WOOD("wood", 2, 3f, "minecraft:oak_planks"),
  STONE("stone", 4, 6f, "minecraft:stone"),
  COPPER("copper", 6, 9f, "minecraft:copper_block"),
  GOLD("gold", 8, 12f, "minecraft:gold_block"),
  BRONZE("bronze", 10, 16f, "braritec_rpg:bronze_block"),
  IRON("iron", 12, 20f, "minecraft:iron_block"),
  STEEL("steel", 16, 26f, "braritec_rpg:steel_block"),
  DIAMOND("diamond", 20, 34f, "minecraft:diamond_block"),
  OBSIDIAN("obsidian", 24, 42f, "minecraft:obsidian"),
  NETHERITE("netherite", 28, 54f, "minecraft:netherite_block"),
  RESONANT_OBSIDIAN("resonant_obsidian", 32, 70f, "braritec_rpg:resonant_obsidian_block");

  public final String id;
  /**
   * The wall value is derived as double this, so STONE doors take 4 and walls take 8.
   */
  public final int doorTnt;
  public final float hardness;
  /**
   * Namespaced block id, written in the namespace:path form.
   */
  public final String material;

  FortificationTier(String id, int doorTnt, float hardness, String material) {
    this.id = id;
    this.doorTnt = doorTnt;
    this.hardness = hardness;
    this.material = material;
  }

  public int wallTnt() {
    return doorTnt * 2;
  }

  public String doorId() {
    return id + "_door";
  }

  public String gateId() {
    return id + "_arcane_gate";
  }

  /**
   * Only STEEL and the tiers above it return a nonzero value; every lower tier gets 0.
   */
  public int station() {
    return switch (this) {
      case STEEL -> 3;
      case DIAMOND, OBSIDIAN -> 5;
      case NETHERITE -> 6;
      case RESONANT_OBSIDIAN -> 7;
      default -> 0;
    };
  }
}
