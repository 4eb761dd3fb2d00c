/*
 * Maps a profession level to a named tier by minimum level and gives each tier a translation key.
 */
package dev.braritec.rpg.profession;

public enum ProfessionTier {
  NOVICE(0, "novice"),
  APPRENTICE(5, "apprentice"),
  JOURNEYMAN(15, "journeyman"),
  EXPERT(30, "expert"),
  MASTER(50, "master");

  private final int minimumLevel;
  private final String id;
  ProfessionTier(int minimumLevel, String id) {
    this.minimumLevel = minimumLevel;
    this.id = id;
  }

  public int minimumLevel() { return minimumLevel; }
  public String translationKey() { return "profession.braritec_rpg.tier." + id; }

  public static ProfessionTier forLevel(int level) {
    ProfessionTier result = NOVICE;
    // Thresholds rise in declaration order, so the last match wins: level 20 passes 0, 5 and 15
    // and gives JOURNEYMAN, and a negative level stays NOVICE.
    for (ProfessionTier tier : values()) if (level >= tier.minimumLevel) result = tier;
    return result;
  }
}
