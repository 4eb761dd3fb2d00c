/*
 * Turns a player's Y level into a pressure severity, then derives grace time, damage interval and
 * damage from that severity and a protection level clamped to 0..4.
 */
package dev.braritec.rpg.ocean;

/** Quantifies water pressure by depth, reduced by protection level. */
public final class OceanPressureRules {
    public static final int PRESSURE_DEPTH_Y = 30;
    private OceanPressureRules() {}
    public static int severity(int y) {
        // Y at or below 0 gives 3, 1..15 gives 2, 16..30 gives 1, and above 30 gives none.
        return y <= 0 ? 3 : y <= 15 ? 2 : y <= PRESSURE_DEPTH_Y ? 1 : 0;
    }
    public static int graceSeconds(int protection) {
        return 12 + Math.clamp(protection, 0, 4) * 5;
    }
    public static int intervalSeconds(int severity, int protection) {
        // Example: severity 3 without protection gives 5 seconds, while severity 1 with protection
        // 4 gives 17.
        return Math.max(5, 11 - Math.clamp(severity, 1, 3) * 2 + Math.clamp(protection, 0, 4) * 2);
    }
    public static float damage(int severity, int protection) {
        // Severity 1 with protection 4 would be -1, so it floors at 0.5.
        return Math.max(0.5F, severity - Math.clamp(protection, 0, 4) * 0.5F);
    }
}
