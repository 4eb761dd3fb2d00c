/*
 * Keeps one entity tag per effect kind on a player, holding how many ticks of poison or wither
 * still count as applied by another player. observed writes or extends the marker when such an
 * effect lands, tick counts it down, removed clears it, and active reports combat state from it
 * while the effect is present. Duplicate or unparsable markers are never rewritten; active treats
 * them as still in combat.
 */
package dev.braritec.rpg.combat;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;

/**
 * Tracks the remaining PvP-attributed time of poison and wither effects in
 * entity tags.
 */
public final class CombatEffectContext {
  /**
   * Markers read PREFIX + kind + ":" + ticks, for example PREFIX + "poison:100".
   */
  private static final String PREFIX = "forest_pvp_effect_context_v1:";

  private static String kind(MobEffectInstance effect) {
    // Effects other than poison and wither have no kind and are ignored by every method.
    return effect.is(MobEffects.POISON) ? "poison" : effect.is(MobEffects.WITHER) ? "wither" : "";
  }

  /** Records or extends the PvP marker when another player applies poison or wither. */
  public static void observed(ServerPlayer target, MobEffectInstance effect, Entity source) {
    String kind = kind(effect);
    if (kind.isEmpty()) { return; }
    UUID owner = CombatAttribution.playerId(source);
    // Environment, self, and non-player owners are not recorded.
    if (owner == null || owner.equals(target.getUUID())) { return; }
    MobEffectInstance actual = target.getEffect(effect.getEffect());
    // The marker is written only when the target actually holds the effect after it was applied.
    if (actual == null) { return; }
    // Infinite effects store Long.MAX_VALUE, which tick never counts down.
    long remaining = effect.isInfiniteDuration() ? Long.MAX_VALUE : Math.max(0, effect.getDuration());
    String prefix = PREFIX + kind + ":";
    int markers = 0;
    for (String tag : target.entityTags()) {
      if (tag.startsWith(prefix)) {
        if (++markers > 1) { return; }
        try {
          long old = Long.parseLong(tag.substring(prefix.length()));
          // Corrupt markers are left untouched.
          if (old < 0) { return; }
          // Example: an old marker of 100 and a new 60-tick poison keep 100; a new 150-tick poison
          // raises it to 150.
          remaining = Math.max(remaining, old);
        } catch (NumberFormatException invalid) { return; }
      }
    }
    target.entityTags().removeIf(candidate -> candidate.startsWith(prefix));
    target.addTag(prefix + remaining);
  }

  /** True while a poison or wither effect is present with a non-zero or corrupt marker. */
  public static boolean active(ServerPlayer target) {
    for (String kind : new String[]{"poison", "wither"}) {
      MobEffectInstance effect = target.getEffect(kind.equals("poison") ? MobEffects.POISON : MobEffects.WITHER);
      if (effect == null) { continue; }
      String prefix = PREFIX + kind + ":";
      int markers = 0;
      for (String tag : target.entityTags()) {
        if (!tag.startsWith(prefix)) { continue; }
        // Duplicates, unparsable values and negative values all count as active, so broken markers
        // keep the player in combat.
        if (++markers > 1) { return true; }
        try {
          long value = Long.parseLong(tag.substring(prefix.length()));
          if (value != 0L) {
            return true;
          }
        } catch (NumberFormatException invalid) { return true; }
      }
    }
    return false;
  }

  /** Counts the marker down by one tick, removing it when it runs out. */
  public static void tick(ServerPlayer target, MobEffectInstance effect) {
    String kind = kind(effect);
    if (kind.isEmpty()) { return; }
    String prefix = PREFIX + kind + ":";
    String found = null;
    long remaining = 0;
    for (String tag : target.entityTags()) {
      if (tag.startsWith(prefix)) {
        // Duplicated markers are left untouched.
        if (found != null) { return; }
        found = tag;
        try { remaining = Long.parseLong(tag.substring(prefix.length())); } catch (NumberFormatException invalid) { return; }
      }
    }
    // Missing, corrupt or infinite markers are not counted down.
    if (found == null || remaining < 0 || remaining == Long.MAX_VALUE) { return; }
    target.removeTag(found);
    // Example: 2 becomes 1, and 1 is removed instead of being written as 0.
    if (remaining > 1) { target.addTag(prefix + (remaining - 1)); }
  }

  /** Clears all markers of the removed effect's kind. */
  public static void removed(ServerPlayer target, MobEffectInstance effect) {
    String kind = kind(effect);
    if (!kind.isEmpty()) { target.entityTags().removeIf(tag -> tag.startsWith(PREFIX + kind + ":")); }
  }

  private CombatEffectContext() {}
}
