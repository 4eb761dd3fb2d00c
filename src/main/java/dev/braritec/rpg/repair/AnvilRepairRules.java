/*
 * Prices a repair as a base of 1 plus durability, material, enchantment and rename parts, each
 * returned beside the total.
 */
package dev.braritec.rpg.repair;

public final class AnvilRepairRules {
  public static final int BASE_COST = 1;
  public static final int ENCHANTMENT_COST_CAP = 2;

  private AnvilRepairRules() {
  }

  public static RepairCost calculate(int restoredDurability, int maximumDurability, int materialsUsed,
      int totalEnchantmentLevels, boolean renamed) {
    if (restoredDurability <= 0 || maximumDurability <= 0 || materialsUsed <= 0 || totalEnchantmentLevels < 0) {
      throw new IllegalArgumentException("A repair must restore durability with at least one material");
    }
    // Share of the maximum restored, in thirds rounded up: 130 of 250 gives ceil(390/250) = 2, so
    // this part is always 1–3.
    int durabilityCost = ceilDiv(Math.min(restoredDurability, maximumDurability) * 3, maximumDurability);
    // One per 8 enchantment levels, rounded up and capped at 2; 10 levels give 2.
    int enchantmentCost = Math.min(ENCHANTMENT_COST_CAP, ceilDiv(totalEnchantmentLevels, 8));
    int renameCost = renamed ? 1 : 0;
    // Half the materials, rounded up: 3 gives 2.
    int materialCost = ceilDiv(materialsUsed, 2);
    int total = BASE_COST + durabilityCost + materialCost + enchantmentCost + renameCost;
    return new RepairCost(BASE_COST, durabilityCost, materialCost, enchantmentCost, renameCost, total);
  }

  private static int ceilDiv(int numerator, int denominator) {
    return numerator == 0 ? 0 : 1 + (numerator - 1) / denominator;
  }

  public record RepairCost(int base, int durability, int materials,
      int enchantments, int rename, int total) {
  }
}
