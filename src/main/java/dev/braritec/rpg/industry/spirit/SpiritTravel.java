/*
 * Describes one player's trip into a spirit site: the run and slot, the portal used outside the
 * spirit dimension, and the position and facing to restore on return. It lives under KEY in the
 * player's activity compound. `read` decodes it with CODEC, and `with` returns an edited copy that
 * the caller must store itself. The compact constructor enforces rules that also run during
 * decoding, so a bad record throws there and `read` reports it as absent.
 */
package dev.braritec.rpg.industry.spirit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.profession.ProfessionWork;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Durable expedition authority for a transient interdimensional return intent. */
public record SpiritTravel(UUID run, int slot, GlobalPos portal, Vec3 returnPoint, float yaw, float pitch,
                           boolean entered, int chorus, int blaze) {
  public static final String KEY = "forest_spirit_travel";
  /**
   * chorus and blaze default to 1 when absent; the other fields are required.
   */
  public static final Codec<SpiritTravel> CODEC = RecordCodecBuilder.create(i -> i.group(
      UUIDUtil.CODEC.fieldOf("run").forGetter(SpiritTravel::run),
      Codec.intRange(0, SpiritWorld.MAX_SLOTS - 1).fieldOf("slot").forGetter(SpiritTravel::slot),
      GlobalPos.CODEC.fieldOf("portal").forGetter(SpiritTravel::portal),
      Vec3.CODEC.fieldOf("return").forGetter(SpiritTravel::returnPoint),
      Codec.FLOAT.fieldOf("yaw").forGetter(SpiritTravel::yaw),
      Codec.FLOAT.fieldOf("pitch").forGetter(SpiritTravel::pitch),
      Codec.BOOL.fieldOf("entered").forGetter(SpiritTravel::entered),
      Codec.intRange(1, 4).optionalFieldOf("chorus", 1).forGetter(SpiritTravel::chorus),
      Codec.intRange(1, 4).optionalFieldOf("blaze", 1).forGetter(SpiritTravel::blaze)
  ).apply(i, SpiritTravel::new));

  public SpiritTravel {
    // Requires chorus and blaze in 1..4, a slot below MAX_SLOTS, a portal outside the spirit
    // dimension, and finite coordinates and angles. The return point must also lie within squared
    // distance 100 of the portal block's center. For a portal at (0,64,0), whose center is
    // (0.5,64.5,0.5), a return point at (8.5,64.5,6.5) gives 64+36=100 and is accepted; one block
    // further east is rejected.
    if (chorus < 1 || chorus > 4 || blaze < 1 || blaze > 4 || slot < 0 || slot >= SpiritWorld.MAX_SLOTS
        || SpiritWorld.LEVEL.equals(portal.dimension()) || !Double.isFinite(returnPoint.x)
        || !Double.isFinite(returnPoint.y) || !Double.isFinite(returnPoint.z)
        || !Float.isFinite(yaw) || !Float.isFinite(pitch)
        || returnPoint.distanceToSqr(Vec3.atCenterOf(portal.pos())) > 100) {
      throw new IllegalArgumentException("Spirit return authority");
    }
  }

  public SpiritTravel arrived() {
    // Same trip with entered set; all other fields are kept.
    return new SpiritTravel(run, slot, portal, returnPoint, yaw, pitch, true, chorus, blaze);
  }

  public static boolean present(ServerPlayer p) {
    return ProfessionWork.activity(p).contains(KEY);
  }

  public static Optional<SpiritTravel> read(ServerPlayer p) {
    CompoundTag tag = ProfessionWork.activity(p);
    // A missing key gives empty without decoding.
    if (!tag.contains(KEY)) {
      return Optional.empty();
    }
    try {
      return tag.read(KEY, CODEC);
    } catch (RuntimeException invalid) {
      return Optional.empty();
    }
  }

  public static CompoundTag with(ServerPlayer p, SpiritTravel travel) {
    CompoundTag tag = ProfessionWork.activity(p).copy();
    // A null travel removes the entry from the copy.
    if (travel == null) {
      tag.remove(KEY);
    } else {
      tag.store(KEY, CODEC, travel);
    }
    return tag;
  }
}
