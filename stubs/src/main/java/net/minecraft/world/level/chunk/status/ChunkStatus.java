// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: the ordered generation stages of a chunk.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    private static int next;
    private static final java.util.List<ChunkStatus> ALL = new java.util.ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");
    public static final ChunkStatus TERRAIN = NOISE;

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = next++;
        ALL.add(this);
    }

    /** The status of that name (as a saved chunk names it), or EMPTY. */
    public static ChunkStatus byName(String name) {
        // Names are matched exactly, so a namespaced id such as minecraft:full gives EMPTY in this
        // stub, unlike Minecraft, which parses the id and finds the status.
        for (ChunkStatus status : ALL) if (status.name.equals(name)) return status;
        return EMPTY;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public boolean isAfter(ChunkStatus other) {
        return index > other.index;
    }

    public boolean isOrBefore(ChunkStatus other) {
        return index <= other.index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
