/*
 * Holds the wounded-state tuning, read once from system properties when the class loads, with each
 * time limit clamped to a range and converted to ticks.
 */
package dev.braritec.rpg.industry.wounded;

public final class WoundedRules {
  public static final boolean ENABLED = Boolean.parseBoolean(
      System.getProperty("forest.wounded.enabled", "true"));
  public static final int BLEED_TICKS = seconds("bleedSeconds", 45, 10, 180);
  public static final int REVIVE_TICKS = seconds("reviveSeconds", 6, 3, 15);
  public static final int RECOVERY_TICKS = seconds("recoverySeconds", 60, 30, 300);
  public static final double REACH_SQUARED = 6.25D;

  private static int seconds(String key, int fallback, int min, int max) {
    // A missing or non-numeric property falls back to the default; for example, bleedSeconds=500
    // is clamped to 180, which gives 3600 ticks.
    return Math.clamp(Integer.getInteger("forest.wounded." + key, fallback), min, max) * 20;
  }

  private WoundedRules() {}
}
