/*
 * Turns an anvil's two inputs and its result into a repair quote, but only for pure repairs. A
 * pure repair is the damaged item mended by its repair material, or combined with an unenchanted
 * copy of the same item. Restored durability, materials consumed, the first item's enchantment
 * levels and whether the name changed go to AnvilRepairRules.calculate.
 */
package dev.braritec.rpg.repair;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class AnvilRepairQuote {
  private AnvilRepairQuote() {
  }

  public static boolean isPureRepair(ItemStack first, ItemStack second) {
    if (first.isEmpty() || second.isEmpty()
        || !first.isDamageableItem() || !first.isDamaged()) {
      return false;
    }
    if (first.isValidRepairItem(second)) {
      return true;
    }
    return first.getItem() == second.getItem()
        && second.isDamageableItem()
        && EnchantmentHelper.getEnchantmentsForCrafting(second).isEmpty();
  }

  public static Quote create(ItemStack first, ItemStack second, ItemStack result) {
    if (!isPureRepair(first, second) || result.isEmpty()) {
      // Null means no quote: not a pure repair, no result, or, checked below, no durability
      // regained.
      return null;
    }

    int restored = first.getDamageValue() - result.getDamageValue();
    if (restored <= 0) {
      return null;
    }

    int materialsUsed;
    if (first.isValidRepairItem(second)) {
      // Each material restores a quarter of the maximum, at least 1. A maximum of 250 gives 62, so
      // 130 restored uses ceil(130/62) = 3, capped by the stack size.
      int repairPerMaterial = Math.max(1, first.getMaxDamage() / 4);
      materialsUsed = Math.min(second.getCount(), ceilDiv(restored, repairPerMaterial));
    } else {
      materialsUsed = 1;
    }

    int enchantmentLevels = 0;
    for (var entry : EnchantmentHelper.getEnchantmentsForCrafting(first).entrySet()) {
      enchantmentLevels += entry.getIntValue();
    }

    boolean renamed = !first.getHoverName().getString().equals(result.getHoverName().getString());
    AnvilRepairRules.RepairCost cost = AnvilRepairRules.calculate(restored, first.getMaxDamage(),
        materialsUsed, enchantmentLevels, renamed);
    return new Quote(restored, first.getMaxDamage(), cost);
  }

  private static int ceilDiv(int numerator, int denominator) {
    // Correct only for a numerator of 1 or more, which restored > 0 guarantees.
    return 1 + (numerator - 1) / denominator;
  }

  public record Quote(int restoredDurability, int maximumDurability, AnvilRepairRules.RepairCost cost) {
  }
}
