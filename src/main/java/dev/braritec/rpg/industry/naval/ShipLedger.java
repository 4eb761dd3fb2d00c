/*
 * Keeps every ship in an in-memory map keyed by id and stores each one as its own NBT file under a
 * root directory, loading and validating all of them at construction. Ship holds hull cells,
 * seats, crew role bits and a mutable pose. Its save() turns it into a versioned tag, and read()
 * rebuilds one, rejecting any record outside the tier, size, phase or finiteness bounds. Writes
 * and deletes queue on one daemon thread, so they run in submission order. A failed write is kept
 * and rethrown by every later save, flush or close.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.companion.bond.BondLedger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

/** Journals each ship as an NBT file through a single background writer thread. */
public final class ShipLedger implements AutoCloseable {
    /**
     * A block position relative to the ship plus three NBT compounds; gangplank() requires state
     * to decode to a top oak slab, data to be empty and replacement to decode to air.
     */
    public record Cell(BlockPos local, CompoundTag state, CompoundTag data, CompoundTag replacement) {}

    public static final class Ship {
        public final UUID id;
        public final UUID owner;
        public final String dimension;
        public final List<Cell> cells;
        public final List<Vec3> seats;
        /**
         * Maps a player id to a role bitmask; read() keeps only the low three bits of each stored
         * value.
         */
        public final java.util.Map<UUID, Integer> crew = new java.util.LinkedHashMap<>();
        private List<Cell> gangplank = List.of();
        /**
         * Cache of cells followed by gangplank, reset to null whenever the gangplank is replaced
         * so allCells() rebuilds it.
         */
        private List<Cell> combined;
        /**
         * Incremented on every accepted gangplank replacement, including clearing it, so callers
         * can tell the deck changed.
         */
        private long deckRevision;
        public BlockPos origin;
        public Vec3 position;
        public float yaw;
        public int tier;
        public float integrity;
        public String phase = "ASSEMBLING";
        public List<Cell> gangplank() { return gangplank; }
        public long deckRevision() { return deckRevision; }
        /**
         * Builds the combined list once per gangplank change and returns the same immutable list
         * until the next change.
         */
        public List<Cell> allCells() {
            if (combined == null) {
                var list = new java.util.ArrayList<>(cells);
                list.addAll(gangplank);
                combined = List.copyOf(list);
            }
            return combined;
        }
        public void gangplank(List<Cell> value) {
            // Only an empty list, which clears the gangplank, or exactly three cells pass; sizes
            // 1, 2 and 4 are rejected.
            if (!value.isEmpty() && value.size() != 3) throw new IllegalArgumentException("Short gangplank size");
            var seen = new java.util.HashSet<BlockPos>(); BlockPos last = null, direction = null;
            for (var cell : value) {
                var pos = cell.local(); var state = ShipService.decode(cell.state());
                // Each cell must also stay within 24 blocks horizontally and 12 vertically of the
                // origin, must not overlap a hull cell and must not repeat within the list.
                if (!state.is(Blocks.OAK_SLAB) || state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE) != SlabType.TOP || !cell.data().isEmpty()
                        || !ShipService.decode(cell.replacement()).isAir() || Math.abs(pos.getX()) > 24 || Math.abs(pos.getZ()) > 24 || Math.abs(pos.getY()) > 12
                        || cells.stream().anyMatch(c -> c.local().equals(pos)) || !seen.add(pos)) throw new IllegalArgumentException("Invalid paid gangplank cell");
                // Consecutive cells must step one block horizontally, always in the same direction.
                if (last != null) { var step = pos.subtract(last); if (step.getY() != 0 || Math.abs(step.getX()) + Math.abs(step.getZ()) != 1 || direction != null && !direction.equals(step)) throw new IllegalArgumentException("Gangplank must be one short straight line"); direction = step; }
                // Example: (0,1,0), (1,1,0), (2,1,0) passes with step (1,0,0) twice; (0,1,0),
                // (1,1,0), (1,1,1) fails because the second step (0,0,1) differs.
                last = pos;
            }
            // Fields change only after every cell has passed, so a rejected list leaves the
            // previous gangplank and revision intact.
            gangplank = List.copyOf(value); combined = null; deckRevision++;
        }
        public Ship(UUID id, UUID owner, String dimension, BlockPos origin, List<Cell> cells, List<Vec3> seats, int tier) {
            this.id = id; this.owner = owner; this.dimension = dimension; this.origin = origin; this.position = Vec3.atCenterOf(origin);
            // Starting integrity is 32 + 16 * tier, so tier 2 starts at 64; read() treats the same
            // value as the maximum.
            this.cells = List.copyOf(cells); this.seats = List.copyOf(seats); this.tier = tier; integrity = 32 + 16 * tier;
        }
        /**
         * The owner always passes. Anyone else needs every requested bit: roles 0b101 pass role
         * 0b100 but fail 0b011, and role 0 passes for anyone.
         */
        public boolean permits(UUID who, int role) { return owner.equals(who) || (crew.getOrDefault(who, 0) & role) == role; }
        /**
         * Cell compounds are copied, so changing the returned tag cannot change the ship; schema 1
         * is the only value read() accepts.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag(); t.putInt("schema", 1); t.putString("id", id.toString()); t.putString("owner", owner.toString());
            t.putString("dimension", dimension); t.putLong("origin", origin.asLong()); t.putString("phase", phase); t.putInt("tier", tier);
            t.putDouble("x", position.x); t.putDouble("y", position.y); t.putDouble("z", position.z); t.putFloat("yaw", yaw); t.putFloat("integrity", integrity);
            ListTag list = new ListTag(); for (var c : cells) { CompoundTag n = new CompoundTag(); n.putLong("local", c.local.asLong()); n.put("state", c.state.copy()); n.put("data", c.data.copy()); n.put("replacement", c.replacement.copy()); list.add(n); } t.put("cells", list);
            list = new ListTag(); for (var c : gangplank) { CompoundTag n = new CompoundTag(); n.putLong("local", c.local.asLong()); n.put("state", c.state.copy()); n.put("data", c.data.copy()); n.put("replacement", c.replacement.copy()); list.add(n); } t.put("gangplank", list);
            list = new ListTag(); for (var s : seats) { CompoundTag n = new CompoundTag(); n.putDouble("x", s.x); n.putDouble("y", s.y); n.putDouble("z", s.z); list.add(n); } t.put("seats", list);
            list = new ListTag(); for (var e : crew.entrySet()) { CompoundTag n = new CompoundTag(); n.putString("id", e.getKey().toString()); n.putInt("roles", e.getValue()); list.add(n); } t.put("crew", list); return t;
        }
        /**
         * Any RuntimeException, such as a malformed UUID or a rejected gangplank, becomes an
         * IOException, so one bad record aborts loading.
         */
        public static Ship read(CompoundTag t) throws IOException {
            try {
                if (t.getIntOr("schema", 0) != 1) throw new IllegalArgumentException("schema");
                var cells = new java.util.ArrayList<Cell>(); var cs = t.getListOrEmpty("cells");
                for (int i = 0; i < cs.size(); i++) { var n = cs.getCompoundOrEmpty(i); cells.add(new Cell(BlockPos.of(n.getLongOr("local", 0)), n.getCompoundOrEmpty("state"), n.getCompoundOrEmpty("data"), n.getCompoundOrEmpty("replacement"))); }
                var seats = new java.util.ArrayList<Vec3>(); var ss = t.getListOrEmpty("seats");
                for (int i = 0; i < ss.size(); i++) { var n = ss.getCompoundOrEmpty(i); seats.add(new Vec3(n.getDoubleOr("x", 0), n.getDoubleOr("y", 0), n.getDoubleOr("z", 0))); }
                int tier = t.getIntOr("tier", -1);
                // Requires tier 0 to 3, a cell layout accepted by ShipRules.size, between one seat
                // and ShipRules.passengers(tier) seats, and no duplicate cell positions.
                if (tier < 0 || tier > 3 || !ShipRules.size(cells.stream().map(Cell::local).toList(), tier) || seats.isEmpty() || seats.size() > ShipRules.passengers(tier) || new java.util.HashSet<>(cells.stream().map(Cell::local).toList()).size() != cells.size()) throw new IllegalArgumentException("bounds");
                var s = new Ship(UUID.fromString(t.getStringOr("id", "")), UUID.fromString(t.getStringOr("owner", "")), t.getStringOr("dimension", ""), BlockPos.of(t.getLongOr("origin", 0)), cells, seats, tier);
                s.position = new Vec3(t.getDoubleOr("x", 0), t.getDoubleOr("y", 0), t.getDoubleOr("z", 0)); s.yaw = t.getFloatOr("yaw", 0); s.integrity = t.getFloatOr("integrity", 32 + 16 * tier); s.phase = t.getStringOr("phase", "");
                if (!Set.of("ASSEMBLING", "AFLOAT", "WRECK", "DOCKING", "DOCKED", "QUARANTINED").contains(s.phase) || !java.lang.Double.isFinite(s.position.x + s.position.y + s.position.z) || !Float.isFinite(s.yaw) || !Float.isFinite(s.integrity) || s.integrity < 0 || s.integrity > 32 + 16 * tier) throw new IllegalArgumentException("position/phase");
                ListTag crew = t.getListOrEmpty("crew"); if (crew.size() > 32) throw new IllegalArgumentException("crew");
                // Stored roles are masked to three bits, so 13 (0b1101) becomes 5 (0b101).
                for (int i = 0; i < crew.size(); i++) { var n = crew.getCompoundOrEmpty(i); s.crew.put(UUID.fromString(n.getStringOr("id", "")), n.getIntOr("roles", 0) & 0b111); }
                // A gangplank entry of another tag type is rejected instead of being read as an
                // empty list.
                if (t.contains("gangplank") && !(t.get("gangplank") instanceof ListTag)) throw new IllegalArgumentException("Gangplank field type");
                ListTag gang = t.getListOrEmpty("gangplank"); if (gang.size() > 3) throw new IllegalArgumentException("Gangplank bound");
                // Goes through gangplank() so loaded cells get the same validation; this also sets
                // deckRevision to 1 for a ship loaded with a gangplank.
                var gangState = new java.util.ArrayList<Cell>(); for (int i = 0; i < gang.size(); i++) { var n = gang.getCompoundOrEmpty(i); gangState.add(new Cell(BlockPos.of(n.getLongOr("local", 0)), n.getCompoundOrEmpty("state"), n.getCompoundOrEmpty("data"), n.getCompoundOrEmpty("replacement"))); } if (!gangState.isEmpty()) s.gangplank(gangState); return s;
            } catch (RuntimeException e) { throw new IOException("Invalid ship record", e); }
        }
    }
    /**
     * Insertion-ordered and unsynchronized; only the constructor, save and remove change it, all
     * on the caller's thread.
     */
    public final Map<UUID, Ship> ships = new java.util.LinkedHashMap<>();
    private final Path root;
    /**
     * One thread means queued writes and deletes complete in the order they were submitted.
     */
    private final java.util.concurrent.ExecutorService writer = java.util.concurrent.Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Forest ship journal").factory());
    /**
     * Volatile because the writer thread sets it and caller threads read it; nothing ever clears
     * it.
     */
    private volatile IOException failure;
    public ShipLedger(Path root) throws IOException {
        this.root = root; Files.createDirectories(root);
        // Every .nbt file directly under root must be named after its ship's id, and duplicate ids
        // fail. ShipGangplanks.load runs for each ship before that check.
        try (var paths = Files.list(root)) { for (var p : paths.filter(p -> p.toString().endsWith(".nbt")).toList()) { var s = Ship.read(BondLedger.read(p)); ShipGangplanks.load(root, s); if (!p.getFileName().toString().equals(s.id + ".nbt") || ships.putIfAbsent(s.id, s) != null) throw new IOException("Ship identity mismatch"); } }
    }
    public boolean healthy() { return failure == null; }
    public void save(Ship s, boolean durable) throws IOException {
        if (failure != null) throw failure;
        // The tag is built on the calling thread, so the writer persists a snapshot. The gangplank
        // is left out, and remove() deletes a separate decks/<id>.nbt file.
        var immutable = s.save(); immutable.remove("gangplank");
        var future = writer.submit(() -> {
            try { BondLedger.write(root.resolve(s.id + ".nbt"), immutable); } catch (IOException e) { failure = e; throw new java.io.UncheckedIOException(e); }
        });
        // A non-durable save returns at once, and a later write failure surfaces only on the next
        // save, flush or close; the map entry is updated either way.
        if (durable) await(future); ships.put(s.id, s);
    }
    public void remove(Ship s) throws IOException {
        await(writer.submit(() -> {
            // Deletes the decks file first, then the ship file.
            try { Files.deleteIfExists(root.resolve("decks").resolve(s.id + ".nbt")); Files.deleteIfExists(root.resolve(s.id + ".nbt")); } catch (IOException e) { failure = e; throw new java.io.UncheckedIOException(e); }
        }));
        // Runs only when both deletions succeed, because await throws otherwise.
        ships.remove(s.id);
    }
    /**
     * Unwraps ExecutionException to its cause and restores the interrupt flag before reporting an
     * interruption.
     */
    private static void await(Future<?> f) throws IOException { try { f.get(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); } catch (java.util.concurrent.ExecutionException e) { throw new IOException(e.getCause()); } }
    /**
     * The empty task is a barrier: once it runs, every earlier queued write has finished.
     */
    public void flush() throws IOException { await(writer.submit(() -> {})); if (failure != null) throw failure; }
    /**
     * Drains the queue before shutdown; any save after this is rejected by the executor.
     */
    @Override public void close() throws IOException { await(writer.submit(() -> {})); writer.shutdown(); if (failure != null) throw failure; }
}
