/*
 * Defines reference building plans as lists of placed cells, and turns them into block states,
 * material totals, free standing spots and a translated text guide. Each Plan holds a base house
 * plus an optional extension. plan() builds the four base houses, which pass in order through
 * IdentityBuildExamples.refine, RhythmBuildExamples.refine and LivingBuildExamples.extend before
 * landing in ALL. Cell.state() resolves a cell's item to a block and sets orientation properties
 * chosen by its symbol, while document() walks ALL to print totals and per-layer symbol grids.
 */
package dev.braritec.rpg.building;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BuildExamples {
    /**
     * A cell's units are how many items it adds to material totals. The second half of a two-block
     * piece carries 0, so a door or bed is counted once. The symbol is both the character shown in
     * layer grids and the key state() uses to pick orientation.
     */
    public record Cell(int x, int y, int z, String item, int units, String symbol) {
        /**
         * Properties are collected by name first and applied only if the block declares a property
         * of that name. A symbol on a block that lacks, say, a facing property leaves that block's
         * default state untouched.
         */
        public BlockState state() {
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(item));
            BlockState state = block.defaultBlockState();
            Map<String, String> values = new LinkedHashMap<>();
            // Doors: y 1 is the lower half and anything higher is the upper half, as with the door
            // cells at (2,1,0) and (2,2,0).
            if (symbol.equals("D")) { values.put("facing", "south"); values.put("half", y == 1 ? "lower" : "upper"); values.put("hinge", "left"); }
            // Beds: the cell with 1 unit is the foot and the zero-unit cell is the head, so
            // (1,1,2) is the foot and (1,1,3) the head.
            if (symbol.equals("B")) { values.put("facing", "south"); values.put("part", units == 1 ? "foot" : "head"); }
            // Stations face the room's middle: x 0 or 1 faces east, a blast furnace at x 4 faces
            // north, and anything else faces west. For example, the furnace at x 3 faces west and
            // the millstone at x 1 faces east.
            if (symbol.equals("T") || symbol.equals("H")) values.put("facing", x < 2 ? "east" : item.endsWith("blast_furnace") && x == 4 ? "north" : "west");
            if (symbol.equals("C")) values.put("facing", "up");
            if (symbol.equals("S")) { values.put("face", "floor"); values.put("facing", "north"); }
            if (symbol.equals("K")) values.put("axis", "z");
            if (symbol.equals("V")) values.put("shape", "east_west");
            for (Map.Entry<String, String> entry : values.entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
                if (property != null) state = assign(state, property, entry.getValue());
            }
            return state;
        }
        /**
         * Parses the text value through the property; a value the property rejects leaves the
         * state as it was instead of failing.
         */
        private static <T extends Comparable<T>> BlockState assign(BlockState state, Property<T> property, String value) {
            return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
        }
    }
    /**
     * cells is the base build and additions the extension. Both are stored as unmodifiable copies,
     * so later changes to the caller's lists never reach the plan.
     */
    public record Plan(String id, List<Cell> cells, List<Cell> additions) {
        public Plan { cells = List.copyOf(cells); additions = List.copyOf(additions); }
        public List<Cell> cells(boolean expanded) { if (!expanded) return cells; List<Cell> all = new ArrayList<>(cells); all.addAll(additions); return List.copyOf(all); }
        public Map<String, Integer> expansion() { return quantities(additions); }
        public Map<String, Integer> quantities(boolean expanded) { return quantities(cells(expanded)); }
        /**
         * Sums units per item id in a TreeMap, so keys come out in alphabetical id order.
         * Zero-unit cells are skipped; for example, 25 cobblestone floor cells give cobblestone
         * 25.
         */
        private static Map<String, Integer> quantities(List<Cell> model) {
            TreeMap<String, Integer> out = new TreeMap<>();
            for (Cell c : model) if (c.units() > 0) out.merge(c.item(), c.units(), Integer::sum);
            return Collections.unmodifiableMap(out);
        }
        /**
         * Finds spots where a player can stand: a position qualifies when the cell below is floor
         * and neither it nor the one above holds a non-torch cell.
         */
        public List<BlockPos> clearances(boolean expanded) {
            List<Cell> model = cells(expanded);
            Set<BlockPos> occupied = new HashSet<>();
            Set<BlockPos> floors = new HashSet<>();
            for (Cell c : model) {
                BlockPos pos = new BlockPos(c.x(), c.y(), c.z());
                // Only y 0 cells count as floor. Every other cell except a torch blocks standing
                // room, so a torch spot still counts as free.
                if (c.y() == 0) floors.add(pos); else if (!c.symbol().equals("L")) occupied.add(pos);
            }
            Set<BlockPos> out = new LinkedHashSet<>();
            // The spots on both sides of the door column at x 2, z 0 are always listed first, even
            // when they fail the floor test.
            out.add(new BlockPos(2, 1, -1)); out.add(new BlockPos(2, 1, 1));
            // For each station, furnace or barrel, the neighbours are tried west, east, north,
            // then south, and only the first that passes is kept; for example, the furnace at
            // (3,1,2) gets (2,1,2). The LinkedHashSet drops spots shared by two stations while
            // keeping first-found order.
            for (Cell c : model) if (Set.of("T", "H", "C").contains(c.symbol())) {
                for (int[] d : new int[][]{{-1,0},{1,0},{0,-1},{0,1}}) {
                    BlockPos q = new BlockPos(c.x() + d[0], c.y(), c.z() + d[1]);
                    if (floors.contains(q.below()) && !occupied.contains(q) && !occupied.contains(q.above())) { out.add(q); break; }
                }
            }
            return List.copyOf(out);
        }
        /**
         * Gives the same totals as quantities(false): base cells only, extension excluded.
         */
        public Map<String, Integer> quantities() {
            TreeMap<String, Integer> out = new TreeMap<>();
            for (Cell cell : cells) if (cell.units() > 0) out.merge(cell.item(), cell.units(), Integer::sum);
            return Collections.unmodifiableMap(out);
        }
    }
    /**
     * Order matters: IdentityBuildExamples refines the base plans first, its result goes to
     * RhythmBuildExamples, and LivingBuildExamples then decorates the extensions and appends four
     * open plans after these four. IdentityBuildExamples throws on any id other than these four.
     */
    public static final List<Plan> ALL = LivingBuildExamples.extend(RhythmBuildExamples.refine(IdentityBuildExamples.refine(List.of(
            plan("forest", "minecraft:cobblestone", "minecraft:oak_planks", "minecraft:oak_log", "minecraft:oak_slab", "minecraft:crafting_table", true),
            plan("copper", "minecraft:stone_bricks", "minecraft:spruce_planks", "minecraft:spruce_log", "minecraft:spruce_slab", "braritec_rpg:copper_crafting_table", false),
            plan("coast", "minecraft:sandstone", "minecraft:birch_planks", "minecraft:stripped_oak_log", "minecraft:birch_slab", "minecraft:crafting_table", true),
            plan("end", "minecraft:end_stone_bricks", "minecraft:end_stone_bricks", "minecraft:purpur_pillar", "minecraft:purpur_slab", "minecraft:crafting_table", false)))));
    /**
     * Builds a 5 by 5 house on x and z 0 to 4: a floor at y 0, a slab roof at y 3, and two wall
     * layers on the border. The walls have pillars at the corners, the door at x 2 on the z 0
     * side, and glass at y 2 in the middle of the other three sides.
     */
    private static Plan plan(String id, String floor, String wall, String pillar, String roof, String station, boolean bed) {
        List<Cell> cells = new ArrayList<>();
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
            cells.add(new Cell(x, 0, z, floor, 1, "F")); cells.add(new Cell(x, 3, z, roof, 1, "R"));
            if (x == 0 || x == 4 || z == 0 || z == 4) for (int y = 1; y <= 2; y++) {
                boolean corner = (x == 0 || x == 4) && (z == 0 || z == 4);
                // The upper door half has 0 units, so the pair counts as one door.
                if (x == 2 && z == 0) cells.add(new Cell(x, y, z, "minecraft:oak_door", y == 1 ? 1 : 0, "D"));
                else if (y == 2 && ((x == 0 && z == 2) || (x == 4 && z == 2) || (x == 2 && z == 4))) cells.add(new Cell(x, y, z, "minecraft:glass", 1, "G"));
                else cells.add(new Cell(x, y, z, corner ? pillar : wall, 1, corner ? "P" : "W"));
            }
        }
        if (bed) { cells.add(new Cell(1, 1, 2, "minecraft:red_bed", 1, "B")); cells.add(new Cell(1, 1, 3, "minecraft:red_bed", 0, "B")); }
        else {
            // Without a bed, an upward-facing barrel takes its place.
            cells.add(new Cell(1, 1, 3, "minecraft:barrel", 1, "C"));
        }
        cells.add(new Cell(3, 1, 3, station, 1, "T")); cells.add(new Cell(3, 1, 2, "minecraft:furnace", 1, "H")); cells.add(new Cell(3, 1, 1, "minecraft:torch", 1, "L"));
        // Copper has no bed, so the millstone takes the bed foot's position at (1,1,2).
        if (id.equals("copper")) cells.add(new Cell(1, 1, 2, "braritec_rpg:electric_millstone", 1, "H"));
        List<Cell> additions = new ArrayList<>();
        // The extension lies in front of the door, at negative z.
        for (int x = 0; x < 5; x++) for (int z = -3; z < 0; z++) {
            additions.add(new Cell(x, 0, z, floor, 1, "F")); additions.add(new Cell(x, 3, z, roof, 1, "R"));
        }
        // Pillars stand only at the four corners of the extension (x 0 and 4 by z -3 and -1), two
        // blocks high.
        for (int x : new int[]{0, 4}) for (int z : new int[]{-3, -1}) for (int y = 1; y <= 2; y++) additions.add(new Cell(x, y, z, pillar, 1, "P"));
        for (int x : new int[]{1, 3}) additions.add(new Cell(x, 1, -3, "minecraft:barrel", 1, "C"));
        additions.add(new Cell(2, 1, -3, "minecraft:torch", 1, "L"));
        if (id.equals("copper")) {
            // Copper replaces the standard extension with a larger industrial annex
            // holding stations, power and redstone cells.
            additions.clear();
            // The annex is 7 by 5 (x -1 to 5, z -5 to -1), so it reaches one block past the house
            // on each side and two blocks further out than the standard extension.
            for (int x = -1; x <= 5; x++) for (int z = -5; z < 0; z++) { additions.add(new Cell(x, 0, z, floor, 1, "F")); additions.add(new Cell(x, 3, z, roof, 1, "R")); }
            for (int x : new int[]{-1, 5}) for (int z : new int[]{-5, -1}) for (int y = 1; y <= 2; y++) additions.add(new Cell(x, y, z, pillar, 1, "P"));
            for (int x : new int[]{1, 3}) additions.add(new Cell(x, 1, -5, "minecraft:barrel", 1, "C"));
            // This blast furnace at x 4 is the case that Cell.state() turns north.
            additions.add(new Cell(3, 1, -3, "braritec_rpg:steel_smoker", 1, "H")); additions.add(new Cell(4, 1, -3, "braritec_rpg:steel_blast_furnace", 1, "H"));
            additions.add(new Cell(0, 1, -2, "braritec_rpg:electric_thermal_generator", 1, "H")); additions.add(new Cell(1, 1, -2, "braritec_rpg:electric_battery_basic", 1, "H"));
            additions.add(new Cell(1, 1, -1, "braritec_rpg:electric_distributor", 1, "H")); additions.add(new Cell(2, 1, -1, "minecraft:redstone_lamp", 1, "H")); additions.add(new Cell(3, 1, -1, "minecraft:lever", 1, "S")); additions.add(new Cell(2, 1, -5, "minecraft:torch", 1, "L"));
        }
        return new Plan(id, cells, additions);
    }
    /**
     * Every text key shares the purpose.braritec_rpg.build. prefix; args fill the translation's
     * placeholders.
     */
    private static Component text(String key, Object... args) { return Component.translatable("purpose.braritec_rpg.build." + key, args); }
    private static Component item(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)).getDefaultInstance().getHoverName(); }
    /**
     * The top of each plan lists base totals only; extension totals come later, after the legend.
     */
    public static Component document() {
        MutableComponent out = Component.empty().append(text("intro"));
        for (Plan plan : ALL) {
            out.append("\n\n").append(text(plan.id() + ".title")).append("\n").append(text(plan.id() + ".use"));
            out.append("\n").append(text("quantities"));
            for (Map.Entry<String, Integer> entry : plan.quantities().entrySet()) out.append("\n").append(text("quantity", entry.getValue(), item(entry.getKey())));
            out.append("\n").append(text("layers"));
            // Base layers run from y 0 to the highest base y (4 when a roof ridge exists) and x
            // from 0 to the widest base x, but z is fixed at 0 to 4. Each position prints the
            // first matching cell's symbol or a dot, so where two cells share a position only the
            // earlier one shows.
            for (int y = 0; y <= plan.cells().stream().mapToInt(Cell::y).max().orElse(3); y++) { out.append("\n").append(text("layer", y)); for (int z = 0; z < 5; z++) { out.append("\n"); for (int x = 0; x <= plan.cells().stream().mapToInt(Cell::x).max().orElse(4); x++) { int cx=x,cy=y,cz=z; out.append(plan.cells().stream().filter(c -> c.x()==cx&&c.y()==cy&&c.z()==cz).map(Cell::symbol).findFirst().orElse(".")); } } }
            out.append("\n").append(Component.translatable("paths.braritec_rpg.blueprint.extension_layers"));
            // Extension layers cover y 0 to 3, and x and z over the additions' own range up to z
            // -1, for example x -1 to 5 and z -5 to -1 for the copper annex.
            for (int y = 0; y <= 3; y++) { out.append("\n").append(text("layer", y)); for (int z = plan.additions().stream().mapToInt(Cell::z).min().orElse(-3); z < 0; z++) { out.append("\n"); for (int x = plan.additions().stream().mapToInt(Cell::x).min().orElse(0); x <= plan.additions().stream().mapToInt(Cell::x).max().orElse(4); x++) { int cx=x,cy=y,cz=z; out.append(plan.additions().stream().filter(c -> c.x()==cx&&c.y()==cy&&c.z()==cz).map(Cell::symbol).findFirst().orElse(".")); } } }
            out.append("\n").append(text("legend")).append("\n").append(text("expansion"));
            for (Map.Entry<String, Integer> entry : new TreeMap<>(plan.expansion()).entrySet()) out.append("\n").append(text("quantity", entry.getValue(), item(entry.getKey())));
        }
        return out.append("\n\n").append(text("scope"));
    }
    private BuildExamples() {}
}
