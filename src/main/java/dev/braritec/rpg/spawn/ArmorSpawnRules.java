/*
 * Pure rules for armor-driven spawn variants: they map item ids to armor materials, turn four worn
 * pieces into a spawn ceiling in hundredths of a percent, and pick a variant from a roll between 0
 * and 9999.
 */
package dev.braritec.rpg.spawn;

import java.util.List;
import java.util.Map;

public final class ArmorSpawnRules {
   public enum Variant { NORMAL, REINFORCED, RESONANT_VETERAN }
   public static final List<String> MATERIALS = List.of("copper", "bronze", "iron", "steel", "diamond", "obsidian", "netherite");
   /**
    * Weights for chest, legs, head and feet sum to 100, so weighting per-material percent ceilings
    * yields hundredths: an iron chestplate alone, with iron at 20, gives 40 × 20 = 800.
    */
   public static final int[] WEIGHTS = {40, 30, 15, 15};
   public record Equipment(List<String> pieces) {
      public Equipment { pieces = List.copyOf(pieces); if (pieces.size() != 4) throw new IllegalArgumentException("Four armor slots"); }
      public boolean resonant() { return pieces.stream().allMatch("resonant_obsidian"::equals); }
      public int ceiling(Map<String, Integer> ceilings) {
         // A resonant piece in a mixed set counts as netherite, and unknown materials count as 0.
         if (resonant()) return ceilings.get("resonant_obsidian") * 100;
         var weighted = 0;
         for (var i = 0; i < 4; i++) weighted += WEIGHTS[i] * ceilings.getOrDefault(pieces.get(i).equals("resonant_obsidian") ? "netherite" : pieces.get(i), 0);
         return weighted;
      }
   }
   /**
    * Veteran rolls come first: with 1000 and 500, rolls 0–499 give a veteran, 500–999 a reinforced
    * mob, and the rest normal.
    */
   public static Variant choose(int ceilingHundredths, int veteranHundredths, int roll) {
      if (roll < 0 || roll >= 10_000 || ceilingHundredths < 0 || ceilingHundredths > 10_000 || veteranHundredths < 0 || veteranHundredths > ceilingHundredths) throw new IllegalArgumentException("Armor variant probability");
      return roll < veteranHundredths ? Variant.RESONANT_VETERAN : roll < ceilingHundredths ? Variant.REINFORCED : Variant.NORMAL;
   }
   /**
    * Only vanilla and mod namespaces are read; golden and chainmail count as bronze, starsteel as
    * diamond, and silver as steel.
    */
   public static String material(String item) {
      if (!item.startsWith("minecraft:") && !item.startsWith("braritec_rpg:")) return "";
      var path = item.substring(item.indexOf(':') + 1);
      if (path.startsWith("resonant_obsidian_")) return "resonant_obsidian";
      if (path.startsWith("golden_") || path.startsWith("chainmail_")) return "bronze";
      if (path.startsWith("starsteel_")) return "diamond";
      if (path.startsWith("silver_")) return "steel";
      for (var material : MATERIALS) if (path.startsWith(material + "_")) return material;
      return "";
   }
   private ArmorSpawnRules() {}
}
