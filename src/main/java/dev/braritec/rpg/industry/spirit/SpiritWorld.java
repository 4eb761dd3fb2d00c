/*
 * Gives each site slot a fixed region of the spirit dimension: slot n is centered on x = n*96, z =
 * 0, with its floor at y 63. Every position helper checks the slot first, so a slot outside 0..7
 * throws.
 */
package dev.braritec.rpg.industry.spirit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiritWorld {
  public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:spirit_halls"));
  public static final int MAX_SLOTS = 8;
  public static final int SPACING = 96;
  public static final int FLOOR = 63;

  public static boolean managed(Level world) {
    return world.dimension().equals(LEVEL);
  }

  private static void slot(int slot) {
    if (slot < 0 || slot >= MAX_SLOTS) {
      throw new IllegalArgumentException("Spirit site quota");
    }
  }

  /**
   * x and z are offsets from the slot's origin, while y is absolute; slot 2 with x -20 gives block
   * x 172.
   */
  public static BlockPos at(int slot, int x, int y, int z) {
    slot(slot);
    return new BlockPos(slot * SPACING + x, y, z);
  }

  /** Center of the site, one block above the floor. */
  public static BlockPos core(int slot) {
    return at(slot, 0, 64, 0);
  }

  /** Arrival point 20 blocks west of the site core. */
  public static Vec3 arrival(int slot) {
    return Vec3.atBottomCenterOf(at(slot, -20, 64, 0));
  }

  public static AABB bounds(int slot) {
    slot(slot);
    // Spans x and z from -31 to 32 around the origin and y 61 to 80; with 96 spacing, slot 0 ends
    // at x 32 and slot 1 starts at 65, so boxes never overlap. The arrival point at x -20 falls
    // inside.
    return new AABB(slot * SPACING - 31, FLOOR - 2, -31, slot * SPACING + 32, FLOOR + 17, 32);
  }

  public static boolean inside(int slot, Vec3 position) {
    return bounds(slot).contains(position);
  }

  private SpiritWorld() {}
}
