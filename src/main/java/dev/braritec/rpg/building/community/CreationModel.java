/*
 * Parses, validates and serializes block-only build designs stored as JSON. Parsing runs
 * parse(String), then parse(JsonObject), then parseCells and Module, and ends in the Design
 * compact constructor, which holds every check. Every cell state is decoded and checked through
 * state(), so any Design that exists has passed its bounds, palette and multi-block completeness
 * checks. Modular designs (schema 2) hold 2 to 8 modules, and each module is re-validated as a
 * standalone Design. Derived queries such as materials, dependencies and size are built per module
 * through module(n). json() writes the same shape that parse() accepts.
 */
package dev.braritec.rpg.building.community;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.fortification.FortificationStructure;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.siege.catapult.CatapultFrameBlock;
import dev.braritec.rpg.industry.siege.catapult.CatapultStructure;
import dev.braritec.rpg.settlement.colony.ColonyBlocks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Pure, validated, block-only creation schema. No entities, saves, or world mutation. */
public final class CreationModel {
    /**
     * SCHEMA is the version written for single-layout files; modular files use 2 in json() and
     * parse(). MAX_SIDE limits each local cell coordinate to 0..31, and MAX_BYTES caps the UTF-8
     * size of a whole source text.
     */
    public static final int SCHEMA = 1, MAX_CELLS = 4096, MAX_SIDE = 32, MAX_BYTES = 256 * 1024;
    public static final Set<String> CATEGORIES = Set.of("redstone", "decoration", "homes", "farms", "transport", "stations", "workshops", "colonies", "landscaping", "adventures");
    /**
     * Block id paths that state() rejects in either allowed namespace.
     */
    private static final Set<String> FORBIDDEN = Set.of("command_block", "chain_command_block", "repeating_command_block", "structure_block", "structure_void", "jigsaw", "barrier", "light", "bedrock", "end_portal", "end_gateway", "nether_portal", "spawner", "trial_spawner", "vault", "moving_piston", "piston_head");

    public record Cell(int x, int y, int z, String state) {
        /**
         * Coordinates are local to the design or module origin and must each lie in 0..31. The
         * state text is only length-checked here; it is decoded by block().
         */
        public Cell { if (x < 0 || y < 0 || z < 0 || x >= MAX_SIDE || y >= MAX_SIDE || z >= MAX_SIDE || state == null || state.length() > 512) throw new IllegalArgumentException("cell_bounds"); }
        public BlockPos at() { return new BlockPos(x, y, z); }
        /**
         * Decodes again on every call, so each call repeats the full validation in state().
         */
        public BlockState block() { return CreationModel.state(state); }
    }
    /** One positioned, separately placeable part of a modular design. */
    public record Module(String label, int x, int y, int z, String setup, List<Cell> cells) {
        /**
         * A module origin may be up to 128 (MAX_SIDE * 4) on each axis, and a module holds at most
         * 512 cells (MAX_CELLS / 8). Cell states are not decoded until Design builds a standalone
         * Design from the module.
         */
        public Module {
            label = plain(label, 64); setup = plain(setup, 512);
            if (label.isBlank() || x < 0 || y < 0 || z < 0 || x > MAX_SIDE * 4 || y > MAX_SIDE * 4 || z > MAX_SIDE * 4 || cells == null || cells.isEmpty() || cells.size() > MAX_CELLS / 8) throw new IllegalArgumentException("module_bounds");
            cells = List.copyOf(cells);
            // The serialized cells of one module may take at most 64 KiB, a quarter of the
            // whole-file limit.
            if (cellsJson(cells).toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES / 4) throw new IllegalArgumentException("module_bounds");
        }
        public BlockPos offset() { return new BlockPos(x, y, z); }
    }
    public record Design(String title, String category, String instructions, String dimension, List<Cell> cells, List<Module> modules) {
        public Design(String title, String category, String instructions, String dimension, List<Cell> cells) { this(title, category, instructions, dimension, cells, List.of()); }
        public Design {
            // A null module list is treated as empty, which selects the single-layout path.
            modules = modules == null ? List.of() : List.copyOf(modules);
            if (!modules.isEmpty()) {
                if (modules.size() < 2 || modules.size() > 8) throw new IllegalArgumentException("module_bounds");
                HashSet<BlockPos> occupied = new HashSet<>(); int total = 0;
                for (Module module : modules) {
                    // Builds and discards a Design from each module's cells so that every
                    // single-design check (state decoding, duplicates, structure completeness)
                    // runs per module. A door or structure split across two modules therefore
                    // fails here.
                    new Design(module.label(), category, module.setup(), dimension, module.cells());
                    total += module.cells().size();
                    // Overlap is tested in shared coordinates, module offset plus cell position;
                    // for example, a module at (32,0,0) with cell (1,0,0) occupies (33,0,0).
                    for (Cell cell : module.cells()) if (!occupied.add(module.offset().offset(cell.at()))) throw new IllegalArgumentException("module_overlap");
                }
                if (total > MAX_CELLS) throw new IllegalArgumentException("module_bounds");
                HashSet<String> palette = new HashSet<>();
                // The palette counts distinct item ids over all modules, and at most 128 are
                // allowed.
                for (Module module : modules) for (Cell cell : module.cells()) palette.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(cell.block().getBlock().asItem()).toString());
                if (palette.size() > 128) throw new IllegalArgumentException("module_palette");
                // In a modular design, cells becomes the first module's cells, so the generic
                // checks below and cells-based methods such as accesses() see only that module.
                cells = modules.getFirst().cells();
            }
            title = plain(title, 64); instructions = plain(instructions, 2048);
            // The title may not contain a newline (code point 10), even though plain() allows one.
            // The dimension must be one of four names.
            if (title.isBlank() || title.indexOf(10) >= 0 || !CATEGORIES.contains(category) || !Set.of("overworld", "the_nether", "the_end", "any").contains(dimension) || cells == null || cells.isEmpty() || cells.size() > MAX_CELLS) throw new IllegalArgumentException("design_bounds");
            cells = List.copyOf(cells);
            HashSet<BlockPos> seen = new HashSet<>();
            // c.block() is called only so that an invalid state throws here.
            for (Cell c : cells) { if (!seen.add(c.at())) throw new IllegalArgumentException("duplicate_cell"); c.block(); }
            HashMap<BlockPos, BlockState> byPos = new HashMap<>(); cells.forEach(cell -> byPos.put(cell.at(), cell.block()));
            // Arcane gates and non-single chests form structures: every member position from
            // FortificationStructure.of must hold the same block and resolve to the same root. All
            // other blocks take the else branch for catapult, door and bed checks.
            for (Cell c : cells) { BlockState s = c.block(); if (s.getBlock() instanceof ArcaneGateBlock || (s.getBlock() instanceof ChestBlock && s.getValue(ChestBlock.TYPE) != ChestType.SINGLE)) { FortificationStructure structure = FortificationStructure.of(c.at(), s); for (BlockPos pos : structure.members()) { BlockState other = byPos.get(pos); if (other == null || other.getBlock() != s.getBlock() || !FortificationStructure.of(pos, other).root().equals(structure.root())) throw new IllegalArgumentException("incomplete_structure"); } } else {
                // A catapult frame piece is only valid when its root position holds the
                // support_catapult ElectricBlock core.
                if (s.getBlock() instanceof CatapultFrameBlock) { BlockPos root = CatapultStructure.root(c.at(), s); BlockState core = byPos.get(root); if (!(core != null && core.getBlock() instanceof ElectricBlock block) || !block.kind.equals("support_catapult")) throw new IllegalArgumentException("incomplete_structure"); }
                // The core in turn requires all 8 frame positions (i = 0..7) around it, laid out
                // by its facing, to match.
                if (s.getBlock() instanceof ElectricBlock block && block.kind.equals("support_catapult")) { net.minecraft.core.Direction facing = s.getValue(ElectricBlock.FACING); for (int i = 0; i < 8; i++) { BlockState other = byPos.get(CatapultStructure.offset(c.at(), facing, i)); if (other == null || !CatapultStructure.matches(other, facing, i)) throw new IllegalArgumentException("incomplete_structure"); } }
                // The other door half lies directly above a lower half or below an upper half. It
                // must be the same block, the opposite half, and share facing and hinge.
                if (s.getBlock() instanceof DoorBlock) { BlockPos other = c.at().relative(s.getValue(DoorBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN); BlockState o = byPos.get(other); if (o == null || o.getBlock() != s.getBlock() || o.getValue(DoorBlock.HALF) == s.getValue(DoorBlock.HALF) || o.getValue(DoorBlock.FACING) != s.getValue(DoorBlock.FACING) || o.getValue(DoorBlock.HINGE) != s.getValue(DoorBlock.HINGE)) throw new IllegalArgumentException("incomplete_door"); }
                // A bed foot's head lies one step along FACING, and a head's foot lies one step
                // against it. Both parts must exist with the same block and facing.
                if (s.getBlock() instanceof net.minecraft.world.level.block.BedBlock) { BlockPos other = c.at().relative(s.getValue(BedBlock.PART) == BedPart.FOOT ? s.getValue(BedBlock.FACING) : s.getValue(BedBlock.FACING).getOpposite()); BlockState o = byPos.get(other); if (o == null || o.getBlock() != s.getBlock() || o.getValue(BedBlock.PART) == s.getValue(BedBlock.PART) || o.getValue(BedBlock.FACING) != s.getValue(BedBlock.FACING)) throw new IllegalArgumentException("incomplete_bed"); } } }
        }
        public boolean modular() { return !modules.isEmpty(); }
        /** The module at index as its own complete validated Design. */
        public Design module(int index) {
            // A non-modular design acts as its own single module at index 0.
            if (!modular()) {
                if (index != 0) throw new IllegalArgumentException("module_bounds");
                return this;
            }
            if (index < 0 || index >= modules.size()) throw new IllegalArgumentException("module_bounds");
            Module m = modules.get(index);
            String label = title + " · " + m.label();
            // The joined label is capped at 64 chars by keeping 63 and appending an ellipsis. The
            // cut moves to 62 when char 62 is a high surrogate, so a surrogate pair is never
            // split; for example, a 70-char label becomes its first 63 chars plus "…".
            if (label.length() > 64) {
                int end = Character.isHighSurrogate(label.charAt(62)) ? 62 : 63;
                label = label.substring(0, end) + "…";
            }
            // Returns a freshly validated Design; the module offset is dropped, so the cells stay
            // local to the module.
            return new Design(label, category, m.setup(), dimension, m.cells());
        }
        /**
         * Counts cells, not item units, so a door counts as 2 here.
         */
        public int blocks() { return modular() ? modules.stream().mapToInt(m -> m.cells().size()).sum() : cells.size(); }
        /**
         * "simple" needs at most 128 cells and at most 8 material kinds, and "standard" needs at
         * most 768 cells. For example, 100 cells with 10 materials or 200 cells gives "standard",
         * and 900 cells gives "advanced".
         */
        public String difficulty() { return blocks() <= 128 && materials().size() <= 8 ? "simple" : blocks() <= 768 ? "standard" : "advanced"; }
        /**
         * Maps item id to the sum of units() in id order. Modular designs merge the per-module
         * maps. Cells with 0 units, such as catapult frames, upper door halves, bed heads and gate
         * pieces other than the anchor, add no entry.
         */
        public Map<String, Integer> materials() { TreeMap<String, Integer> result = new TreeMap<>(); if (modular()) { for (int n = 0; n < modules.size(); n++) module(n).materials().forEach((id, amount) -> result.merge(id, amount, Integer::sum)); } else for (Cell c : cells) { BlockState s = c.block(); int count = units(s); if (count > 0) result.merge(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getBlock().asItem()).toString(), count, Integer::sum); } return Collections.unmodifiableMap(result); }
        /**
         * Collects block registry namespaces; because state() admits only two namespaces, the
         * result is a subset of those.
         */
        public Set<String> dependencies() { TreeSet<String> out = new TreeSet<>(); if (modular()) { for (int n = 0; n < modules.size(); n++) out.addAll(module(n).dependencies()); } else cells.forEach(c -> out.add(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(c.block().getBlock()).getNamespace())); return Set.copyOf(out); }
        /** Furniture that needs a player access aperture from an adjacent open standing place. */
        public record Access(Cell station, Optional<BlockPos> standing) {}
        /**
         * For each cell with a block entity, or that is a table, crafting table or railway desk,
         * tries the FACING direction first and then the remaining horizontal directions. A
         * standing place p must lie inside the x/z bounds of size(), be empty along with the cell
         * above it, and have a design cell below whose top face is sturdy. A chest, or an
         * up-facing barrel, with any cell directly above gets an empty Optional, because the last
         * condition fails in every direction. This uses cells, which for a modular design is only
         * the first module.
         */
        public List<Access> accesses() { BlockPos bounds = size(); HashMap<BlockPos, BlockState> occupied = new HashMap<>(); cells.forEach(cell -> occupied.put(cell.at(), cell.block())); ArrayList<Access> result = new ArrayList<>(); for (Cell c : cells) { BlockState state = c.block(); if (!state.hasBlockEntity() && !IndustryCatalog.isTable(state) && !(state.getBlock() instanceof net.minecraft.world.level.block.CraftingTableBlock) && !(state.getBlock() instanceof dev.braritec.rpg.industry.rail.RailwayDeskBlock)) continue; ArrayList<net.minecraft.core.Direction> directions = new ArrayList<>(); if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) directions.add(state.getValue(BlockStateProperties.HORIZONTAL_FACING)); for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) if (!directions.contains(d)) directions.add(d); Optional<BlockPos> found = Optional.empty(); for (net.minecraft.core.Direction direction : directions) { BlockPos p = c.at().relative(direction); BlockState floor = occupied.get(p.below()); if (p.getX() >= 0 && p.getZ() >= 0 && p.getX() < bounds.getX() && p.getZ() < bounds.getZ() && floor != null && !occupied.containsKey(p) && !occupied.containsKey(p.above()) && floor.isFaceSturdy(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, p.below(), net.minecraft.core.Direction.UP) && !((state.getBlock() instanceof ChestBlock || (state.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock && state.getValue(net.minecraft.world.level.block.BarrelBlock.FACING) == net.minecraft.core.Direction.UP)) && occupied.containsKey(c.at().above()))) { found = Optional.of(p); break; } } result.add(new Access(c, found)); } return List.copyOf(result); }
        /**
         * The size is one past the largest coordinate on each axis; for example, a maximum x of 4
         * gives 5. For a modular design, it is the largest module origin plus module size on each
         * axis.
         */
        public BlockPos size() { if (modular()) { int x = 0, y = 0, z = 0; for (int n = 0; n < modules.size(); n++) { Module m = modules.get(n); BlockPos s = module(n).size(); x = Math.max(x, m.x() + s.getX()); y = Math.max(y, m.y() + s.getY()); z = Math.max(z, m.z() + s.getZ()); } return new BlockPos(x, y, z); } return new BlockPos(cells.stream().mapToInt(Cell::x).max().orElse(0) + 1, cells.stream().mapToInt(Cell::y).max().orElse(0) + 1, cells.stream().mapToInt(Cell::z).max().orElse(0) + 1); }
    }

    /** Decode canonical block-only state text whose id/property values are explicit. */
    public static BlockState state(String encoded) {
        // Requires a non-empty id followed by '[' and text ending in ']'.
        int split = encoded.indexOf('['); if (split <= 0 || !encoded.endsWith("]")) throw new IllegalArgumentException("invalid_state");
        // Only the minecraft and braritec_rpg namespaces are accepted, and the id must be
        // registered and not in FORBIDDEN.
        Identifier id = Identifier.parse(encoded.substring(0, split)); if (!Set.of("minecraft", "braritec_rpg").contains(id.getNamespace()) || FORBIDDEN.contains(id.getPath()) || !BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("unsupported_dependency");
        // Rejects air, states with any fluid, and blocks with no item except catapult frames (&&
        // binds before ||). It also rejects text that does not re-encode to itself, so each state
        // has exactly one accepted spelling.
        BlockState value = ColonyBlocks.decode(encoded); if (value.isAir() || value.getBlock().asItem() == Items.AIR && !(value.getBlock() instanceof CatapultFrameBlock) || !value.getFluidState().isEmpty() || !ColonyBlocks.encode(value).equals(encoded)) throw new IllegalArgumentException("unsafe_or_noncanonical_state"); return value;
    }
    /**
     * Gives the items needed to place the state. A catapult frame costs 0, an arcane gate costs 1
     * only at row 0 and column 1, and a door or bed costs 1 through its lower half or foot only. A
     * double slab costs 2, and everything else costs 1.
     */
    public static int units(BlockState state) { if (state.getBlock() instanceof dev.braritec.rpg.industry.siege.catapult.CatapultFrameBlock) return 0; if (state.getBlock() instanceof ArcaneGateBlock) return state.getValue(ArcaneGateBlock.ROW) == 0 && state.getValue(ArcaneGateBlock.COLUMN) == 1 ? 1 : 0; if ((state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) || (state.getBlock() instanceof net.minecraft.world.level.block.BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD)) return 0; return state.hasProperty(BlockStateProperties.SLAB_TYPE) && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE ? 2 : 1; }
    /**
     * The limit is applied to the raw UTF-16 length before stripping. Control characters other
     * than newline, and the section sign (167), are rejected.
     */
    public static String plain(String value, int limit) { if (value == null || value.length() > limit || value.codePoints().anyMatch(c -> Character.isISOControl(c) && c != 10 || c == 167)) throw new IllegalArgumentException("invalid_text"); return value.strip(); }
    /**
     * Writes schema 2 with a modules array for modular designs, and SCHEMA with a cells array
     * otherwise. These match the exact key sets that parse(JsonObject) demands.
     */
    public static JsonObject json(Design d) { JsonObject out = new JsonObject(); out.addProperty("schema", d.modular() ? 2 : SCHEMA); out.addProperty("title", d.title); out.addProperty("category", d.category); out.addProperty("instructions", d.instructions); out.addProperty("dimension", d.dimension); if (d.modular()) { JsonArray modules = new JsonArray(); for (Module m : d.modules()) { JsonObject o = new JsonObject(); o.addProperty("label", m.label()); o.addProperty("x", m.x()); o.addProperty("y", m.y()); o.addProperty("z", m.z()); o.addProperty("setup", m.setup()); o.add("cells", cellsJson(m.cells())); modules.add(o);} out.add("modules", modules);} else out.add("cells", cellsJson(d.cells())); return out; }
    /**
     * Each cell is written as a row of four values [x, y, z, state].
     */
    private static JsonArray cellsJson(List<Cell> source) { JsonArray cells = new JsonArray(); for (Cell c : source) { JsonArray row = new JsonArray(); row.add(c.x); row.add(c.y); row.add(c.z); row.add(c.state); cells.add(row); } return cells; }
    /**
     * The UTF-8 size is checked before any JSON parsing is attempted.
     */
    public static Design parse(String source) { if (source == null || source.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException("file_bounds"); JsonObject o = JsonParser.parseString(source).getAsJsonObject(); return parse(o); }
    /**
     * The key set must match exactly, with no missing or extra keys, and the schema value decides
     * whether "modules" or "cells" is expected. The module count is checked before any Module is
     * built.
     */
    public static Design parse(JsonObject o) { int schema = integer(o.get("schema")); if (!o.keySet().equals(Set.of("schema", "title", "category", "instructions", "dimension", schema == 2 ? "modules" : "cells")) || schema != SCHEMA && schema != 2) throw new IllegalArgumentException("schema_unknown"); ArrayList<Module> modules = new ArrayList<>(); List<Cell> cells = List.of(); if (schema == 2) { JsonArray moduleArray = o.getAsJsonArray("modules"); if (moduleArray.size() < 2 || moduleArray.size() > 8) throw new IllegalArgumentException("module_bounds"); for (JsonElement value : moduleArray) { JsonObject m = value.getAsJsonObject(); if (!m.keySet().equals(Set.of("label", "x", "y", "z", "setup", "cells"))) throw new IllegalArgumentException("schema_unknown"); modules.add(new Module(m.get("label").getAsString(), integer(m.get("x")), integer(m.get("y")), integer(m.get("z")), m.get("setup").getAsString(), parseCells(m.getAsJsonArray("cells"))));} } else cells = parseCells(o.getAsJsonArray("cells")); return new Design(o.get("title").getAsString(), o.get("category").getAsString(), o.get("instructions").getAsString(), o.get("dimension").getAsString(), cells, modules); }
    /**
     * Rejects arrays longer than MAX_CELLS before building cells, and every row must have exactly
     * four elements.
     */
    private static List<Cell> parseCells(JsonArray array) { if (array.size() > MAX_CELLS) throw new IllegalArgumentException("file_bounds"); ArrayList<Cell> cells = new ArrayList<>(); for (JsonElement v : array) { JsonArray row = v.getAsJsonArray(); if (row.size() != 4) throw new IllegalArgumentException("cell_shape"); cells.add(new Cell(integer(row.get(0)), integer(row.get(1)), integer(row.get(2)), row.get(3).getAsString())); } return cells; }
    /**
     * Accepts only JSON numbers with an exact int value. For example, 3 and 3.0 yield 3, while 1.5
     * or a value past the int range throws invalid_number.
     */
    static int integer(JsonElement value) { if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("invalid_number"); try { return value.getAsBigDecimal().intValueExact(); } catch (ArithmeticException error) { throw new IllegalArgumentException("invalid_number"); } }
    private CreationModel() {}
}
