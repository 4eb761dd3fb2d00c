/*
 * Immutable record of one owner's drake birth, moving through the phases INCUBATING, SPAWNING,
 * LIVE and LOST. Each transition checks the current phase and refuses to run once revision has
 * reached Long.MAX_VALUE. It then returns a new record with revision raised by one, so any two
 * successive states differ. The codec stores all eight components, and decoding goes through the
 * same constructor checks.
 */
package dev.braritec.rpg.industry.drake;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

public record DrakeBirth(UUID owner, UUID body, GlobalPos nest, String phase,
    int progress, long epoch, long created, long revision) {
  public static final Codec<DrakeBirth> CODEC = RecordCodecBuilder.create(i -> i.group(
      UUIDUtil.CODEC.fieldOf("owner").forGetter(DrakeBirth::owner),
      UUIDUtil.CODEC.fieldOf("body").forGetter(DrakeBirth::body),
      GlobalPos.CODEC.fieldOf("nest").forGetter(DrakeBirth::nest),
      Codec.STRING.fieldOf("phase").forGetter(DrakeBirth::phase),
      Codec.INT.fieldOf("progress").forGetter(DrakeBirth::progress),
      Codec.LONG.fieldOf("epoch").forGetter(DrakeBirth::epoch),
      Codec.LONG.fieldOf("created").forGetter(DrakeBirth::created),
      Codec.LONG.fieldOf("revision").forGetter(DrakeBirth::revision)
  ).apply(i, DrakeBirth::new));
  public DrakeBirth {
    Objects.requireNonNull(owner);
    Objects.requireNonNull(body);
    Objects.requireNonNull(nest);
    // This runs for every construction, codec decoding included, so a stored record with an
    // unknown phase, progress outside 0 to 24,000, or epoch below 1 fails to load instead of being
    // accepted.
    if (!Set.of("INCUBATING", "SPAWNING", "LIVE", "LOST").contains(phase)
        || progress < 0 || progress > 24_000 || epoch < 1
        || created < 0 || revision < 0) {
      throw new IllegalArgumentException("Hatch credit bounds");
    }
  }

  public boolean active() { return !phase.equals("LOST"); }
  public DrakeBirth advance(final int ticks, final int required) {
    if (!phase.equals("INCUBATING") || ticks < 1 || ticks > 20
        || required < 200
        || required > 24_000
        || revision == Long.MAX_VALUE) throw new IllegalStateException("Loaded incubation step");
    // Progress is capped at required but never lowered. With progress 1,190, 20 ticks and required
    // 1,200, the result is 1,200. If progress is already 1,500 and required is 1,200, max keeps
    // 1,500.
    return new DrakeBirth(owner, body, nest, phase, Math.max(progress,
        Math.min(required, progress + ticks)), epoch, created, revision + 1);
  }
  public DrakeBirth move(final GlobalPos at) {
    if (!phase.equals("INCUBATING") || revision == Long.MAX_VALUE) {
      throw new IllegalStateException("Nest move during a birth decision");
    }
    return new DrakeBirth(owner, body, at, phase, progress, epoch,
        created, revision + 1);
  }
  /**
   * Leaving incubation needs progress at or above required, and required must be in the same 200
   * to 24,000 range that advance accepts.
   */
  public DrakeBirth spawning(final int required) {
    if (!phase.equals("INCUBATING") || progress < required
        || required < 200
        || required > 24_000
        || revision == Long.MAX_VALUE) {
      throw new IllegalStateException("Hatching not complete");
    }
    return new DrakeBirth(owner, body, nest, "SPAWNING", progress, epoch,
        created, revision + 1);
  }

  public DrakeBirth live() {
    if (!phase.equals("SPAWNING") || revision == Long.MAX_VALUE) {
      throw new IllegalStateException("Native body checkpoint required");
    }
    return new DrakeBirth(owner, body, nest, "LIVE", progress, epoch,
        created, revision + 1);
  }

  /**
   * Stays in SPAWNING and raises epoch by one, so a repeated spawn attempt can be told apart from
   * the earlier one. Epoch at Long.MAX_VALUE is refused so it cannot wrap.
   */
  public DrakeBirth retry() {
    if (!phase.equals("SPAWNING") || epoch == Long.MAX_VALUE
        || revision == Long.MAX_VALUE) {
      throw new IllegalStateException("Birth recovery epoch");
    }
    return new DrakeBirth(owner, body, nest, "SPAWNING", progress,
        epoch + 1, created, revision + 1);
  }

  /**
   * LOST is reachable only from LIVE, and no method here leaves LOST.
   */
  public DrakeBirth lost() {
    if (!phase.equals("LIVE") || revision == Long.MAX_VALUE) {
      throw new IllegalStateException("Confirmed unrecoverable death required");
    }
    return new DrakeBirth(owner, body, nest, "LOST", progress, epoch,
        created, revision + 1);
  }
}
