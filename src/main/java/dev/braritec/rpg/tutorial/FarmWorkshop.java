/*
 * Builds, explains and checks farm tutorials inside numbered room slots. A course's blueprint is a
 * list of block cells, each tagged with a build layer. build places only the cells of the Run's
 * current layer, and at layer 2 it also stocks the machine and refreshes the hint sign. objective
 * is then polled against the world to decide whether the exercise is done. plan turns the same
 * blueprint into localized material counts and instructions. prepare and clear reset a slot's
 * volume, and Run carries one player's progress between these calls.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.redstone.WorkshopMachineBlock;
import dev.braritec.rpg.redstone.WorkshopMachineBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class FarmWorkshop {

    /**
     * One blueprint block, placed relative to the slot origin through at(). layer is the build
     * stage it belongs to: 0 for the floor, 1 for machines and 2 for the working contents.
     */
    public record Cell(int x, int y, int z, BlockState state, int layer) {
    }

    /**
     * Mutable progress for one session. prepare resets only layer, off, on, began, networkFlour
     * and networkGate, so the other flags keep their values across a prepare.
     */
    public static final class Run {
        public int layer;
        public boolean off, on, networkFlour, networkGate, kitIssued, batteryEmpty,
                batteryCharged, networkBroken, networkRepaired, powerLimited;
        public int inspected;
        public long began;
    }

    /**
     * Looks a block up by its registry id string, which lets the blueprint name blocks that have
     * no Blocks constant here.
     */
    private static BlockState state(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
    }

    private static Cell cell(int x, int y, int z, Block block, int layer) {
        return new Cell(x, y, z, block.defaultBlockState(), layer);
    }

    /**
     * x is an offset from the slot's centre, y is an offset from 65, and z is an absolute world
     * coordinate. For example, with a centre of 100, at(slot, 0, 1, 0) gives (100, 66, 0).
     */
    public static BlockPos at(int slot, int x, int y, int z) {
        return new BlockPos(TutorialWorld.center(slot) + x, 65 + y, z);
    }
    /**
     * The lever spot, the machine spot above the pedestal, and the spot in front of the machine
     * that most objectives inspect.
     */
    public static BlockPos control(int slot) { return at(slot, 0, 0, -1); }
    public static BlockPos machine(int slot) { return at(slot, 0, 1, 0); }
    public static BlockPos target(int slot) { return at(slot, 0, 1, 1); }

    /**
     * Cells are listed in placement order, and a later cell at the same coordinate overrides an
     * earlier one both when built and in plan's counts. For example, crop farmland replaces the
     * stone-brick floor under it.
     */
    public static List<Cell> blueprint(FarmCatalog.Course c) {
        if (RedstoneExample.course(c)) return RedstoneExample.blueprint();
        ArrayList<Cell> a = new ArrayList<>();
        // The 7 by 9 floor sits one block below the room level: x from -3 to 3, z from -2 to 6,
        // which makes 63 bricks.
        for (int x = -3; x <= 3; x++) for (int z = -2; z <= 6; z++)
            a.add(cell(x, -1, z, Blocks.STONE_BRICKS, 0));
        String k = c.kind();
        // The pedestal under the machine is skipped for compost, because that course puts its
        // hopper at this spot.
        if (!k.equals("compost")) a.add(cell(0, 0, 0, Blocks.CHISELED_STONE_BRICKS, 0));
        // The hopper at the machine spot faces south into the chest at the target spot. Layer 2
        // loads it with 8 sticks, and the objective counts those sticks in the chest.
        if (k.equals("transport")) {
            a.add(cell(0, 1, 1, Blocks.CHEST, 0));
            a.add(new Cell(0, 1, 0, Blocks.HOPPER.defaultBlockState()
                    .setValue(HopperBlock.FACING, Direction.SOUTH), 1));
        } else if (k.equals("breaker")) {
            a.add(new Cell(0, 0, 1, Blocks.HOPPER.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.HopperBlock.FACING, Direction.SOUTH), 0));
            a.add(cell(0, 0, 2, Blocks.CHEST, 0));
            a.add(new Cell(0, 1, 0, state("braritec_rpg:block_breaker")
                    .setValue(WorkshopMachineBlock.FACING, Direction.SOUTH), 1));
            a.add(new Cell(0, 1, 1, state(c.sample()), 2));
            // chorus and amethyst put a supporting block under their sample instead. Because these
            // cells come later in the list, they also take the hopper's place in plan.
            if (c.id().equals("chorus")) a.add(cell(0, 0, 1, Blocks.END_STONE, 1));
            if (c.id().equals("amethyst")) a.add(cell(0, 0, 1, Blocks.STONE, 1));
        } else if (Set.of("cane", "bamboo", "kelp", "fruit").contains(k)) {
            a.add(new Cell(0, 1, 0, Blocks.PISTON.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.SOUTH), 1));
            if (k.equals("fruit")) {
                a.add(cell(0, 1, 1, Blocks.PUMPKIN, 2));
            } else {
                a.add(cell(0, -1, 1, k.equals("kelp") ? Blocks.SAND : Blocks.DIRT, 0));
                a.add(cell(1, -1, 1, Blocks.WATER, 1));
                a.add(new Cell(0, 0, 1, state(k.equals("cane") ? "minecraft:sugar_cane"
                        : k.equals("bamboo") ? "minecraft:bamboo" : "minecraft:kelp_plant"), 2));
                a.add(new Cell(0, 1, 1, state(c.sample()), 2));
            }
            // The condition keeps glass off the centre column at z 0 and z 1, leaving the piston
            // and the kelp stalk open. That gives 3 layers of 7 panes, 21 glass in total, with
            // water above the stalk.
            if (k.equals("kelp")) {
                for (int y = 0; y <= 2; y++) for (int x = -1; x <= 1; x++)
                    for (int z = 0; z <= 2; z++) if (x != 0 || z == 2)
                        a.add(cell(x, y, z, Blocks.GLASS, 1));
                a.add(cell(0, 2, 1, Blocks.WATER, 2));
            }
        } else if (k.equals("crop")) {
            a.add(new Cell(0, 1, 0, Blocks.DISPENSER.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.DispenserBlock.FACING, Direction.SOUTH), 1));
            for (int z = 1; z <= 5; z++) for (int x = -2; x <= 2; x++) {
                // This spot is left to the supply wire, which stands on the brick floor.
                if (x == -1 && z == 1) continue;
                a.add(new Cell(x, -1, z, Blocks.FARMLAND.defaultBlockState()
                        .setValue(BlockStateProperties.MOISTURE, 7), 0));
                a.add(new Cell(x, 0, z, Blocks.WHEAT.defaultBlockState()
                        .setValue(CropBlock.AGE, 7), 2));
            }
            for (int z = 0; z <= 6; z++) for (int x : new int[]{-3, 3})
                a.add(cell(x, 0, z, Blocks.GLASS, 1));
            for (int x = -2; x <= 2; x++) a.add(cell(x, 0, 6, Blocks.GLASS, 1));
        } else if (k.equals("compost")) {
            a.add(new Cell(0, 0, 0, Blocks.HOPPER.defaultBlockState()
                    .setValue(HopperBlock.FACING, Direction.SOUTH), 0));
            a.add(cell(0, 0, 1, Blocks.CHEST, 0));
            a.add(new Cell(0, 1, 0, Blocks.COMPOSTER.defaultBlockState()
                    .setValue(ComposterBlock.LEVEL, 8), 2));
        } else if (k.equals("honey")) {
            a.add(new Cell(0, 1, 0, Blocks.DISPENSER.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.DispenserBlock.FACING, Direction.SOUTH), 1));
            a.add(new Cell(0, 1, 1, Blocks.BEEHIVE.defaultBlockState()
                    .setValue(BeehiveBlock.HONEY_LEVEL, 5), 2));
        } else if (k.equals("furnace")) {
            a.add(cell(0, 1, 0, Blocks.FURNACE, 1));
        } else if (k.equals("crafter")) {
            a.add(new Cell(0, 1, 0, Blocks.CRAFTER.defaultBlockState()
                    .setValue(BlockStateProperties.ORIENTATION, net.minecraft.core.FrontAndTop.SOUTH_UP), 1));
            a.add(cell(0, 1, 1, Blocks.CHEST, 0));
        } else if (k.equals("spawner")) {
            a.add(cell(0, 1, 0, Blocks.SPAWNER, 1));
            for (int x = -3; x <= 3; x++) for (int z = 0; z <= 6; z++)
                if (Math.abs(x) == 3 || z == 6) for (int y = 0; y <= 3; y++)
                    a.add(cell(x, y, z, Blocks.GLASS, 1));
        } else {
            a.add(cell(0, 1, 0, Blocks.REDSTONE_LAMP, 1));
        }
        // The wall lever sits at control(slot). It starts switched on only for spawner and
        // transport. Compost and furnace get no lever.
        if (!Set.of("compost", "furnace").contains(k)) a.add(new Cell(0, 0, -1,
                Blocks.LEVER.defaultBlockState().setValue(net.minecraft.world.level.block.LeverBlock.FACE,
                        net.minecraft.world.level.block.state.properties.AttachFace.WALL)
                        .setValue(net.minecraft.world.level.block.LeverBlock.FACING, Direction.NORTH)
                        .setValue(net.minecraft.world.level.block.LeverBlock.POWERED,
                                k.equals("spawner") || k.equals("transport")), 2));
        // A generator on a brick and a battery stand west of the machine, with two redstone wire
        // cells next to the pedestal and the target. Layer 2 puts coal in the generator.
        if (needsSupply(c)) {
            a.add(cell(-2, 0, 0, Blocks.STONE_BRICKS, 0));
            a.add(new Cell(-2, 1, 0, state("braritec_rpg:electric_thermal_generator"), 1));
            a.add(new Cell(-1, 1, 0, state("braritec_rpg:electric_battery_basic"), 1));
            a.add(cell(-1, 0, 0, Blocks.REDSTONE_WIRE, 1));
            a.add(cell(-1, 0, 1, Blocks.REDSTONE_WIRE, 1));
        }
        return List.copyOf(a);
    }

    /**
     * This is false for a null course, for redstone example courses, and for furnace and spawner,
     * which carry their own fuel or need no power.
     */
    private static boolean needsSupply(FarmCatalog.Course c) {
        return c != null && !RedstoneExample.course(c)
                && !Set.of("furnace", "spawner").contains(c.kind());
    }

    public static List<String> plan(FarmCatalog.Course c) {
        return plan(c, "es_es");
    }

    /**
     * The layout map is keyed by "x,y,z", so put keeps the last cell at each position. Materials
     * are then counted by registry id, in the order each id is first seen.
     */
    public static List<String> plan(FarmCatalog.Course c, String locale) {
        LinkedHashMap<String, Cell> layout = new LinkedHashMap<>();
        for (Cell b : blueprint(c))
            layout.put(b.x() + "," + b.y() + "," + b.z(), b);
        LinkedHashMap<String, Integer> amounts = new LinkedHashMap<>();
        for (Cell b : layout.values()) {
            // Of the arcane gate cells, only the one with COLUMN 1 and ROW 0 is counted, so a
            // whole gate appears once in the material list.
            if (b.state().getBlock() instanceof ArcaneGateBlock
                    && (b.state().getValue(ArcaneGateBlock.COLUMN) != 1
                    || b.state().getValue(ArcaneGateBlock.ROW) != 0))
                continue;
            amounts.merge(BuiltInRegistries.BLOCK.getKey(b.state().getBlock()).toString(), 1, Integer::sum);
        }
        ArrayList<String> out = new ArrayList<>();
        // Materials are joined one per line as "name: count", and the later entries follow in a
        // fixed order: materials, note, coordinates, course instructions, then the optional supply
        // and example lines.
        String materials = String.join("\n", amounts.entrySet().stream()
                .map(e -> FarmText.resourceName(locale, e.getKey()) + ": " + e.getValue()).toList());
        out.add(FarmText.plain(locale, FarmText.text("plan.materials", materials)));
        out.add(FarmText.plain(locale, FarmText.text("plan.material_note")));
        out.add(FarmText.plain(locale, FarmText.text("plan.coordinates")));
        net.minecraft.network.chat.MutableComponent instructions = switch (c.kind()) {
            case "transport" -> FarmText.text("plan.other");
            // The tool named here has to follow the same axe, shovel, hoe, pickaxe order as the
            // one loaded into the breaker in build, or the text would name a different tool.
            case "breaker" -> FarmText.text("plan.breaker", FarmText.text("tool." + (axe(c) ? "axe"
                    : shovel(c) ? "shovel" : hoe(c) ? "hoe" : "pickaxe")));
            case "cane", "bamboo", "kelp" -> FarmText.text("plan.segments");
            case "crop" -> FarmText.text("plan.other");
            case "fruit" -> FarmText.text("plan.other");
            case "compost" -> FarmText.text("plan.other");
            case "honey" -> FarmText.text("plan.other");
            case "furnace" -> FarmText.text("plan.other");
            case "crafter" -> FarmText.text("plan.crafter");
            case "spawner" -> FarmText.text("plan.spawner");
            case "signal" -> FarmText.text("example.blueprint");
            default -> FarmText.text("plan.other");
        };
        out.add(FarmText.plain(locale, instructions));
        if (needsSupply(c)) out.add(FarmText.plain(locale, FarmText.text("plan.supply")));
        if (RedstoneExample.course(c)) out.add(FarmText.plain(locale, FarmText.text("example.inputs")));
        return List.copyOf(out);
    }

    private static boolean axe(FarmCatalog.Course c) { return Set.of("trees", "fungi").contains(c.id()); }
    private static boolean shovel(FarmCatalog.Course c) { return Set.of("clay", "ice").contains(c.id()); }
    private static boolean hoe(FarmCatalog.Course c) { return c.id().equals("moss"); }

    /**
     * Runs when an entity loads. It acts only on the tagged hub text display at (12, 69, -24) in
     * the hub dimension. hasChunkAt is checked first, so the marker is read only when its chunk is
     * already present. The text is refreshed only once lobby has placed the marker.
     */
    public static void loaded(net.minecraft.world.entity.Entity entity, ServerLevel level) {
        if (!level.dimension().equals(TutorialWorld.HUB)
                || !(entity instanceof net.minecraft.world.entity.Display.TextDisplay display)
                || !entity.entityTags().contains("forest_tutorial_farmhub")
                || !entity.blockPosition().equals(new BlockPos(12, 69, -24))) return;
        BlockPos marker = new BlockPos(12, 63, -24);
        if (level.hasChunkAt(marker) && level.getBlockState(marker).is(Blocks.CHISELED_TUFF_BRICKS))
            ((dev.braritec.rpg.industry.mixin.FarmTextDisplayAccess) display)
                    .forest$updateFarmText(FarmText.text("hub"));
    }

    /**
     * The chiseled tuff marker records that the hub has been built. If it is present, the tagged
     * displays inside the box are only refreshed. If not, the frame and text are created and the
     * marker is set last, so a later call takes the refresh branch.
     */
    public static void lobby(ServerLevel l) {
        BlockPos marker = new BlockPos(12, 63, -24);
        if (l.getBlockState(marker).is(Blocks.CHISELED_TUFF_BRICKS)) {
            for (net.minecraft.world.entity.Display.TextDisplay e : l.getEntitiesOfClass(
                    net.minecraft.world.entity.Display.TextDisplay.class,
                    new net.minecraft.world.phys.AABB(10, 63, -26, 15, 73, -21),
                    e -> e.entityTags().contains("forest_tutorial_farmhub")))
                ((dev.braritec.rpg.industry.mixin.FarmTextDisplayAccess) e)
                        .forest$updateFarmText(FarmText.text("hub"));
            return;
        }
        TutorialWorld.frame(l, 12, -24);
        TutorialWorld.text(l, 12.5, 69.0, -24.0, FarmText.text("hub"), 170, "farmhub");
        l.setBlock(marker, Blocks.CHISELED_TUFF_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Resets the slot's room and the Run, then builds layer 0 of the course. A null course instead
     * lines the room with bookshelves at x ±6 and shows a library hint, with nothing to build. The
     * dimension check throws before anything in the world changes.
     */
    public static void prepare(ServerPlayer p, int slot, FarmCatalog.Course c, Run run) {
        ServerLevel l = p.level();
        if (!l.dimension().equals(TutorialWorld.LEVEL))
            throw new IllegalStateException("Farm loans require the private Academy level");
        TutorialWorld.room(l, slot);
        clear(l, slot);
        for (int x : new int[]{-6, -5, -4})
            l.removeBlock(TutorialWorld.pos(slot, x, 0), false);
        run.layer = 0;
        run.off = false;
        run.on = false;
        run.began = l.getGameTime();
        run.networkFlour = false;
        run.networkGate = false;
        TutorialWorld.text(l, TutorialWorld.center(slot) - 7.5, 67.0,
                3, FarmText.plain(p, FarmText.text("sign.index")), 110, "cell");
        TutorialWorld.text(l, TutorialWorld.center(slot) + 8.5, 67.0,
                3, FarmText.plain(p, FarmText.text("sign.next")), 110, "cell");
        TutorialWorld.text(l, TutorialWorld.center(slot) + 0.5, 69.0,
                11, FarmText.plain(p, FarmText.text("sign.exit")), 150, "cell");
        // build is skipped here, so no blueprint layer exists for a null course.
        if (c == null) {
            for (int x : new int[]{-6, 6}) for (int z = -4; z <= 1; z++)
                l.setBlock(at(slot, x, 0, z), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_CLIENTS);
            TutorialWorld.text(l, TutorialWorld.center(slot) + 0.5, 68.0,
                    2, FarmText.plain(p, FarmText.text("sign.library")), 230, "farmhint");
            return;
        }
        build(p, slot, c, run);
    }

    /**
     * Places only the cells whose layer matches run.layer, so each stage is built by a separate
     * call. At layer 2 it also fills the machines and restarts began. The hint sign is rebuilt on
     * every call.
     */
    public static void build(ServerPlayer p, int slot, FarmCatalog.Course c, Run run) {
        ServerLevel l = p.level();
        for (Cell cell : blueprint(c)) {
            if (cell.layer() != run.layer) continue;
            BlockPos pos = at(slot, cell.x(), cell.y(), cell.z());
            // Flag 50 leaves out the neighbour-update bit. Layer 2 therefore notifies the lever
            // and machine positions itself through updateNeighborsAt.
            l.setBlock(pos, cell.state(), 50);
            net.minecraft.world.level.block.Block block = l.getBlockState(pos).getBlock();
            // Power parts are registered to the player. A block with an electric block entity is
            // announced with its own id, any other is bound by position, and both are then
            // observed.
            if (dev.braritec.rpg.industry.electric.ElectricTopology.conductor(block)
                    || dev.braritec.rpg.industry.electric.ElectricPolicies.actuator(block)) {
                if (l.getBlockEntity(pos) instanceof dev.braritec.rpg.industry.electric.ElectricBlockEntity
                        electric)
                    dev.braritec.rpg.industry.electric.ElectricService.placed(l, pos, p.getUUID(),
                            electric.electricId());
                else dev.braritec.rpg.industry.electric.ElectricService.bind(l, pos, p.getUUID());
                dev.braritec.rpg.industry.electric.ElectricService.observe(l, pos);
            }
        }
        // At layer 2 the block entity at the machine spot is matched against each machine type in
        // turn, and at most one branch applies.
        if (run.layer == 2) {
            if (RedstoneExample.course(c)) RedstoneExample.supply(p, slot, run);
            if (needsSupply(c) && l.getBlockEntity(at(slot, -2, 1, 0))
                    instanceof dev.braritec.rpg.industry.electric.ElectricBlockEntity generator)
                generator.setItem(0, new ItemStack(Items.COAL));
            BlockPos m = machine(slot);
            var be = l.getBlockEntity(m);
            if (be instanceof WorkshopMachineBlockEntity machine) {
                machine.setOwner(p.getUUID());
                machine.setItem(0, new ItemStack(axe(c) ? Items.DIAMOND_AXE : shovel(c) ? Items.DIAMOND_SHOVEL
                        : hoe(c) ? Items.DIAMOND_HOE : Items.DIAMOND_PICKAXE));
            }
            if (be instanceof net.minecraft.world.level.block.entity.DispenserBlockEntity d)
                d.setItem(0, new ItemStack(c.kind().equals("crop") ? Items.WATER_BUCKET : Items.GLASS_BOTTLE));
            if (be instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity f) {
                f.setItem(0, new ItemStack(Items.OAK_LOG));
                f.setItem(1, new ItemStack(Items.COAL));
            }
            // The crafter gets sugar cane in slots 0 to 2 and has slots 3 to 8 disabled, so each
            // craft draws only from the top row.
            if (be instanceof net.minecraft.world.level.block.entity.CrafterBlockEntity f) {
                for (int i = 0; i < 3; i++) f.setItem(i, new ItemStack(Items.SUGAR_CANE));
                for (int i = 3; i < 9; i++) f.setSlotState(i, false);
            }
            // The course id minus its first four characters must equal a cage's mob. If no cage
            // matches, orElseThrow throws NoSuchElementException.
            if (be instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity sp) {
                dev.braritec.rpg.industry.IndustryCatalog.Cage cage =
                        dev.braritec.rpg.industry.IndustryCatalog.CAGES.stream()
                                .filter(v -> v.mob().equals(c.id().substring(4))).findFirst().orElseThrow();
                dev.braritec.rpg.industry.CraftedSpawnerItem.configure(sp, cage);
            }
            l.updateNeighborsAt(control(slot), Blocks.LEVER);
            l.updateNeighborsAt(m, l.getBlockState(m).getBlock());
            // The hopper is filled only after the neighbour updates, and setChanged marks
            // whichever block entity was edited so the change is saved.
            if (be instanceof net.minecraft.world.level.block.entity.HopperBlockEntity h)
                h.setItem(0, new ItemStack(Items.STICK, 8));
            if (be != null) be.setChanged();
            run.began = l.getGameTime();
        }
        // Old hint displays within ±10 x and ±12 z of the slot are removed first, so that each
        // build leaves only one hint.
        for (var e : l.getEntitiesOfClass(net.minecraft.world.entity.Display.TextDisplay.class,
                new net.minecraft.world.phys.AABB(TutorialWorld.center(slot) - 10,
                        64.0, -12, TutorialWorld.center(slot) + 10,
                        78.0, 12),
                e -> e.entityTags().contains("forest_tutorial_farmhint")))
            e.discard();
        // Layers 0 and 1 show the step number, run.layer + 1, with a floor or machine note. Layer
        // 2 shows the objective with a supply or details note.
        var hint = run.layer < 2 ? FarmText.text("sign.layer", run.layer + 1,
                FarmText.text(run.layer == 0 ? "sign.floor" : "sign.machine"))
                : FarmText.text("sign.ready", FarmText.objective(c),
                        FarmText.text(needsSupply(c) ? "sign.supply" : "sign.details"));
        if (RedstoneExample.course(c))
            TutorialWorld.text(l, TutorialWorld.center(slot) - 3.5,
                    67.2, -1.5, FarmText.plain(p, hint), 145, "farmhint");
        else TutorialWorld.text(l, TutorialWorld.center(slot) + 0.5, 69.0,
                -1, FarmText.plain(p, FarmText.title(c)) + "\n"
                        + FarmText.plain(p, hint), 235, "farmhint");
    }

    public static String objectiveText(FarmCatalog.Course c) {
        return FarmText.plain("es_es", FarmText.objective(c));
    }

    /**
     * Each call latches r.on or r.off from the machine's current redstone signal, so it has to be
     * polled over time. It is always false before layer 2.
     */
    public static boolean objective(ServerPlayer p, int slot, FarmCatalog.Course c, Run r) {
        if (r.layer < 2) return false;
        if (RedstoneExample.course(c)) return RedstoneExample.objective(p, slot, r);
        ServerLevel l = p.level();
        BlockPos m = machine(slot);
        boolean power = l.hasNeighborSignal(m);
        if (power) r.on = true; else r.off = true;
        boolean done = switch (c.kind()) {
            case "transport" -> count(l, at(slot, 0, 1, 1), Items.STICK) >= 8;
            case "breaker" -> l.getBlockEntity(m) instanceof WorkshopMachineBlockEntity b
                    && b.getItem(0).getDamageValue() > 0
                    && !l.getBlockState(target(slot)).is(state(c.sample()).getBlock());
            // The piston kinds also need a powered poll to have been seen, so a target removed
            // some other way, with no power seen yet, does not count.
            case "cane", "bamboo", "kelp", "fruit" -> r.on
                    && !l.getBlockState(target(slot)).is(state(c.sample()).getBlock());
            case "crop" -> r.on && !l.getBlockState(at(slot, 0, 0, 2)).is(Blocks.WHEAT);
            case "compost" -> count(l, at(slot, 0, 0, 1), Items.BONE_MEAL) > 0;
            case "honey" -> l.getBlockState(target(slot)).getValue(BeehiveBlock.HONEY_LEVEL) == 0
                    && count(l, m, Items.HONEY_BOTTLE) > 0;
            case "furnace" -> count(l, m, Items.CHARCOAL) > 0;
            case "crafter" -> count(l, at(slot, 0, 1, 1), Items.PAPER) >= 3;
            // Because the spawner's lever starts on, the player must switch it off, which latches
            // off, and then on again while power is present.
            case "spawner" -> r.off && power;
            // The lamp must have been seen powered at least once and now be both unlit and
            // unpowered.
            default -> r.on && !l.getBlockState(m).getValue(RedstoneLampBlock.LIT) && !power;
        };
        return done;
    }

    /**
     * Adds up the stack counts of the item over every slot. A position without a container gives
     * 0.
     */
    private static int count(ServerLevel l, BlockPos p, net.minecraft.world.item.Item item) {
        if (l.getBlockEntity(p) instanceof net.minecraft.world.Container c) {
            int n = 0;
            for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
            return n;
        }
        return 0;
    }

    /**
     * The lever always qualifies. In the signal example, arcane gate blocks within 1 of the centre
     * at z 6 and y 65 to 68 also qualify. Otherwise only containers inside the farm box do: |x| ≤
     * 3, y 65 to 67 and z 0 to 6.
     */
    public static boolean workstation(ServerPlayer p, int slot, BlockPos pos) {
        if (pos.equals(control(slot))) return true;
        if (TutorialService.signalExample(p)
                && p.level().getBlockState(pos).getBlock()
                instanceof dev.braritec.rpg.fortification.ArcaneGateBlock
                && Math.abs(pos.getX() - TutorialWorld.center(slot)) <= 1
                && pos.getZ() == 6
                && pos.getY() >= 65 && pos.getY() <= 68)
            return true;
        return Math.abs(pos.getX() - TutorialWorld.center(slot)) <= 3
                && pos.getY() >= 65 && pos.getY() <= 67
                && pos.getZ() >= 0 && pos.getZ() <= 6
                && p.level().getBlockEntity(pos) instanceof net.minecraft.world.Container;
    }

    /**
     * Covers 9 by 11 by 5 positions at world y 65 to 69, above the floor level. Containers are
     * emptied before being set to air, so removing them has nothing to spill, and each position is
     * then dropped from the electric service.
     */
    public static void clear(ServerLevel l, int slot) {
        RedstoneExample.clearGate(l, slot);
        for (int x = -4; x <= 4; x++)
            for (int z = -3; z <= 7; z++) for (int y = 0; y <= 4; y++) {
                BlockPos p = at(slot, x, y, z);
                if (l.getBlockEntity(p) instanceof net.minecraft.world.Container c) c.clearContent();
                l.setBlock(p, Blocks.AIR.defaultBlockState(), 50);
                dev.braritec.rpg.industry.electric.ElectricService.removed(l, p);
            }
    }

    private FarmWorkshop() {
    }
}
