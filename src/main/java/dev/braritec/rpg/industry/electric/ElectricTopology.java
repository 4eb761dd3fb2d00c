/*
 * Maps which redstone positions form one owned power network and ranks its devices. edge decides
 * whether two adjacent positions may connect by combining protection and claim checks with
 * axisPort, which limits distributors, diodes and insulated conductors to one axis. inputPort
 * picks the single neighbor that a non-conducting device draws from. discover walks breadth-first
 * from a root using these tests and records the links. priorities then spreads distributor
 * priorities outward from enabled batteries over those links, and everything is packed into the
 * immutable Network result.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.building.community.CreationActivation;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.redstone.InsulatedConductorBlock;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ElectricTopology {
    /**
     * Snapshot of one discovery: positions in the order they were reached, owned nodes, whether a
     * neighbor lay in an unloaded chunk (partial), whether a distance or size limit was hit
     * (capped), priorities per node id, and the symmetric adjacency.
     */
    public record Network(List<BlockPos> positions, List<ElectricNode> nodes,
            boolean partial, boolean capped, Map<UUID, Integer> priorities,
            Map<BlockPos, Set<BlockPos>> connections) {
        /**
         * Every collection becomes immutable, including each adjacency set, so later changes to
         * discovery maps never reach the snapshot.
         */
        public Network { positions = List.copyOf(positions); nodes = List.copyOf(nodes);
            priorities = Map.copyOf(priorities); var copied = new HashMap<BlockPos, Set<BlockPos>>();
            connections.forEach((p, edges) -> copied.put(p, Set.copyOf(edges)));
            connections = Map.copyOf(copied); }
        public Network(List<BlockPos> positions, List<ElectricNode> nodes,
                boolean partial, boolean capped, Map<UUID, Integer> priorities) {
            this(positions, nodes, partial, capped, priorities, Map.of());
        }
        public int priority(ElectricNode node) {
            // A node with manual_priority equal to 1 keeps its own priority; otherwise the
            // computed value applies, falling back to the node's own when discovery assigned none.
            return node.number("manual_priority") == 1L ? node.priority()
                    : priorities.getOrDefault(node.id, node.priority());
        }
    }

    public static boolean conductor(Block block) {
        // Electric devices conduct unless they are mill machines, the rune turret or sky sensors,
        // so those end a network instead of carrying it.
        return block == Blocks.REDSTONE_WIRE || block == Blocks.REPEATER
                || block == Blocks.COMPARATOR || block == Blocks.REDSTONE_BLOCK
                || block instanceof RedstoneTorchBlock
                || block instanceof LeverBlock
                || block instanceof ButtonBlock
                || (block instanceof ElectricBlock device
                && (!MillRecipes.machine(device.kind)
                && !device.kind.equals("rune_turret")
                && !SkyDetectors.sensor(device.kind)))
                || block instanceof InsulatedConductorBlock;
    }

    /**
     * owner must be non-null, since it is compared with equals against ledger and claim data.
     */
    public static boolean edge(ServerLevel level, BlockPos a, BlockPos b,
            UUID owner, ElectricState ledger) {
        if (CreationActivation.fenced(level, a) || CreationActivation.fenced(level, b)
                || ColonyCommit.blocks(level, a) || ColonyCommit.blocks(level, b)
                || !level.hasChunkAt(a) || !level.hasChunkAt(b)
                || !CityProtection.crossing(level, a, b)) return false;
        // Both ends must accept a connection along the axis joining them.
        if (!axisPort(level, a, b) || !axisPort(level, b, a)) return false;
        BasePlatform.View first = BasePlatform.at(level, a, false), second = BasePlatform.at(level, b, false);
        // Unclaimed ends must both be bound to owner in the ledger. Claimed ends must share beacon
        // and claim owner, and owner needs a nonzero mask on the first claim. A claimed end beside
        // an unclaimed one never connects.
        if (first == null && second == null) {
            if (!owner.equals(ledger.owner(level, a)) || !owner.equals(ledger.owner(level, b))) return false;
        } else if (first == null || second == null || !first.beacon().equals(second.beacon())
                || !first.owner().equals(second.owner()) || first.mask(owner) == 0) return false;
        // Territory automation rules on both ends are the last check.
        return TerritoryCompatibility.allows(level, a, owner, TerritoryCompatibility.Action.AUTOMATION)
                && TerritoryCompatibility.allows(level, b, owner, TerritoryCompatibility.Action.AUTOMATION);
    }

    private static boolean axisPort(ServerLevel level, BlockPos pos, BlockPos other) {
        BlockState state = level.getBlockState(pos);
        // A distributor outside SWITCH mode connects only through its front and back faces; in
        // SWITCH mode or without a ledger node it falls through to the open case.
        if (state.getBlock() instanceof ElectricBlock device
                && device.kind.equals("distributor")) {
            var n = ElectricService.ledger() == null ? null : ElectricService.ledger().at(level, pos);
            if (n != null && RedstoneControl.mode(n) != RedstoneControl.Mode.SWITCH) {
                Direction facing = state.getValue(ElectricBlock.FACING);
                return other.equals(pos.relative(facing))
                        || other.equals(pos.relative(facing.getOpposite()));
            }
        }
        if (state.getBlock() instanceof DiodeBlock) {
            var axis = state.getValue(DiodeBlock.FACING).getAxis();
            // A diode connects only along its facing axis at the same height: facing east, a
            // neighbor at x+1 with equal y and z passes, but one at y+1 fails.
            return axis == Direction.Axis.X
                    ? pos.getY() == other.getY() && pos.getZ() == other.getZ()
                    : pos.getY() == other.getY() && pos.getX() == other.getX();
        }
        // Ordinary blocks accept every direction; insulated conductors accept only their own axis.
        if (!(state.getBlock() instanceof InsulatedConductorBlock)) return true;
        return switch (state.getValue(InsulatedConductorBlock.AXIS)) {
            case X -> pos.getY() == other.getY() && pos.getZ() == other.getZ();
            case Y -> pos.getX() == other.getX() && pos.getZ() == other.getZ();
            case Z -> pos.getX() == other.getX() && pos.getY() == other.getY();
        };
    }

    static BlockPos inputPort(ServerLevel level, BlockPos terminal,
            UUID owner, ElectricState ledger) {
        // The first pass accepts only cable-like conductors (wire, repeaters, comparators,
        // conducting devices, insulated conductors), and the second accepts the rest, such as
        // torches, levers, buttons and redstone blocks. The first connectable neighbor in
        // direction order wins, or null when there is none.
        for (int pass = 0; pass < 2; pass++) for (Direction direction : Direction.values()) {
            BlockPos p = terminal.relative(direction);
            if (!level.hasChunkAt(p)) continue;
            Block block = level.getBlockState(p).getBlock();
            boolean cable = block == Blocks.REDSTONE_WIRE || block == Blocks.REPEATER
                    || block == Blocks.COMPARATOR
                    || (block instanceof ElectricBlock device
                    && (!MillRecipes.machine(device.kind)
                    && !device.kind.equals("rune_turret") && !SkyDetectors.sensor(device.kind)))
                    || block instanceof InsulatedConductorBlock;
            if (cable == (pass == 0) && conductor(block)
                    && edge(level, terminal, p, owner, ledger)) return p;
        }
        return null;
    }

    public static Network discover(ServerLevel level, BlockPos root, UUID owner,
            ElectricState ledger, ElectricConfig config) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        LinkedHashSet<BlockPos> seen = new LinkedHashSet<>();
        ArrayList<ElectricNode> nodes = new ArrayList<>();
        HashMap<BlockPos, Set<BlockPos>> links = new HashMap<>();
        // A position may be queued more than once, but only its first accepted visit counts.
        queue.add(root.immutable());
        boolean partial = false, capped = false;
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            if (!seen.contains(pos)) {
                // Out-of-range positions set capped and are skipped, but reaching networkNodes
                // stops the whole search, leaving queued positions undiscovered.
                if (!level.hasChunkAt(pos)) partial = true;
                else if (root.distManhattan(pos) > config.maxDistance()) capped = true;
                else if (seen.size() >= config.networkNodes()) { capped = true; break; }
                else {
                    seen.add(pos);
                    ElectricNode node = ElectricService.discovered(level, pos, owner);
                    // Only live nodes owned by owner are collected, while foreign or retired
                    // devices still occupy their position.
                    if (node != null && !node.retired && node.owner.equals(owner)) nodes.add(node);
                    // A disabled distributor is reached by discovery but not crossed.
                    if ((pos.equals(root) || conductor(level.getBlockState(pos).getBlock()))
                            && (node == null || !node.kind.equals("braritec_rpg:electric_distributor") || node.enabled()))
                        for (Direction direction : Direction.values()) {
                            BlockPos next = pos.relative(direction);
                            if (!level.hasChunkAt(next)) partial = true;
                            else {
                                Block block = level.getBlockState(next).getBlock();
                                // An actuator joins only if the current position is its input
                                // port. A non-conducting current position, such as a root device,
                                // links only to its own input port. Conductor-to-conductor links
                                // need edge alone.
                                if ((conductor(block) || ElectricPolicies.actuator(block))
                                        && edge(level, pos, next, owner, ledger)
                                        && (conductor(block) || pos.equals(inputPort(level, next, owner, ledger)))
                                        && (conductor(level.getBlockState(pos).getBlock())
                                        || next.equals(inputPort(level, pos, owner, ledger)))) {
                                    link(links, pos, next);
                                    queue.addLast(next.immutable());
                                }
                            }
                        }
                    // Wire also steps diagonally. Up needs a conducting block beside it and none
                    // above the wire, while down needs a non-conducting block beside it.
                    if (level.getBlockState(pos).is(Blocks.REDSTONE_WIRE))
                        for (Direction direction : Direction.Plane.HORIZONTAL)
                            for (int dy : new int[]{-1, 1}) {
                                BlockPos step = pos.relative(direction), next = step.offset(0, dy, 0);
                                if (!level.hasChunkAt(next)) partial = true; else {
                                    boolean supported = dy > 0
                                            ? level.getBlockState(step).isRedstoneConductor(level, step)
                                            && !level.getBlockState(pos.above()).isRedstoneConductor(level, pos.above())
                                            : !level.getBlockState(step).isRedstoneConductor(level, step);
                                    if (supported && level.getBlockState(next).is(Blocks.REDSTONE_WIRE)
                                            && edge(level, pos, next, owner, ledger)) {
                                        link(links, pos, next);
                                        queue.addLast(next.immutable());
                                    }
                                }
                            }
                }
            }
        }
        return new Network(new ArrayList<>(seen), nodes, partial, capped,
                priorities(nodes, links, seen), links);
    }

    /**
     * Links are stored both ways with immutable keys, so mutable positions from the search can't
     * alter entries.
     */
    private static void link(Map<BlockPos, Set<BlockPos>> links, BlockPos a, BlockPos b) {
        links.computeIfAbsent(a.immutable(), p -> new LinkedHashSet<>()).add(b.immutable());
        links.computeIfAbsent(b.immutable(), p -> new LinkedHashSet<>()).add(a.immutable());
    }

    private record Route(BlockPos pos, int priority) {}

    private static Map<UUID, Integer> priorities(List<ElectricNode> nodes,
            Map<BlockPos, Set<BlockPos>> links, Set<BlockPos> included) {
        var byPosition = new HashMap<BlockPos, ElectricNode>();
        for (var n : nodes) byPosition.put(n.pos, n);
        var queue = new ArrayDeque<Route>();
        // Seeds are enabled batteries ordered by id text, starting at -1 (no priority), so results
        // don't depend on list order.
        nodes.stream().filter(n -> n.enabled() && n.kind.startsWith("braritec_rpg:electric_battery_"))
                .sorted(Comparator.comparing(n -> n.id.toString())).forEach(n -> queue.add(new Route(n.pos, -1)));
        var visited = new HashSet<BlockPos>();
        var result = new HashMap<UUID, Integer>();
        while (!queue.isEmpty()) {
            Route step = queue.removeFirst();
            // Each included position is visited once, and the first battery to reach it decides
            // its value.
            if (!included.contains(step.pos) || !visited.add(step.pos)) continue;
            var n = byPosition.get(step.pos);
            // A distributor replaces the priority passed downstream with its own. Given battery,
            // wire, distributor (priority 3), wire, machine, the machine gets 3, while a machine
            // before the distributor, still at -1, gets no entry.
            int priority = n != null && n.kind.equals("braritec_rpg:electric_distributor") ? n.priority() : step.priority;
            if (n != null && priority >= 0) result.put(n.id, priority);
            // Neighbors are queued in order of packed position value, keeping the walk
            // deterministic.
            for (BlockPos next : links.getOrDefault(step.pos, Set.of()).stream()
                    .sorted(Comparator.comparingLong(BlockPos::asLong)).toList())
                queue.addLast(new Route(next, priority));
        }
        return result;
    }

    private ElectricTopology() {}
}
