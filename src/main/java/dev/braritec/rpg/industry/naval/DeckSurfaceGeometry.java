/*
 * Replaces arbitrary solid boxes with a few square tiles on a 1/8-block grid anchored at anchor,
 * keeping only cells that are wholly solid. Boxes are grouped by exact bottom and top height; each
 * band gathers, per grid cell inside the query, the boxes touching it, keeps cells those boxes
 * cover completely, and merges them greedily into squares up to 16 cells wide. Any limit breach
 * returns an incomplete, empty result instead of a partial one.
 */
package dev.braritec.rpg.industry.naval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Covers the given boxes with square tiles on a 1/8 block grid, grouped by height band. */
public final class DeckSurfaceGeometry {
    private static final double STEP = 0.125, EPS = 1.0E-7;

    private record Band(double bottom, double top) {}
    private record Grid(int x, int z) {}

    /**
     * The list is copied unmodifiable, so neither caller nor builder can change it afterwards.
     */
    public record Result(boolean complete, List<AABB> boxes) {
        public Result { boxes = List.copyOf(boxes); }
    }

    public static Result cover(List<AABB> actual, Vec3 anchor, AABB query, Vec3 observer, int maximum) {
        LinkedHashMap<Band, Map<Grid, List<AABB>>> bands = new LinkedHashMap<>();
        int candidates = 0;
        // Indices span every cell overlapping the query: with anchor X 0 and query X 0.1 to 0.5,
        // minX is floor(0.8)=0 and maxX is ceil(4)-1=3, cells covering 0 to 0.5.
        int minX = (int) Math.floor((query.minX - anchor.x) / STEP), maxX = (int) Math.ceil((query.maxX - anchor.x) / STEP) - 1;
        int minZ = (int) Math.floor((query.minZ - anchor.z) / STEP), maxZ = (int) Math.ceil((query.maxZ - anchor.z) / STEP) - 1;
        // More than 49 cells on an axis, or a maximum outside 1 to 128, gives up at once.
        if (maxX - minX > 48 || maxZ - minZ > 48 || maximum < 1 || maximum > 128) return new Result(false, List.of());
        for (AABB box : actual) {
            // Flat boxes are skipped since they cannot form a band with height.
            if (!box.intersects(query) || box.getYsize() < EPS) continue;
            Band band = new Band(box.minY, box.maxY);
            // Distinct height bands are capped at 32; the first box that would open one more fails
            // the whole call.
            if (!bands.containsKey(band) && bands.size() >= 32) return new Result(false, List.of());
            Map<Grid, List<AABB>> tiles = bands.computeIfAbsent(band, unused -> new HashMap<>());
            int x0 = Math.max(minX, (int) Math.floor((box.minX - anchor.x) / STEP)), x1 = Math.min(maxX, (int) Math.ceil((box.maxX - anchor.x) / STEP) - 1);
            int z0 = Math.max(minZ, (int) Math.floor((box.minZ - anchor.z) / STEP)), z1 = Math.min(maxZ, (int) Math.ceil((box.maxZ - anchor.z) / STEP) - 1);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                Grid grid = new Grid(x, z);
                List<AABB> sources = tiles.get(grid);
                if (sources == null) {
                    // New cells are counted across all bands up to 4096, and each cell holds at
                    // most 128 source boxes.
                    if (++candidates > 4096) return new Result(false, List.of());
                    sources = new ArrayList<>(); tiles.put(grid, sources);
                }
                if (sources.size() >= 128) return new Result(false, List.of());
                sources.add(box);
            }
        }
        ArrayList<AABB> result = new ArrayList<>();
        for (var entry : bands.entrySet()) {
            Band band = entry.getKey();
            HashSet<Grid> covered = new HashSet<>();
            for (var candidate : entry.getValue().entrySet()) {
                Grid grid = candidate.getKey();
                double x = anchor.x + grid.x() * STEP, z = anchor.z + grid.z() * STEP;
                AABB tile = new AABB(x, band.bottom(), z, x + STEP, band.top(), z + STEP);
                // A cell touched by boxes but left with gaps, as along a slanted hull edge, is
                // dropped here.
                if (covered(tile, candidate.getValue())) covered.add(grid);
            }
            // Scanning by X then Z means each unclaimed cell starts a square that grows toward +X
            // and +Z.
            List<Grid> order = covered.stream().sorted(Comparator.comparingInt(Grid::x).thenComparingInt(Grid::z)).toList();
            for (Grid first : order) {
                // Cells already absorbed into an earlier square are skipped, so squares never
                // overlap.
                if (!covered.contains(first)) continue;
                int side = 1;
                while (side < 16 && square(covered, first, side + 1)) side++;
                for (int x = 0; x < side; x++) for (int z = 0; z < side; z++) covered.remove(new Grid(first.x() + x, first.z() + z));
                // Going past maximum squares discards everything rather than returning a partial
                // cover.
                if (result.size() >= maximum) return new Result(false, List.of());
                double x = anchor.x + first.x() * STEP, z = anchor.z + first.z() * STEP;
                result.add(new AABB(x, band.bottom(), z, x + side * STEP, band.top(), z + side * STEP));
            }
        }
        return new Result(true, result);
    }

    /**
     * True only if every cell of the side by side square starting at first is present.
     */
    private static boolean square(Set<Grid> cells, Grid first, int side) {
        for (int x = 0; x < side; x++) for (int z = 0; z < side; z++) if (!cells.contains(new Grid(first.x() + x, first.z() + z))) return false;
        return true;
    }

    /**
     * Subtracts each source from the tile's uncovered remainder, splitting each piece into up to
     * four: full-depth strips left and right of the overlap, then strips before and after it
     * within the overlap's X. Pieces thinner than EPS are dropped, so slivers count as covered; Y
     * is ignored because sources share the band. More than 64 pieces counts as not covered.
     */
    private static boolean covered(AABB tile, List<AABB> sources) {
        ArrayList<AABB> remaining = new ArrayList<>(); remaining.add(tile);
        for (AABB solid : sources) {
            ArrayList<AABB> next = new ArrayList<>();
            for (AABB part : remaining) {
                double x0 = Math.max(part.minX, solid.minX), x1 = Math.min(part.maxX, solid.maxX);
                double z0 = Math.max(part.minZ, solid.minZ), z1 = Math.min(part.maxZ, solid.maxZ);
                if (x1 - x0 <= EPS || z1 - z0 <= EPS) { next.add(part); continue; }
                if (x0 - part.minX > EPS) next.add(new AABB(part.minX, part.minY, part.minZ, x0, part.maxY, part.maxZ));
                if (part.maxX - x1 > EPS) next.add(new AABB(x1, part.minY, part.minZ, part.maxX, part.maxY, part.maxZ));
                if (z0 - part.minZ > EPS) next.add(new AABB(x0, part.minY, part.minZ, x1, part.maxY, z0));
                if (part.maxZ - z1 > EPS) next.add(new AABB(x0, part.minY, z1, x1, part.maxY, part.maxZ));
            }
            if (next.isEmpty()) return true;
            if (next.size() > 64) return false;
            remaining = next;
        }
        return false;
    }

    private DeckSurfaceGeometry() {}
}
