/*
 * Holds fixed limits, per-tier tables and the geometry for ship hulls. Tier values are always
 * clamped or split at 2, so any integer tier maps to one of the four table rows. Cell positions
 * are local to the ship; `rotate` and `dock` turn them by yaw, and `size` and `heading` read their
 * bounding box.
 */
package dev.braritec.rpg.industry.naval;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

/** Pure ship limits and geometry. */
public final class ShipRules {
    public static final int MAX_SHIPS = 16;
    public static final int MAX_OWNER = 3;
    public static final int MAX_VISUALS = 2048;
    public static final int MAX_HEIGHT = 12;

    /**
     * Tiers outside 0..3 clamp to the nearest row, so tier 7 gives 256 and tier -1 gives 64.
     */
    public static int blocks(int tier) { return new int[]{64, 96, 160, 256}[Math.clamp(tier, 0, 3)]; }
    public static int passengers(int tier) { return new int[]{2, 4, 6, 8}[Math.clamp(tier, 0, 3)]; }
    public static int containers(int tier) { return new int[]{2, 3, 5, 8}[Math.clamp(tier, 0, 3)]; }
    public static int width(int tier) { return tier < 2 ? 7 : 9; }
    public static int length(int tier) { return tier < 2 ? 15 : 21; }
    /**
     * Base speed grows with tier and is divided by a drag term for hull size above 32 blocks and
     * for each cargo unit. For example, tier 2 with 96 blocks and 3 cargo gives 0.21 / (1 + 0.096
     * + 0.12) ≈ 0.173.
     */
    public static double speed(int tier, int blocks, int cargo) {
        double normal = 0.16 + Math.clamp(tier, 0, 3) * 0.025;
        return normal / (1 + Math.max(0, blocks - 32) * 0.0015 + Math.max(0, cargo) * 0.04);
    }

    public static Vec3 rotate(Vec3 v, double yaw) {
        // This rotates about the vertical axis and keeps `y`. A yaw of 90 turns (1,0,0) into
        // (0,0,1).
        double a = Math.toRadians(-yaw), c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    public static BlockPos dock(BlockPos local, BlockPos origin, int turns) {
        Vec3 v = rotate(new Vec3(local.getX(), local.getY(), local.getZ()), turns * 90);
        // Rounding removes the cosine and sine residue, so quarter turns land on whole blocks.
        return origin.offset((int) Math.round(v.x), local.getY(), (int) Math.round(v.z));
    }

    /** Converts an arbitrary yaw into one of four quarter turns. */
    public static int quarter(float yaw) { return Math.floorMod(Math.round(yaw / 90), 4); }

    public static boolean size(Collection<BlockPos> cells, int tier) {
        // A hull needs at least 8 cells and no more than the tier's block budget.
        if (cells.size() < 8 || cells.size() > blocks(tier)) return false;
        int x0 = 999, y0 = 999, z0 = 999, x1 = -999, y1 = -999, z1 = -999;
        for (BlockPos p : cells) {
            x0 = Math.min(x0, p.getX()); x1 = Math.max(x1, p.getX());
            y0 = Math.min(y0, p.getY()); y1 = Math.max(y1, p.getY());
            z0 = Math.min(z0, p.getZ()); z1 = Math.max(z1, p.getZ());
        }
        // The shorter horizontal side is checked against the width and the longer one against the
        // length, so a hull passes whether it is aligned with X or Z. At tier 1 a 7×15 footprint
        // passes and a 9×15 one fails.
        return Math.min(x1 - x0 + 1, z1 - z0 + 1) <= width(tier)
            && Math.max(x1 - x0 + 1, z1 - z0 + 1) <= length(tier) && y1 - y0 + 1 <= MAX_HEIGHT;
    }
    /** Bow direction along the longer horizontal axis, toward the side reaching farther from the origin; ties prefer Z and the positive side. */
    public static Vec3 heading(Collection<BlockPos> cells) {
        // An empty collection gives zero spans on both axes, which yields +Z.
        int x0 = cells.stream().mapToInt(Vec3i::getX).min().orElse(0), x1 = cells.stream().mapToInt(Vec3i::getX).max().orElse(0);
        int z0 = cells.stream().mapToInt(Vec3i::getZ).min().orElse(0), z1 = cells.stream().mapToInt(Vec3i::getZ).max().orElse(0);
        return x1 - x0 > z1 - z0 ? new Vec3(x1 >= -x0 ? 1 : -1, 0, 0) : new Vec3(0, 0, z1 >= -z0 ? 1 : -1);
    }
    private ShipRules() {
    }
}
