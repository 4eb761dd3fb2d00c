/*
 * Maps plot slots to cells of a city grid and lays out the block-by-block order for building a
 * plot and its access road. Slots wind outward in square rings around the empty center cell. grid
 * and index convert between a slot and a cell, and nearestPlot rounds a block position onto the
 * grid spacing. cell walks a plot's columns in an order cached per size. roadSteps gives the
 * length of the road plan, which bounds the cursor that road accepts.
 */
package dev.braritec.rpg.industry.city;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CityLayout {
    public static final int SPACING = 272;
    public static final int MAX_PLOTS = 4096;
    /**
     * Column orders built by cells, cached per plot size and filled on first use. A size that
     * cells rejects is never stored.
     */
    private static final Map<Integer, int[]> CELLS = new ConcurrentHashMap<>();
    public record Grid(int x, int z) {}
    public record Cell(int x, int z, int layer) {}
    public enum Material { ROAD, WALL, LANTERN, SIGN }
    public record Road(int x, int y, int z, Material material) {}
    public static Grid grid(int slot) {
        if (slot < 0 || slot >= MAX_PLOTS) throw new IllegalArgumentException("Plot outside city bounds");
        // Plots fill square rings around the center; ring r holds 8 * r plots.
        int ring = 1, value = slot;
        // Slot 8 passes ring 1's eight slots and lands at value 0 of ring 2. Rings 1 to r hold
        // 4r(r+1) slots in all.
        while (value >= ring * 8) { value -= ring * 8; ring++; }
        // A ring has a top row of 2r+1 cells, two edge cells on each of its 2r-1 middle rows, and
        // a bottom row of 2r+1 cells.
        int top = ring * 2 + 1, side = ring * 4 - 2;
        if (value < top) return new Grid(value - ring, -ring);
        value -= top;
        // Middle cells alternate left then right going down, so ring 1 puts slot 3 at (-1, 0) and
        // slot 4 at (1, 0).
        if (value < side) return new Grid(value % 2 == 0 ? -ring : ring, -ring + 1 + value / 2);
        return new Grid(value - side - ring, ring);
    }
    /**
     * Inverts grid. Returns -1 for the center cell, for rings beyond 32, and for ring-32 slots at
     * or past MAX_PLOTS, since rings 1 to 31 end at slot 3967.
     */
    public static int index(int x, int z) {
        final long layer = Math.max(Math.abs((long) x), Math.abs((long) z));
        if (layer == 0 || layer > 32) return -1;
        final int ring = (int) layer;
        final int side;
        if (z == -ring) side = x + ring;
        else if (z == ring) side = ring * 2 + 1 + ring * 4 - 2 + x + ring;
        else side = ring * 2 + 1 + 2 * (z + ring - 1) + (x == ring ? 1 : 0);
        // 4(r-1)r counts the slots of all inner rings. For example, (1, 0) is side 4 of ring 1,
        // which makes it slot 4.
        final int slot = 4 * (ring - 1) * ring + side;
        return slot < MAX_PLOTS ? slot : -1;
    }
    /**
     * Adding half the spacing before the floor division rounds to the nearest cell. Block x from
     * -136 to 135 maps to column 0, and 136 maps to column 1.
     */
    public static int nearestPlot(int x, int z) { return index((int) Math.floorDiv((long) x + SPACING / 2, SPACING), (int) Math.floorDiv((long) z + SPACING / 2, SPACING)); }
    public static Cell cell(int size, int step) {
        // Each column has four layer steps, so step 9 is column 2, layer 1.
        if (step < 0 || step >= size * size * 4) throw new IllegalArgumentException("Construction cursor outside plot");
        int encoded = CELLS.computeIfAbsent(size, CityLayout::cells)[step / 4];
        // Casting each 16-bit half to short sign-extends it, which recovers negative x and z.
        return new Cell((short) encoded, (short) (encoded >>> 16), step % 4);
    }
    private static int[] cells(int size) {
        if (PlotRules.STAGES.stream().noneMatch(stage -> stage.size() == size)) {
            throw new IllegalArgumentException("Unknown plot size");
        }
        // Columns cover x and z in [-half, half). That span is size wide only for an even size, so
        // any other size fails the count check below.
        final int half = size / 2;
        final int[] result = new int[size * size];
        int index = 0;
        // Visit the plot chunk by chunk, packing x into the low and z into the high 16 bits.
        for (int ringZ = Math.floorDiv(-half, 16); ringZ <= Math.floorDiv(half - 1, 16); ringZ++) {
            for (int ringX = Math.floorDiv(-half, 16); ringX <= Math.floorDiv(half - 1, 16); ringX++) {
                for (int z = Math.max(-half, ringZ * 16); z < Math.min(half, ringZ * 16 + 16); z++) {
                    for (int x = Math.max(-half, ringX * 16); x < Math.min(half, ringX * 16 + 16); x++) {
                        result[index++] = (x & 0xFFFF) | (z << 16);
                    }
                }
            }
        }
        if (index != result.length) throw new IllegalStateException("Incomplete city traversal");
        return result;
    }
    public static int roadSteps(int x, int z, int size) {
        final int start = z - 124;
        // For x 0, z 0, size 64 this gives 625 + 495 + 625 + 16 + 1 + 460 = 2222 steps.
        return (Math.abs(x + 124) + 1) * 5
                + (Math.abs(start + 26) + 1) * 5 + 625
                + 16 + 1 + (124 - size / 2) * 5;
    }
    public static Road road(int x, int z, int size, int step) {
        if (step < 0 || step >= roadSteps(x, z, size)) throw new IllegalArgumentException("Road cursor outside plan");
        final int start = z - 124;
        int offset = step;
        int count;
        // Segments in order: row road, connector, fixed stretch, wall and lantern posts, sign, approach to the plot.
        if (offset < (count = (Math.abs(x + 124) + 1) * 5)) return new Road(Math.min(-124, x) + offset / 5, 64, start + offset % 5 - 2, Material.ROAD); offset -= count;
        if (offset < (count = (Math.abs(start + 26) + 1) * 5)) return new Road(-124 + offset % 5 - 2, 64, Math.min(-26, start) + offset / 5, Material.ROAD); offset -= count;
        if (offset < (count = 25 * 25)) return new Road(-124 + offset / 5, 64, -26 + offset % 5 - 2, Material.ROAD); offset -= count;
        // Eight posts 32 blocks apart along x, each a wall at y 65 with a lantern directly above
        // it at y 66.
        if (offset < 16) return new Road(x - 112 + 32 * (offset / 2), offset % 2 == 0 ? 65 : 66, start - 3, offset % 2 == 0 ? Material.WALL : Material.LANTERN); offset -= 16;
        if (offset == 0) return new Road(x + 3, 65, start + 5, Material.SIGN); offset--;
        // The remaining steps run the approach from start, one five-wide row every five steps.
        return new Road(x + offset % 5 - 2, 64, start + offset / 5, Material.ROAD);
    }
    private CityLayout() {}
}
