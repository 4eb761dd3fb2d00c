/*
 * Builds and scores the "signals" tutorial course for one workshop slot. blueprint() lists the
 * blocks to place, as coordinates relative to the slot. The position helpers map the same offsets
 * to world positions for the other methods. supply() hands out the starting kit once per Run.
 * objective() is polled repeatedly: it only ever sets progress flags on the shared Run, never
 * clears them, and reports whether every goal is met. base() and clearGate() serve permission
 * checks and teardown around the same fixed layout.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricCatalog;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricStatus;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.mill.MillConfig;
import dev.braritec.rpg.industry.turret.TurretRune;
import dev.braritec.rpg.permissions.BasePlatform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class RedstoneExample {
    /**
     * Twelve (x, z) pairs for the extra load. blueprint() gives each a brick at y 0, a lamp at y 1
     * and wire on top at y 2. objective() counts them, plus the course lamp, as 13 lamps when it
     * works out the power budget.
     */
    private static final int[][] LOAD_LAMPS = {
            {2, 2}, {2, 3}, {2, 4}, {2, 5},
            {3, 2}, {3, 3}, {3, 4}, {3, 5},
            {4, 2}, {4, 3}, {4, 4}, {4, 5}
    };
    /**
     * Holds one wire at (1, 1, 3) on its own brick, which lets the main wire line at x 0 reach the
     * lamp bank.
     */
    private static final int[][] LOAD_WIRES = {{1, 3}};

    /**
     * Looks the block up in the registry by its full identifier and returns its default state.
     * blueprint() uses it for the gate block.
     */
    private static BlockState state(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
    }

    private static FarmWorkshop.Cell cell(int x, int y, int z, BlockState state, int layer) {
        return new FarmWorkshop.Cell(x, y, z, state, layer);
    }

    private static FarmWorkshop.Cell block(int x, int y, int z, Block block, int layer) {
        return cell(x, y, z, block.defaultBlockState(), layer);
    }

    /**
     * A null course gives false; otherwise only the course whose id is exactly "signals" matches.
     */
    public static boolean course(FarmCatalog.Course course) {
        return course != null && course.id().equals("signals");
    }

    /**
     * These offsets must match the blueprint cells. For example, generator (-3, 1, 0) is the
     * thermal generator cell, and gate (0, 0, 6) is the gate piece at column 1, row 0.
     */
    public static BlockPos generator(int slot) { return FarmWorkshop.at(slot, -3, 1, 0); }
    public static BlockPos battery(int slot) { return FarmWorkshop.at(slot, -2, 1, 0); }
    public static BlockPos distributor(int slot) { return FarmWorkshop.at(slot, -1, 1, 0); }
    public static BlockPos lamp(int slot) { return FarmWorkshop.at(slot, 2, 1, 1); }
    public static BlockPos mill(int slot) { return FarmWorkshop.at(slot, -1, 1, 3); }
    public static BlockPos turret(int slot) { return FarmWorkshop.at(slot, 1, 1, 4); }
    public static BlockPos gate(int slot) { return FarmWorkshop.at(slot, 0, 0, 6); }
    public static BlockPos beacon(int slot) { return FarmWorkshop.at(slot, -3, 0, 5); }

    public static List<FarmWorkshop.Cell> blueprint() {
        ArrayList<FarmWorkshop.Cell> cells = new ArrayList<>();
        // The floor at y -1 spans x -4..4 and z -2..7, 90 cells, which are the same x and z bounds
        // base() checks. The iron pad laid next covers the 3x3 area under the beacon and replaces
        // those bricks after de-duplication.
        for (int x = -4; x <= 4; x++) for (int z = -2; z <= 7; z++) cells.add(block(x, -1, z, Blocks.STONE_BRICKS, 0));
        for (int x = -4; x <= -2; x++) for (int z = 4; z <= 6; z++) cells.add(block(x, -1, z, Blocks.IRON_BLOCK, 0));
        cells.add(block(-3, 0, 5, Blocks.BEACON, 0));
        // Bricks at y 0 hold up the wires and machines at y 1. Each y 1 cell in the blueprint has
        // a brick laid under it.
        for (int x = -3; x <= 1; x++) cells.add(block(x, 0, 0, Blocks.STONE_BRICKS, 0));
        for (int z = 1; z <= 4; z++) cells.add(block(0, 0, z, Blocks.STONE_BRICKS, 0));
        cells.add(block(1, 0, 1, Blocks.STONE_BRICKS, 0));
        cells.add(block(2, 0, 1, Blocks.STONE_BRICKS, 0));
        cells.add(block(-1, 0, 3, Blocks.STONE_BRICKS, 0));
        cells.add(block(1, 0, 2, Blocks.STONE_BRICKS, 0));
        cells.add(block(-1, 0, 4, Blocks.STONE_BRICKS, 0));
        cells.add(block(1, 0, 4, Blocks.STONE_BRICKS, 0));

        cells.add(cell(-3, 1, 0, ElectricCatalog.block("thermal_generator").defaultBlockState(), 1));
        cells.add(cell(-2, 1, 0, ElectricCatalog.block("battery_basic").defaultBlockState(), 1));
        cells.add(cell(-1, 1, 0, ElectricCatalog.block("distributor").defaultBlockState().setValue(ElectricBlock.FACING, Direction.EAST), 1));
        // The main wire line runs north to south at x 0, from the distributor's side at z 0 to the
        // turret's side at z 4.
        for (int z = 0; z <= 4; z++) cells.add(block(0, 1, z, Blocks.REDSTONE_WIRE, 1));
        cells.add(block(1, 1, 1, Blocks.REDSTONE_WIRE, 1));
        // This wire sits one level lower at y 0, between the end of the upper line and the gate
        // row at z 6.
        cells.add(block(0, 0, 5, Blocks.REDSTONE_WIRE, 1));
        cells.add(block(2, 1, 1, Blocks.REDSTONE_LAMP, 1));
        cells.add(cell(-1, 1, 3, ElectricCatalog.block("millstone").defaultBlockState(), 1));
        cells.add(cell(1, 1, 4, ElectricCatalog.block("rune_turret").defaultBlockState().setValue(ElectricBlock.FACING, Direction.SOUTH), 1));

        BlockState gate = state("braritec_rpg:copper_arcane_gate").setValue(ArcaneGateBlock.FACING, Direction.SOUTH);
        // Lays a 3-column by 4-row gate at z 6. Column 0 is at x 1, so col 2 lands at x -1. Row 0
        // is the LOWER half and rows 1 to 3 are UPPER. Each cell carries its own column and row.
        for (int row = 0; row < 4; row++) for (int col = 0; col < 3; col++) cells.add(cell(1 - col, row, 6,
                gate.setValue(ArcaneGateBlock.COLUMN, col).setValue(ArcaneGateBlock.ROW, row)
                        .setValue(ArcaneGateBlock.HALF, row == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER), 1));

        // A wall lever facing north rests against the block to its south, the brick at (0, 0, 0).
        // It is the only cell on layer 2.
        cells.add(cell(0, 0, -1, Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.WALL).setValue(LeverBlock.FACING, Direction.NORTH), 2));

        for (int[] q : LOAD_WIRES) {
            cells.add(block(q[0], 0, q[1], Blocks.STONE_BRICKS, 0));
            cells.add(block(q[0], 1, q[1], Blocks.REDSTONE_WIRE, 1));
        }
        for (int[] q : LOAD_LAMPS) {
            cells.add(block(q[0], 0, q[1], Blocks.STONE_BRICKS, 0));
            cells.add(block(q[0], 1, q[1], Blocks.REDSTONE_LAMP, 1));
            cells.add(block(q[0], 2, q[1], Blocks.REDSTONE_WIRE, 1));
        }
        // Later cells replace earlier ones at the same position, keeping first-seen order.
        LinkedHashMap<BlockPos, FarmWorkshop.Cell> unique = new LinkedHashMap<>();
        // The beacon square shows the rule: the stone brick at (-3, -1, 5) from the floor loop is
        // replaced by the iron block added later, and it keeps its place in the floor order.
        for (FarmWorkshop.Cell c : cells) unique.put(new BlockPos(c.x(), c.y(), c.z()), c);
        // The returned list cannot be modified.
        return List.copyOf(unique.values());
    }

    public static void supply(ServerPlayer p, int slot, FarmWorkshop.Run run) {
        // The flag is set before any work, so a second call does nothing, even if this call stops
        // partway.
        if (run.kitIssued) return;
        run.kitIssued = true;
        ServerLevel level = p.level();
        // Records whether the battery started empty. If the battery has no node, batteryEmpty
        // keeps its previous value.
        if (level.getBlockEntity(battery(slot)) instanceof ElectricBlockEntity b && b.node() != null)
            run.batteryEmpty = b.node().number("stored") == 0L;
        // Overwrites hotbar slot 3 no matter what was there. Slot 2 is overwritten the same way at
        // the end.
        p.getInventory().setItem(3, new ItemStack(Items.COAL));
        // Three wheat here matches the flour >= 3 goal in objective().
        if (level.getBlockEntity(mill(slot)) instanceof ElectricBlockEntity m) m.setItem(0, new ItemStack(Items.WHEAT, 3));
        for (BlockPos safety : List.of(lamp(slot), gate(slot))) {
            // Registers the lamp and the gate in the ledger if they are not there, with the player
            // as owner. The priority fields are set only on nodes this player owns, and the ledger
            // is marked dirty so the change is kept.
            ElectricNode node = ElectricService.ledger().at(level, safety);
            if (node == null) node = ElectricService.placed(level, safety, p.getUUID(), UUID.randomUUID());
            if (node != null && node.owner.equals(p.getUUID())) {
                node.number("manual_priority", 1L);
                node.number("priority", 0L);
                ElectricService.ledger().setDirty();
            }
        }
        if (level.getBlockEntity(turret(slot)) instanceof ElectricBlockEntity t) {
            t.setItem(0, new ItemStack(TurretRune.WATCH.item()));
            ItemStack potion = new ItemStack(Items.SPLASH_POTION);
            potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.HARMING));
            t.setItem(1, potion);
        }
        p.getInventory().setItem(2, new ItemStack(ElectricCatalog.item("inspector")));
    }

    /**
     * Returns null unless the beacon's chunk is loaded and the beacon is still in place. In exact
     * mode only the beacon position matches; otherwise any position inside the floor's x and z
     * extent does. The x bounds follow the slot's centre, while the z bounds -2..7 are fixed.
     */
    public static BasePlatform.View base(ServerPlayer p, int slot, BlockPos pos, boolean exact) {
        int cx = TutorialWorld.center(slot);
        if (!p.level().hasChunkAt(beacon(slot)) || !p.level().getBlockState(beacon(slot)).is(Blocks.BEACON)) return null;
        if (exact ? pos.equals(beacon(slot))
                : pos.getX() >= cx - 4 && pos.getX() <= cx + 4 && pos.getZ() >= -2 && pos.getZ() <= 7) {
            // The view spans the same rectangle as the area test, cx - 4..cx + 4 and z -2..7, with
            // an empty map and the localised perimeter text.
            return new BasePlatform.View(beacon(slot), p.getUUID(), Long.MAX_VALUE, true, cx - 4, cx + 4, -2, 7,
                    Map.of(), FarmText.plain(p, FarmText.text("example.perimeter")));
        }
        return null;
    }

    /**
     * Does nothing outside the tutorial level or in an unloaded chunk. It clears the block only if
     * the gate piece at gate(slot) reports itself as its own root.
     */
    public static void clearGate(ServerLevel level, int slot) {
        if (!level.dimension().equals(TutorialWorld.LEVEL)) return;
        BlockPos at = gate(slot);
        if (!level.hasChunkAt(at)) return;
        BlockState state = level.getBlockState(at);
        if (state.getBlock() instanceof ArcaneGateBlock && ArcaneGateBlock.root(at, state).equals(at))
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 50);
    }

    /**
     * Every flag is sticky: once set in one poll, it stays set even when the world changes back.
     */
    public static boolean objective(ServerPlayer p, int slot, FarmWorkshop.Run run) {
        ServerLevel level = p.level();
        BlockState light = level.getBlockState(lamp(slot));
        BlockState lever = level.getBlockState(FarmWorkshop.control(slot));
        boolean ordered = lever.is(Blocks.LEVER) && lever.getValue(LeverBlock.POWERED);
        if (ordered && light.is(Blocks.REDSTONE_LAMP) && light.getValue(RedstoneLampBlock.LIT)) run.on = true;
        // "off" counts only after "on", so a lamp that was never lit cannot satisfy it.
        if (run.on && !ordered && light.is(Blocks.REDSTONE_LAMP) && !light.getValue(RedstoneLampBlock.LIT)) run.off = true;
        BlockState gate = level.getBlockState(gate(slot));
        if (ordered && gate.getBlock() instanceof ArcaneGateBlock && gate.getValue(ArcaneGateBlock.OPEN)
                && gate.getValue(ArcaneGateBlock.POWERED)) run.networkGate = true;
        // Adds flour in the player's inventory to flour in the mill's slot 4. For example, 1
        // carried plus 2 in the mill reaches the 3 needed.
        int flour = p.getInventory().countItem(MillCatalog.item("flour"));
        if (level.getBlockEntity(mill(slot)) instanceof ElectricBlockEntity m && m.getItem(4).is(MillCatalog.item("flour")))
            flour += m.getItem(4).getCount();
        if (flour >= 3) run.networkFlour = true;
        if (level.getBlockEntity(battery(slot)) instanceof ElectricBlockEntity b && b.node() != null && b.node().number("stored") > 0L)
            run.batteryCharged = true;
        if (level.getBlockEntity(distributor(slot)) instanceof ElectricBlockEntity d && d.node() != null) {
            // A power limit is recorded when the distributor is current, demand exceeds
            // network_output and the network still has stored energy, so a simply empty network
            // does not count.
            if (ElectricStatus.current(level, d.node())
                    && ElectricStatus.requested(level, d.node()) > d.node().number("network_output")
                    && d.node().number("network_stored") > 0L) run.powerLimited = true;
            // "Broken" needs the lever still on with the lamp dark, the distributor disabled, and
            // the lamp cut off from every battery.
            if (run.on && ordered && !d.node().enabled() && light.is(Blocks.REDSTONE_LAMP) && !light.getValue(RedstoneLampBlock.LIT)
                    && !ElectricService.batteryConnected(level, lamp(slot))) run.networkBroken = true;
            // "Repaired" is reachable only after "broken": the distributor is enabled again and
            // the lamp relights with the lever on.
            if (run.networkBroken && d.node().enabled() && ordered && light.is(Blocks.REDSTONE_LAMP) && light.getValue(RedstoneLampBlock.LIT))
                run.networkRepaired = true;
        }
        // A mill whose node is current and reports the "power_limit" state also sets powerLimited.
        for (BlockPos q : List.of(mill(slot))) if (level.getBlockEntity(q) instanceof ElectricBlockEntity m
                && m.node() != null && ElectricStatus.current(level, m.node())
                && m.node().string("state").equals("power_limit")) run.powerLimited = true;
        // inspected must equal exactly 15. The power-limit goal is waived when the load cannot
        // exceed the basic tier output: drive cost + lampPower * 13 + dispenserAction. For
        // example, with a drive cost of 10, lampPower 2 and dispenserAction 5, the load is 41, so
        // a tier output of 41 or more waives it.
        return run.inspected == 15 && run.batteryEmpty && run.batteryCharged && run.on && run.off && run.networkGate
                && run.networkFlour && run.networkBroken && run.networkRepaired && (run.powerLimited
                || MillConfig.get(level.getServer()).orElse(MillConfig.DEFAULT).driveCost()
                + ElectricService.config().lampPower() * (LOAD_LAMPS.length + 1)
                + ElectricService.config().dispenserAction() <= ElectricService.config().tier("basic").output());
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private RedstoneExample() {}
}
