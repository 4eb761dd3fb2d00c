/*
 * Fixed catalogue of artifacts, each with a translation id, station, cost, cooldown in ticks and
 * field duration in ticks. The five-argument constructor prefixes the id with "dungeons2_", while
 * the six-argument one keeps it as given and ignores its boolean. original() goes by declaration
 * order instead. A kind with a positive duration places a field, and channel() fixes the use time
 * for three kinds.
 */
package dev.braritec.rpg.industry.artifact;

public enum ArtifactKind {
  PICNIC("picnic_basket", 3, 0, 100, 0),
  REGENERATION("totem_of_regeneration", 5, 2, 1_200, 140),
  SHIELDING("totem_of_shielding", 5, 2, 600, 140),
  HORN("humbling_horn", 4, 1, 400, 0),
  FOG("ender_fog", 6, 1, 600, 0),
  FROST("freezing_quiver", 4, 1, 400, 0),
  BREW("witch_brew", 5, 1, 500, 100),
  HONEY("honey_dipper", 4, 1, 400, 100),
  HARVESTER("soul_harvester", 7, 3, 900, 0),
  MINES("redstone_mine_launcher", 7, 2, 900, 240),
  FEATHER("dungeons_light_feather", 3, 1, 400, 0, true),
  IRON_HIDE("dungeons_iron_hide_amulet", 4, 2, 1_200, 0, true),
  GONG("dungeons_gong_of_weakening", 5, 2, 800, 0, true),
  LOVE("dungeons_love_medallion", 5, 2, 1_200, 0, true),
  MUSHROOM("dungeons_death_cap_mushroom", 4, 1, 800, 0, true),
  BOOTS("dungeons_boots_of_swiftness", 3, 1, 800, 0, true),
  LIGHTNING("dungeons_lightning_rod", 5, 2, 900, 40, true),
  BEACON("dungeons_corrupted_beacon", 7, 3, 900, 0, true),
  HEALER("dungeons_soul_healer", 6, 2, 900, 0, true),
  SEEDS("dungeons_corrupted_seeds", 4, 2, 700, 100, true);

  public final String id;
  public final int station;
  public final int cost;
  public final int cooldown;
  public final int duration;

  /**
   * In ticks; ArtifactLedger.spend turns it into 120 * 50 = 6000 ms.
   */
  public static final int GLOBAL_COOLDOWN = 120;

  public static final int MAX_FIELDS_PER_OWNER = 4;

  public static final int MAX_FIELDS_PER_LEVEL = 128;
  /**
   * Charges granted by FROST; the ledger codec also rejects stored values above it.
   */
  public static final int FROST_ARROWS = 4;
  public static final int FROST_DURATION = 200;

  ArtifactKind(String id, int station, int cost, int cooldown, int duration) {
    this.id = "dungeons2_" + id;
    this.station = station;
    this.cost = cost;
    this.cooldown = cooldown;
    this.duration = duration;
  }

  ArtifactKind(String id, int station, int cost, int cooldown, int duration, boolean original) {
    this.id = id;
    this.station = station;
    this.cost = cost;
    this.cooldown = cooldown;
    this.duration = duration;
  }

  public boolean original() {
    // Depends on declaration order: FEATHER and every constant after it count. Ordinals are also
    // saved and synched as kinds, so reordering changes saved fields.
    return ordinal() >= FEATHER.ordinal();
  }

  public int channel() {
    return this == HARVESTER || this == BEACON ? 40 : this == HEALER ? 32 : 0;
  }

  public boolean field() {
    return duration > 0;
  }
}
