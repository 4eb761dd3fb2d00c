/*
 * Fixed set of morph forms, each with a numeric code, a string id used by CODEC and the tooltip
 * text, and an item name; knowledge maps CAT (code 1) to bit 1 and FOX (code 2) to bit 2.
 */
package dev.braritec.rpg.industry.morph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public enum MorphForm {
  CAT(1, "cat", "cat_veil"), FOX(2, "fox", "fox_veil");

  public final int code;
  public final String id;
  public final String item;

  MorphForm(int code, String id, String item) {
    this.code = code;
    this.id = id;
    this.item = item;
  }

  public static final Codec<MorphForm> CODEC = Codec.STRING.comapFlatMap(id -> {
    for (MorphForm f : values()) if (f.id.equals(id)) return DataResult.success(f);
    return DataResult.error(() -> "Unknown temporary form");
  }, f -> f.id);
  /**
   * Returns null for unknown codes.
   */
  public static MorphForm code(int value) { for (MorphForm f : values()) if (f.code == value) return f; return null; }
  // One knowledge bit per form code.
  public int knowledge() { return 1 << (code - 1); }
}
