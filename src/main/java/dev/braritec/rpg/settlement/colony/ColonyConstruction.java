/*
 * Decides what a town's builders should do next and carries out the resulting block placements.
 * plan() runs per call to pick, in priority order, a depot expansion, a crafting table, a repair
 * or a multi-cell project, and queues at most a bounded amount of work through queue() and
 * ColonyPlanner.enqueue. reserve() later pays for a queued task from town stock, and perform()
 * places the block and its paired parts through a staged ColonyCommit copy. deployDepot() turns a
 * finished depot crafting task into a building task. All progress lives in the town's string and
 * number maps under keys such as "project_kind", "project_anchor", "owned/<pos>",
 * "repair_batch/<work id>", "plot_search" and "repair_cursor", which is how separate calls share
 * state.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.building.community.CreationColony;
import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.linked.LinkedMachineBlock;
import dev.braritec.rpg.industry.siege.catapult.CatapultFrameBlock;
import dev.braritec.rpg.industry.siege.catapult.CatapultStructure;
import dev.braritec.rpg.settlement.CivicBuildings;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Planning and placement of town structures and repairs. */
public final class ColonyConstruction {
    private ColonyConstruction() {}

    /** Queues depot, crafting table, repair and project building work for a town. */
    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config, long now) {
        // Towns whose charter does not list "building" never plan any construction.
        if (!town.charter.activities().contains("building")) {
            return;
        }
        // Harbor towns only repair, and only while no building or repair task is live, so at most
        // one such task runs at a time.
        if (town.charter.origin().equals("harbor")) {
            if (town.live().stream().noneMatch(work -> Set.of("building", "repair").contains(work.type()))) {
                planOwnedRepairs(level, town, config, now);
            }
            return;
        }
        // Storage counts as tight when there are fewer than 8 stores (retired ones included in
        // that count) and fewer than 5 empty slots across non-retired stores; a depot already
        // being built suppresses a second one.
        if (town.stores.size() < 8 && town.stores.values().stream().filter(s -> !s.retired).flatMap(s -> s.items.stream())
                .filter(ItemStack::isEmpty).count() < 5 && town.live().stream()
                .noneMatch(work -> work.type().equals("building") && ColonyBlocks.decode(work.recipe()).getBlock() instanceof ColonyDepotBlock)) {
            var depot = ColonyRecipes.resolve("braritec_rpg:community_depot");
            // The depot target of 1 asks for one depot item even when placement below cannot
            // happen yet.
            town.targets.put(ColonyRecipes.id(depot), 1);
            // Tries the four spots 4 blocks out from the main depot and queues the first that is
            // empty with a sturdy top below; when none qualifies, planning falls through to the
            // later steps.
            if (town.count(depot) > 0) for (var side : Direction.Plane.HORIZONTAL) {
                var p = ColonyRuntime.depot(town).relative(side, 4);
                if (empty(level, town, p) && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
                    queue(town, p, ((BlockItem) depot).getBlock().defaultBlockState(), "building", now, config);
                    return;
                }
            }
        }
        // Everything below is skipped while any building or repair task is live, so new work waits
        // for the current one.
        if (town.live().stream().anyMatch(work -> Set.of("building", "repair").contains(work.type())))
            return;
        if (ColonyRuntime.station(level, town, "crafting") == null && town.count(Items.CRAFTING_TABLE) > 0)
            for (var side : Direction.Plane.HORIZONTAL) {
                // A crafting table is placed 2 blocks from the depot only when no crafting station
                // exists and one is in stock.
                var p = ColonyRuntime.depot(town).relative(side, 2);
                if (empty(level, town, p) && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
                    queue(town, p, Blocks.CRAFTING_TABLE.defaultBlockState(), "building", now, config);
                    return;
                }
            }
        // Pending repairs take precedence over starting or continuing a project.
        if (planOwnedRepairs(level, town, config, now)) return;
        var kind = town.string("project_kind");
        // An empty "project_kind" means no project is in progress, so a kind is chosen in fixed
        // priority order: an unbuilt legacy choice, a first workshop unless the priority is
        // "conserve", a warehouse while storage is tight and fewer than 2 exist, a home, then a
        // shelter under "fortify"; otherwise nothing is started.
        if (kind.isEmpty()) {
            var legacy = ColonyCampaignState.get(level.getServer()).get("town/" + town.charter.town() + "/choice");
            if (!legacy.isEmpty() && town.number("built/legacy_" + legacy) == 0L)
                kind = "legacy_" + legacy;
            else if (!DiplomacyService.priority(level, town).equals("conserve") && town.number("built/workshop") == 0L)
                kind = "workshop";
            else if (town.stores.values().stream().filter(s -> !s.retired).count() < 8
                    && town.stores.values().stream().filter(s -> !s.retired)
                            .flatMap(s -> s.items.stream()).filter(ItemStack::isEmpty).count() < 5
                    && town.number("built/warehouse") < 2)
                kind = "warehouse";
            else if (needsHousing(level, town, config)
                    && town.count(Items.BREAD) >= Math.max(4, ColonyRuntime.residents(level, town).size() * 2)
                    && town.number("under_attack") == 0 && town.number("built/home") < config.residentsPerColony())
                kind = "home";
            else if (DiplomacyService.priority(level, town).equals("fortify") && town.number("built/shelter") == 0)
                kind = "shelter";
            else return;
            if (kind.equals("home")) town.targets.put(ColonyRecipes.id(Items.BED.pick(DyeColor.WHITE)), 1);
            // Needs at least 6 planks, one wooden door and, for a home, one bed; otherwise the
            // kind is not saved, so the choice is made again on the next call.
            if (ColonyRecipes.countTag(town, ItemTags.PLANKS) < 6
                    || ColonyRecipes.countTag(town, ItemTags.WOODEN_DOORS) < 1
                    || (kind.equals("home") && ColonyRecipes.countTag(town, ItemTags.BEDS) < 1)) {
                town.strings.put("project_blocked", "carpenter_preparing_components");
                return;
            }
            var plank = ((BlockItem) ColonyRecipes.material(town, 'P')).getBlock();
            // Uses the first ordinary wooden door and bed found in any store, falling back to an
            // oak door and a white bed.
            var door = town.stores.values().stream().flatMap(s -> s.items.stream())
                    .filter(s -> s.is(ItemTags.WOODEN_DOORS) && ColonyTown.ordinary(s)).map(ItemStack::getItem).findFirst().orElse(Items.OAK_DOOR);
            var bed = town.stores.values().stream().flatMap(s -> s.items.stream())
                    .filter(s -> s.getItem() instanceof BlockItem item && item.getBlock() instanceof BedBlock && ColonyTown.ordinary(s))
                    .map(ItemStack::getItem).findFirst().orElse(Items.BED.pick(DyeColor.WHITE));
            if (!(door instanceof BlockItem doorItem) || !(bed instanceof BlockItem bedItem)) return;
            var design = ColonyBlueprints.plan(kind, plank, doorItem.getBlock(), bedItem.getBlock());
            var search = (int) town.number("plot_search");
            BlockPos anchor = null;
            // 8x8 grid of plots, 6 blocks apart, tried nearest to the town center first
            var plots = IntStream.range(0, 64).boxed().sorted(Comparator
                    .comparingInt((Integer index) -> { var x = -24 + index % 8 * 6; var z = -24 + index / 8 * 6; return x * x + z * z; })
                    .thenComparingInt(Integer::intValue)).toList();
            // Each call tests 8 entries of the sorted plot list starting at the saved cursor,
            // wrapping at 64; a cursor of 60 tests entries 60 to 63 and then 0 to 3.
            for (var i = 0; i < 8; i++) {
                var index = plots.get(Math.floorMod(search + i, 64));
                // Plot corners span −24 to +18 blocks from the center on both axes; the Y here is
                // replaced below.
                var p = town.charter.center().offset(-24 + index % 8 * 6, -2,
                        -24 + index / 8 * 6);
                // Plots in unloaded chunks are skipped without being tested.
                if (level.hasChunkAt(p)) {
                    var group = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
                    // When the surface is more than 20 blocks from the center height, the first
                    // air block over a sturdy top within ±3 of the center Y is used instead, or
                    // the center Y itself if none is found.
                    if (Math.abs(group - town.charter.center().getY()) > 20) {
                        group = town.charter.center().getY();
                        for (var y = -3; y <= 3; y++) {
                            var foot = new BlockPos(p.getX(), group + y, p.getZ());
                            if (level.getBlockState(foot).isAir() && level.getBlockState(foot.below()).isFaceSturdy(level, foot.below(), Direction.UP)) {
                                group = foot.getY();
                                break;
                            }
                        }
                    }
                    p = new BlockPos(p.getX(), group, p.getZ());
                    if (fits(level, town, p, design)) {
                        anchor = p;
                        break;
                    }
                }
            }
            // The cursor advances by 8 whether or not a plot was found, so repeated failures keep
            // sweeping new plots.
            town.numbers.put("plot_search", (long) (search + 8));
            if (anchor == null) { town.strings.put("project_blocked", "no_clear_plot"); return; }
            // Saving kind, materials and anchor lets design() rebuild the same plan on every later
            // call.
            town.strings.put("project_kind", kind);
            town.strings.put("project_plank", ColonyBlocks.encode(plank.defaultBlockState()));
            town.strings.put("project_door", ColonyBlocks.encode(doorItem.getBlock().defaultBlockState()));
            town.strings.put("project_bed", ColonyBlocks.encode(bedItem.getBlock().defaultBlockState()));
            town.numbers.put("project_anchor", anchor.asLong());
            town.numbers.put("project_cell", 0L);
        }
        // From here the active project is continued each call; a null design leaves
        // "invalid_saved_design" as the blocked reason.
        var design = design(town);
        if (design == null) return;
        var anchor = BlockPos.of(town.number("project_anchor"));
        var index = (int) town.number("project_cell");
        var complete = true;
        int active = (int) town.live().stream().filter(work -> work.type().equals("building")).count();
        // Concurrent building tasks are capped at max(1, workers / 2), e.g. 2 for 5 workers and 1
        // for a single worker.
        var capacity = Math.max(1, config.workersPerColony() / 2);
        var firstMissing = -1;
        // The lowest Y offset among unfinished cells; cells above it wait, so non-community
        // projects rise one layer at a time.
        var layer = design.cells().stream()
                .filter(item -> { var p = anchor.offset(item.offset()); return !level.hasChunkAt(p) || !sameStructure(level.getBlockState(p), item.state()); })
                .mapToInt(item -> item.offset().getY()).min().orElse(Integer.MAX_VALUE);
        for (var n = 0; n < design.cells().size(); n++) {
            var cell = design.cells().get(n);
            var p = anchor.offset(cell.offset());
            // A cell is finished only when the world block matches and the town's "owned/" record
            // for that spot equals the cell's encoded state.
            if (!level.hasChunkAt(p) || !sameStructure(level.getBlockState(p), cell.state())
                    || !town.string("owned/" + p.asLong()).equals(ColonyBlocks.encode(cell.state()))) {
                complete = false;
                // "project_cell" records the first unfinished cell index of this pass.
                if (firstMissing < 0) { firstMissing = n; town.numbers.put("project_cell", (long) n); }
                // Cells already claimed by a task, free cells (cost 0), cells above the current
                // layer, and all cells once capacity is reached are left for a later call but
                // still keep the project incomplete.
                if (town.busy("cell/" + p.asLong()) || cell.cost() == 0 || active >= capacity
                        || cell.offset().getY() > layer && !kind.equals("community")) continue;
                // A target that is no longer empty stops the whole pass with "space_changed".
                if (!empty(level, town, p)) { town.strings.put("project_blocked", "space_changed"); return; }
                if (!cell.state().canSurvive(level, p)) continue;
                // Short material raises the target to at least the cell cost and names the item in
                // the blocked reason; otherwise the cell is queued, counted against capacity, and
                // the blocked reason cleared.
                if (town.count(cell.item()) < cell.cost()) {
                    town.targets.merge(ColonyRecipes.id(cell.item()), cell.cost(), Math::max);
                    town.strings.put("project_blocked", "material/" + ColonyRecipes.id(cell.item()));
                } else { queue(town, p, cell.state(), "building", now, config); active++; town.strings.remove("project_blocked"); }
            }
        }
        // Completion requires every cell to have matched during this same pass.
        if (!complete) return;
        // The "built/<kind>" counter feeds the selection gates above, e.g. a second workshop is
        // never chosen once it is 1.
        town.numbers.merge("built/" + kind, 1L, Long::sum);
        town.strings.remove("project_kind");
        town.strings.remove("project_blocked");
        if (kind.equals("community")) CreationColony.clear(town);
        ColonyState.get(level.getServer()).setDirty();
    }

    private static boolean sameStructure(net.minecraft.world.level.block.state.BlockState actual,
            net.minecraft.world.level.block.state.BlockState expected) {
        // Compares block states while ignoring properties that change in normal play: open,
        // powered, lit and has_book always, active/level/phase on electric blocks, crop ages, and
        // side connections and power on fences, panes, walls and redstone wire. Those values are
        // copied from the expected state before the equality test, so an opened door still matches
        // a closed design door.
        if (!actual.is(expected.getBlock())) return false;
        for (var property : expected.getProperties()) {
            var name = property.getName();
            var dynamic = Set.of("open", "powered", "lit", "has_book").contains(name)
                    || actual.getBlock() instanceof ElectricBlock && Set.of("active", "level", "phase").contains(name)
                    || actual.getBlock() instanceof CropBlock && name.startsWith("age")
                    || (actual.getBlock() instanceof CrossCollisionBlock || actual.getBlock() instanceof WallBlock
                            || actual.getBlock() instanceof RedstoneWireBlock)
                            && Set.of("north", "south", "east", "west", "up", "power").contains(name);
            if (dynamic) actual = copyProperty(actual, expected, property);
        }
        return actual.equals(expected);
    }
    /**
     * Generic helper so the property's value type lines up for setValue.
     */
    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState copyProperty(
            net.minecraft.world.level.block.state.BlockState actual,
            net.minecraft.world.level.block.state.BlockState expected, net.minecraft.world.level.block.state.properties.Property<T> property) {
        return actual.setValue(property, expected.getValue(property));
    }

    /** Returns true when a station belongs to an incomplete building and must not yet be used. */
    public static boolean unfinishedStation(ColonyTown town, BlockPos point) {
        // Without an active project no station is treated as unfinished; an unreadable saved
        // design makes every station count as unfinished.
        if (town.string("project_kind").isEmpty()) return false;
        var design = design(town);
        if (design == null) return true;
        var origin = BlockPos.of(town.number("project_anchor"));
        // Inside means within the width × depth footprint from the anchor and between the anchor Y
        // and its highest cell offset, or 6 above when the plan has no cells.
        return point.getX() >= origin.getX() && point.getX() < origin.getX() + design.width()
                && point.getZ() >= origin.getZ() && point.getZ() < origin.getZ() + design.depth()
                && point.getY() >= origin.getY() && point.getY()
                <= origin.getY() + design.cells().stream().mapToInt(c -> c.offset().getY()).max().orElse(6);
    }

    /**
     * Rebuilds the active plan from the saved strings, using CreationColony for community
     * projects; any runtime failure while decoding marks the project blocked and yields null.
     */
    private static ColonyBlueprints.Plan design(ColonyTown town) {
        try {
            return town.string("project_kind").equals("community") ? CreationColony.design(town)
                    : ColonyBlueprints.plan(town.string("project_kind"),
                    ColonyBlocks.decode(town.string("project_plank")).getBlock(),
                    ColonyBlocks.decode(town.string("project_door")).getBlock(),
                    ColonyBlocks.decode(town.string("project_bed")).getBlock());
        } catch (RuntimeException invalid) {
            town.strings.put("project_blocked", "invalid_saved_design");
            return null;
        }
    }

    private static boolean empty(ServerLevel level, ColonyTown town, BlockPos p) {
        // A spot counts as free only if the town may act there, it is not a structural spot, and
        // it is currently air.
        return ColonyRuntime.permitted(level, town, p, true) && !ColonyRuntime.structural(town, p)
                && level.getBlockState(p).isAir();
    }

    /**
     * A plot fits when every footprint column is permitted, not structural, rests on a sturdy top,
     * and is air from the anchor level up to 6 blocks above; then every cell above anchor level,
     * including any outside that column range, must be free too.
     */
    private static boolean fits(ServerLevel level, ColonyTown town, BlockPos anchor, ColonyBlueprints.Plan design) {
        for (var x = 0; x < design.width(); x++)
            for (var z = 0; z < design.depth(); z++) {
                var floor = anchor.offset(x, 0, z);
                if (!ColonyRuntime.permitted(level, town, floor, true) || ColonyRuntime.structural(town, floor)
                        || !level.getBlockState(floor.below()).isFaceSturdy(level, floor.below(), Direction.UP)) return false;
                for (var y = 0; y <= 6; y++) if (!empty(level, town, floor.above(y))) return false;
            }
        return design.cells().stream().allMatch(cell -> cell.offset().getY() <= 0
                || empty(level, town, anchor.offset(cell.offset())));
    }

    private static void queue(ColonyTown town, BlockPos p, BlockState state, String type, long now, ColonyConfig config) {
        // The "cell/<pos>" key is what town.busy() checks, so a position is never queued twice;
        // repairs pass 0 and building passes 4 in the argument after the key.
        ColonyPlanner.enqueue(town, type, ColonyRuntime.depot(town), p, ColonyBlocks.encode(state),
                "cell/" + p.asLong(), type.equals("repair") ? 0 : 4, now, config);
    }

    /** Accepts only the exact depot item produced by the completed crafting task. */
    public static boolean deployDepot(ServerLevel level, ColonyTown town, ColonyWork work, List<ItemStack> results) {
        // Accepts only a "depot" task whose result is exactly one depot block item, and only while
        // fewer than 8 stores exist.
        if (!work.recipe().equals("depot") || results.size() != 1 || results.getFirst().getCount() != 1
                || !(results.getFirst().getItem() instanceof BlockItem item)
                || !(item.getBlock() instanceof ColonyDepotBlock) || town.stores.size() >= 8) return false;
        for (var side : Direction.Plane.HORIZONTAL) {
            var point = ColonyRuntime.depot(town).relative(side, 4);
            if (empty(level, town, point)
                    && level.getBlockState(point.below()).isFaceSturdy(level, point.below(), Direction.UP)
                    && !town.busy("cell/" + point.asLong())) {
                // Rewrites the same work id into a building task at the first free, sturdy,
                // unclaimed spot 4 blocks from the depot, carrying the crafted depot as cargo;
                // when no spot exists the work is left unchanged and false is returned.
                var next = new ColonyWork(work.id(), "building", work.worker(), work.target(), point,
                        ColonyBlocks.encode(item.getBlock().defaultBlockState()), "TRAVEL", 0, work.attempts(), 0L,
                        "", List.copyOf(results), work.tool(), "cell/" + point.asLong(), 0, work.created());
                town.work.put(work.id(), next);
                return true;
            }
        }
        return false;
    }

    private static boolean planOwnedRepairs(ServerLevel level, ColonyTown town, ColonyConfig config, long now) {
        // Scans a window of at most scanCells "owned/" entries starting at "repair_cursor",
        // wrapping around; with 10 entries, scanCells 4 and cursor 8 it checks entries 8, 9, 0 and
        // 1.
        var owned = town.strings.entrySet().stream().filter(e -> e.getKey().startsWith("owned/")).toList();
        var start = (int) town.number("repair_cursor");
        // The cursor is advanced before the scan, so the next call moves on even if this one
        // queues nothing.
        town.numbers.put("repair_cursor", (long) (start + config.scanCells()));
        for (var n = 0; n < Math.min(owned.size(), config.scanCells()); n++) {
            var e = owned.get(Math.floorMod(start + n, owned.size()));
            var p = BlockPos.of(Long.parseLong(e.getKey().substring(6)));
            // Only loaded, permitted positions that are now air are repair candidates.
            if (!level.hasChunkAt(p) || !level.getBlockState(p).isAir() || !ColonyRuntime.permitted(level, town, p, true)) continue;
            var expected = ColonyBlocks.decode(e.getValue());
            // Air records, depots, bed heads, upper door halves and side gate cells are skipped
            // because perform() places those parts together with their partner; items out of
            // stock are skipped too.
            if (expected.isAir() || expected.getBlock() instanceof ColonyDepotBlock
                    || expected.getBlock() instanceof BedBlock && expected.getValue(BedBlock.PART) == BedPart.HEAD
                    || expected.getBlock() instanceof ArcaneGateBlock && expected.getValue(ArcaneGateBlock.COLUMN) != 1
                    || expected.getBlock() instanceof DoorBlock
                    && expected.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    || town.count(expected.getBlock().asItem()) <= 0) continue;
            var repair = ColonyPlanner.enqueue(town, "repair", ColonyRuntime.depot(town), p,
                    ColonyBlocks.encode(expected), "cell/" + p.asLong(), 0, now, config);
            // Blocks without a block entity that are neither doors nor beds may batch up to two
            // companions: later entries in the scan window within 6 blocks (squared distance 36)
            // that record the same state, are air, permitted and unclaimed.
            if (repair != null && !expected.hasBlockEntity() && !(expected.getBlock() instanceof DoorBlock)
                    && !(expected.getBlock() instanceof BedBlock)) {
                var companions = new ArrayList<BlockPos>();
                for (var offset = 1; offset < Math.min(owned.size(), config.scanCells()) && companions.size() < 2; offset++) {
                    var next = owned.get(Math.floorMod(start + n + offset, owned.size()));
                    var q = BlockPos.of(Long.parseLong(next.getKey().substring(6)));
                    if (!q.equals(p) && q.distSqr(p) <= 36 && next.getValue().equals(e.getValue()) && level.hasChunkAt(q)
                            && level.getBlockState(q).isAir() && ColonyRuntime.permitted(level, town, q, true)
                            && !town.busy("cell/" + q.asLong())) companions.add(q);
                }
                if (!companions.isEmpty()) town.strings.put("repair_batch/" + repair.id(),
                        companions.stream().map(c -> Long.toString(c.asLong())).collect(Collectors.joining(",")));
            }
            // Returns true after the first candidate, even if enqueue returned null, so at most
            // one repair is planned per call.
            return true;
        }
        return false;
    }

    private static int units(BlockState state) {
        // A double slab costs two items; every other state costs one.
        return state.hasProperty(BlockStateProperties.SLAB_TYPE)
                && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE ? 2 : 1;
    }

    /** Reserves one block item plus enough spare material for up to two bounded repairs. */
    public static ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
        // Returns null, meaning nothing reserved, when the recipe is air, the target is not
        // permitted, or the target is no longer air.
        var state = ColonyBlocks.decode(work.recipe());
        if (state.isAir() || !ColonyRuntime.permitted(level, town, work.target(), true)
                || !level.getBlockState(work.target()).isAir()) return null;
        // Companions still valid are capped by stock: min(2, stock / units − 1), floor 0; 3 items
        // of a single-unit block allow 2, 2 allow 1, and 5 items of a double slab allow 1.
        var companions = repairBatch(town, work).stream()
                .filter(p -> level.hasChunkAt(p) && level.getBlockState(p).isAir()
                        && ColonyRuntime.permitted(level, town, p, true) && town.string("owned/" + p.asLong()).equals(work.recipe()))
                .limit(Math.max(0, Math.min(2, town.count(state.getBlock().asItem()) / units(state) - 1))).toList();
        // Takes units × (1 + companions) items in one call; a failed take returns null with
        // nothing reserved.
        var paid = town.take(Map.of(state.getBlock().asItem(), units(state) * (1 + companions.size())));
        if (paid == null) return null;
        // The batch is rewritten to exactly the companions paid for, so perform() only follows
        // positions covered by the cargo.
        if (companions.isEmpty()) town.strings.remove("repair_batch/" + work.id());
        else town.strings.put("repair_batch/" + work.id(),
                companions.stream().map(p -> Long.toString(p.asLong())).collect(Collectors.joining(",")));
        return new ArrayList<>(paid);
    }

    private static List<BlockPos> repairBatch(ColonyTown town, ColonyWork work) {
        // Only repair tasks batch; strings that are empty or longer than 64 characters are
        // ignored, and block-entity, door and bed repairs never batch.
        if (!work.type().equals("repair")) return List.of();
        var raw = town.string("repair_batch/" + work.id());
        if (raw.isEmpty() || raw.length() > 64) return List.of();
        var state = ColonyBlocks.decode(work.recipe());
        if (state.hasBlockEntity() || state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof BedBlock) return List.of();
        try {
            // At most the first two entries are used, each within 12 blocks (squared distance 144)
            // of the target and not the target itself; any malformed number discards the whole
            // batch.
            return Arrays.stream(raw.split(",")).limit(2)
                    .map(value -> BlockPos.of(Long.parseLong(value)))
                    .filter(p -> !p.equals(work.target()) && p.distSqr(work.target()) <= 144)
                    .distinct().toList();
        } catch (NumberFormatException invalid) {
            return List.of();
        }
    }

    /**
     * Places a constructible block, together with its paired parts, only from materials still carried by this
     * task.
     */
    public static boolean perform(ServerLevel level, ColonyTown town, Villager worker, ColonyWork work, ColonyConfig config) {
        var state = ColonyBlocks.decode(work.recipe());
        var p = work.target();
        // Total items the worker carries for this task.
        var delivered = work.cargo().stream().mapToInt(ItemStack::getCount).sum();
        // Cargo must hold between one and three placements' worth of the block's own ordinary
        // item, e.g. up to 6 for a double slab repair with two companions, and non-repair tasks
        // must carry exactly one placement's worth.
        if (state.isAir() || worker == null || !worker.isAlive() || !ColonyExecution.visibleWork(level, worker,
                worker.getEyePosition(), p, 20.25, true)
                || !ColonyRuntime.permitted(level, town, p, true) || !level.getBlockState(p).isAir()
                || delivered < units(state) || delivered > 3 * units(state) || work.cargo().stream().anyMatch(item ->
                        !item.is(state.getBlock().asItem()) || !ColonyTown.ordinary(item))
                || !work.type().equals("repair") && delivered != units(state)) return false;
        // Insertion order keeps the target first; paired parts added later share this map and the
        // same checks.
        var placements = new LinkedHashMap<BlockPos, BlockState>();
        placements.put(p, state);
        if (state.getBlock() instanceof ArcaneGateBlock) {
            // A gate is placed only from its bottom-middle cell and expands to 4 rows × 3 columns
            // centered on it; row 0 needs sturdy ground and is the lower half, all other rows
            // upper. The target is rewritten in place with its lower-half value.
            if (state.getValue(ArcaneGateBlock.ROW) != 0 || state.getValue(ArcaneGateBlock.COLUMN) != 1) return false;
            var side = state.getValue(DoorBlock.FACING);
            for (var row = 0; row < 4; row++) for (var col = 0; col < 3; col++) {
                var next = p.relative(side.getClockWise(), col - 1).above(row);
                if (!empty(level, town, next) || row == 0 && !level.getBlockState(next.below()).isFaceSturdy(level, next.below(), Direction.UP))
                    return false;
                placements.put(next, state.setValue(ArcaneGateBlock.ROW, row).setValue(ArcaneGateBlock.COLUMN, col)
                        .setValue(DoorBlock.HALF, row == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER));
            }
        } else if (state.getBlock() instanceof DoorBlock) {
            // Doors are placed from their lower half only, with the upper half added directly
            // above.
            if (state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER || !empty(level, town, p.above())) return false;
            placements.put(p.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        }
        if (state.getBlock() instanceof ElectricBlock electric && electric.kind.equals("support_catapult")) {
            var facing = state.getValue(ElectricBlock.FACING);
            // A support catapult adds eight frame parts at CatapultStructure offsets, each free
            // and on a sturdy top, carrying the same facing and phase.
            for (var part = 0; part < 8; part++) {
                var next = CatapultStructure.offset(p, facing, part);
                if (!empty(level, town, next)
                        || !level.getBlockState(next.below()).isFaceSturdy(level, next.below(), Direction.UP)) return false;
                placements.put(next, CatapultStructure.part().defaultBlockState()
                        .setValue(CatapultFrameBlock.FACING, facing).setValue(CatapultFrameBlock.PART, part)
                        .setValue(CatapultFrameBlock.PHASE, state.getValue(ElectricBlock.PHASE)));
            }
        }
        if (state.getBlock() instanceof BedBlock) {
            // Beds are placed from the foot only, with the head one block in the facing direction
            // on sturdy ground.
            if (state.getValue(BedBlock.PART) != BedPart.FOOT) return false;
            var head = p.relative(state.getValue(BedBlock.FACING));
            if (!empty(level, town, head) || !level.getBlockState(head.below()).isFaceSturdy(level, head.below(), Direction.UP))
                return false;
            placements.put(head, state.setValue(BedBlock.PART, BedPart.HEAD));
        }
        // Survival is checked for the target position only.
        if (!state.canSurvive(level, p)) return false;
        // Any living entity inside any placed part's collision boxes aborts the whole placement.
        for (var placement : placements.entrySet())
            for (var box : placement.getValue().getCollisionShape(level, placement.getKey()).toAabbs())
                if (!level.getEntitiesOfClass(LivingEntity.class, box.move(placement.getKey()), Entity::isAlive).isEmpty())
                    return false;
        // Changes are staged on a copy of the town; every placed part, paired parts included, gets
        // an "owned/" record, which plan() and the repair scan rely on.
        var after = ColonyCommit.copy(level, town);
        var changes = new ArrayList<ColonyCommit.Change>();
        for (var e : placements.entrySet()) {
            changes.add(new ColonyCommit.Change(e.getKey(), level.getBlockState(e.getKey()), e.getValue()));
            after.strings.put("owned/" + e.getKey().asLong(), ColonyBlocks.encode(e.getValue()));
        }
        // Tables, furnaces, brewing stands, lecterns and linked machines are registered as
        // stations at the target.
        if (IndustryCatalog.isTable(state) || state.getBlock() instanceof AbstractFurnaceBlock
                || state.getBlock() instanceof BrewingStandBlock || state.is(Blocks.LECTERN)
                || state.getBlock() instanceof LinkedMachineBlock)
            after.strings.put("station/" + p.asLong(), ColonyBlocks.encode(state));
        // A placed depot becomes a new store under a random id and is added to the charter's store
        // list and area.
        if (state.getBlock() instanceof ColonyDepotBlock) {
            var storeId = UUID.randomUUID().toString();
            after.stores.put(storeId, new ColonyStore(storeId, p));
            var stores = new ArrayList<>(after.charter.stores());
            stores.add(p);
            after.charter = after.charter.stores(stores).include(p);
        }
        // Debits one placement's worth from cargo in order and keeps the rest; 3 cobblestone with
        // unit cost 1 leaves 2.
        var remaining = new ArrayList<ItemStack>();
        var remainingDebit = units(state);
        for (var sourceItem : work.cargo()) {
            var item = sourceItem.copy();
            var taken = Math.min(remainingDebit, item.getCount());
            item.shrink(taken);
            remainingDebit -= taken;
            if (!item.isEmpty()) remaining.add(item);
        }
        // The batch is read from the live town and always cleared on the copy; it is rewritten
        // below only when a second companion remains.
        var companions = repairBatch(town, work);
        after.strings.remove("repair_batch/" + work.id());
        if (!companions.isEmpty() && !remaining.isEmpty()) {
            var next = companions.getFirst();
            // The next companion is rechecked; if it no longer qualifies, the worker returns with
            // the leftover items.
            if (!level.hasChunkAt(next) || !level.getBlockState(next).isAir() || !ColonyRuntime.permitted(level, town, next, true)
                    || !town.string("owned/" + next.asLong()).equals(work.recipe())) {
                after.work.put(work.id(), work.cargo(List.copyOf(remaining), work.tool()).state("RETURN", 0));
            } else {
                if (companions.size() > 1) after.strings.put("repair_batch/" + work.id(), Long.toString(companions.get(1).asLong()));
                // Otherwise the same work id is retargeted at the companion with attempts reset,
                // so one trip repairs up to three blocks.
                after.work.put(work.id(), new ColonyWork(work.id(), work.type(), work.worker(), work.source(),
                        next, work.recipe(), "TRAVEL", 0, 0, 0L, "", List.copyOf(remaining), work.tool(),
                        "cell/" + next.asLong(), work.priority(), work.created()));
            }
        } else {
            after.work.put(work.id(), work.cargo(List.copyOf(remaining), work.tool()).state("RETURN", 0));
        }
        // Nothing touches the world or the live town until ColonyCommit.begin receives the staged
        // copy and changes.
        return ColonyCommit.begin(level, town, after, changes);
    }

    private static boolean needsHousing(ServerLevel level, ColonyTown town, ColonyConfig config) {
        var people = ColonyRuntime.residents(level, town);
        // A resident is unhoused with no home memory, a home in another dimension, or a loaded
        // home where no room is found; a home in an unloaded chunk counts as housed.
        var unhoused = (int) people.stream().filter(villager -> {
            var home = villager.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
            return home == null || !home.dimension().equals(level.dimension()) || level.hasChunkAt(home.pos())
                    && CivicBuildings.room(level, home.pos()) == null;
        }).count();
        var spare = freeBeds(level, town);
        // Housing is needed when unhoused residents outnumber free beds, or under "grow" while
        // population is below the configured limit and fewer than 2 beds are free.
        return unhoused > spare || DiplomacyService.priority(level, town).equals("grow")
                && people.size() < config.residentsPerColony() && spare < 2;
    }

    /** Counts usable house sites that are not yet a resident's home. */
    public static int freeBeds(ServerLevel level, ColonyTown town) {
        // Occupied homes are matched by position alone, whatever their dimension.
        var occupied = ColonyRuntime.residents(level, town).stream()
                .map(villager -> villager.getBrain().getMemory(MemoryModuleType.HOME).orElse(null))
                .filter(Objects::nonNull).map(GlobalPos::pos)
                .collect(Collectors.toSet());
        // A free bed is a loaded HOUSE site with a detectable room that no resident calls home.
        return (int) CivicState.get(level.getServer()).sites(town.charter.town()).stream()
                .filter(site -> site.kind() == CivicSite.Kind.HOUSE && level.hasChunkAt(site.pos())
                        && CivicBuildings.room(level, site.pos()) != null && !occupied.contains(site.pos()))
                .count();
    }
}
