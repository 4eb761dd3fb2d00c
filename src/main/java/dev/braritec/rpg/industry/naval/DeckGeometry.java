/*
 * Maps positions between a hull's world frame and its local frame, and turns a rotated rectangular
 * hull box into axis-aligned boxes for collision checks. World to local subtracts the origin and
 * rotates by the negated yaw through ShipRules.rotate, local to world does the reverse, and Y is
 * only shifted. boxes builds the rotated footprint polygon, then either returns its bounds or
 * slices it into thin Z strips whose X extent section reads off the polygon.
 */
package dev.braritec.rpg.industry.naval;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure rigid-transform collision geometry for rotated hull boxes. */
public final class DeckGeometry {
    private static final double STEP = 0.125, EPS = 1.0E-7;

    private DeckGeometry() {
    }

    private record Point(double x, double z) {
    }

    /**
     * The query's four XZ corners are taken into the local frame and merged with minmax, so the
     * result bounds the turned query and can be larger than it at slanted yaws.
     */
    public static AABB localQuery(AABB world, Vec3 origin, float yaw) {
        AABB result = null;
        for (double x : new double[]{world.minX, world.maxX}) for (double z : new double[]{world.minZ, world.maxZ}) {
            Vec3 p = ShipRules.rotate(new Vec3(x - origin.x, 0, z - origin.z), -yaw);
            AABB b = new AABB(p.x, world.minY - origin.y, p.z, p.x, world.maxY - origin.y, p.z);
            result = result == null ? b : result.minmax(b);
        }
        return result;
    }

    /**
     * The point is expressed in the old local frame, then placed again with the new yaw and
     * position, so it rides the hull.
     */
    public static Vec3 carried(Vec3 point, Vec3 oldPosition, float oldYaw, Vec3 newPosition, float newYaw) {
        return newPosition.add(ShipRules.rotate(ShipRules.rotate(point.subtract(oldPosition), -oldYaw), newYaw));
    }

    public static List<AABB> boxes(AABB local, Vec3 origin, float yaw, AABB query) {
        ArrayList<Point> polygon = new ArrayList<>(4);
        for (double[] p : new double[][]{{local.minX, local.minZ}, {local.maxX, local.minZ}, {local.maxX, local.maxZ}, {local.minX, local.maxZ}}) {
            Vec3 v = ShipRules.rotate(new Vec3(p[0], 0, p[1]), yaw);
            polygon.add(new Point(v.x + origin.x, v.z + origin.z));
        }
        double x0 = polygon.stream().mapToDouble(Point::x).min().orElseThrow();
        double x1 = polygon.stream().mapToDouble(Point::x).max().orElseThrow();
        double z0 = polygon.stream().mapToDouble(Point::z).min().orElseThrow();
        double z1 = polygon.stream().mapToDouble(Point::z).max().orElseThrow();
        double y0 = local.minY + origin.y, y1 = local.maxY + origin.y;
        if (!new AABB(x0, y0, z0, x1, y1, z1).intersects(query)) return List.of();
        // sin(2·yaw) is near zero only at multiples of 90 degrees, where the turned rectangle is
        // itself axis-aligned and its bounds are exact.
        if (Math.abs(Math.sin(Math.toRadians(yaw) * 2.0)) < EPS) return List.of(new AABB(x0, y0, z0, x1, y1, z1));

        ArrayList<AABB> out = new ArrayList<>(16);
        // Strips are at most STEP thick: a Z span of 0.3 gives ceil(2.4)=3 strips of 0.1, and a
        // zero span still gives one.
        int count = Math.max(1, (int) Math.ceil((z1 - z0) / STEP));
        for (int n = 0; n < count; n++) {
            double lo = z0 + (z1 - z0) * n / count, hi = z0 + (z1 - z0) * (n + 1) / count;
            if (hi < query.minZ || lo > query.maxZ) continue;
            // Sections are read just inside both strip edges and their X intervals intersected;
            // since the turned rectangle is convex, each box stays inside the hull over its whole
            // strip.
            double[] a = section(polygon, lo + EPS), b = section(polygon, hi - EPS);
            double left = Math.max(a[0], b[0]), right = Math.min(a[1], b[1]);
            // This also skips strips where a section met no edge, as its infinite bounds make the
            // width negative infinity.
            if (!(right - left <= EPS)) {
                AABB box = new AABB(left, y0, lo, right, y1, hi);
                if (box.intersects(query)) out.add(box);
            }
        }
        return out;
    }

    /**
     * Returns the X interval where polygon edges cross this Z, or positive then negative infinity
     * when none do; edges parallel to X give both ends, others are interpolated with t clamped to
     * the edge.
     */
    private static double[] section(List<Point> points, double z) {
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < points.size(); i++) {
            Point a = points.get(i), b = points.get((i + 1) % points.size());
            if (z < Math.min(a.z, b.z) - EPS || z > Math.max(a.z, b.z) + EPS) continue;
            if (Math.abs(b.z - a.z) < EPS) { low = Math.min(low, Math.min(a.x, b.x)); high = Math.max(high, Math.max(a.x, b.x)); }
            else {
                double t = Math.clamp((z - a.z) / (b.z - a.z), 0, 1);
                double x = a.x + t * (b.x - a.x);
                low = Math.min(low, x); high = Math.max(high, x);
            }
        }
        return new double[]{low, high};
    }
}
