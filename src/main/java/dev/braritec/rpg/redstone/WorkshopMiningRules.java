/*
 * Converts block hardness, tool speed and efficiency into a tick count, or -1 for non-finite or
 * negative hardness or non-positive speed. For example, hardness 3, speed 6 and efficiency 2 give
 * ceil(90/11) = 9.
 */
package dev.braritec.rpg.redstone;

public final class WorkshopMiningRules {
  private WorkshopMiningRules() {
  }

  public static int ticks(float hardness, float speed, int efficiency) {
    if (!Float.isFinite(hardness) || hardness < 0.0F || !Float.isFinite(speed) || speed <= 0.0F) {
      return -1;
    }
    double effective = speed;
    int capped = Math.clamp(efficiency, 0, 5);
    if (speed > 1.0F && capped > 0) {
      effective += capped * capped + 1.0D;
    }
    return (int) Math.clamp(Math.ceil(30.0D * hardness / effective), 4.0D, 12000.0D);
  }
}
