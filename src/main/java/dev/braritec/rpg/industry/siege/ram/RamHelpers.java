/*
 * Recruits villagers from a ram's colony to stand beside it and push, with all state held in
 * per-server maps that are weakly keyed and never saved. The ram side polls request: it renews a
 * still-valid assignment, or during a short search window picks the nearest eligible villager and
 * records a Task with a deadline. routine is then driven for that villager to walk it to the side
 * spot, and ready confirms arrival before a push. Failed routes put the villager on a 200-tick
 * avoid list, and a per-ram reason string tells callers the current state.
 */
package dev.braritec.rpg.industry.siege.ram;

import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyConfig;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Volatile, eligibility-checked recruitment pool for villager ram partners. */
public final class RamHelpers {
    /**
     * One assignment: the ram block entity (compared by identity), the side (0 or any other
     * value), the game tick after which it lapses, and the charter town name used when counting
     * workers.
     */
    private record Task(ElectricBlockEntity block, int side, long until, String town) {}
    /**
     * Villager UUID to its assignment; since the UUID is the key, a villager holds at most one
     * task at a time.
     */
    private static final Map<MinecraftServer, Map<UUID, Task>> TASKS =
            new WeakHashMap<>();
    /**
     * Latest status string per ram electricId, capped at 128 entries by the private reason method.
     */
    private static final Map<MinecraftServer, Map<UUID, String>> REASONS =
            new WeakHashMap<>();
    /**
     * Villager UUID to the game tick until which searches skip it after a failed route.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> AVOID =
            new WeakHashMap<>();

    private RamHelpers() {}

    private static Map<UUID, Task> tasks(MinecraftServer server) {
        return TASKS.computeIfAbsent(server, s -> new HashMap<>());
    }

    /**
     * Once 128 rams are stored, adding a new ram evicts whichever key the HashMap iterates first;
     * updating a ram already present never evicts.
     */
    private static void reason(ServerLevel level, ElectricBlockEntity block,
                               String value) {
        Map<UUID, String> reasons = REASONS.computeIfAbsent(level.getServer(),
                s -> new HashMap<>());
        if (reasons.size() >= 128 && !reasons.containsKey(block.electricId())) {
            reasons.remove(reasons.keySet().iterator().next());
        }
        reasons.put(block.electricId(), value);
    }

    /**
     * Falls back to need_partner when nothing was recorded for this ram or this server.
     */
    public static String reason(ElectricBlockEntity block) {
        return REASONS.getOrDefault(block.getLevel().getServer(), Map.of())
                .getOrDefault(block.electricId(), "need_partner");
    }

    /**
     * True while the villager has a task whose deadline has not passed, even if that task was
     * never explicitly cleared.
     */
    public static boolean reserved(Villager villager) {
        Task task = tasks(villager.level().getServer()).get(villager.getUUID());
        return task != null && task.until() >= villager.level().getGameTime();
    }

    /**
     * The villager's own town must have an enabled charter owned by the ram node's owner, list
     * defense, register this ram position as a station, be neither commit- nor commerce-locked and
     * permit the position. The villager must be an awake, healthy adult that is not trading,
     * riding, a defender, hurt, targeting or already a live worker. With 20 max health it needs at
     * least 14.
     */
    private static boolean eligible(Villager villager, ElectricBlockEntity block) {
        ColonyTown town = ColonyRuntime.town(villager);
        ElectricNode node = block.node();
        return node != null && town != null && town.charter.enabled()
                && town.charter.owner().equals(node.owner.toString())
                && town.charter.activities().contains("defense")
                && town.strings
                    .containsKey("station/" + block.getBlockPos().asLong())
                && !ColonyCommit.locked(villager.level().getServer(),
                    town.charter.town())
                && !ColonyCommerce.locked(villager.level().getServer(),
                    town.charter.town())
                && ColonyRuntime.permitted((ServerLevel) villager.level(), town,
                    block.getBlockPos(), false)
                && !villager.isBaby() && !villager.isSleeping()
                && villager.getTradingPlayer() == null && !villager.isPassenger()
                && villager.isAlive()
                && !CivicRuntime.identity(villager).role().defender()
                && villager.getHealth() >= villager.getMaxHealth() * 0.7F
                && villager.hurtTime == 0 && villager.getTarget() == null
                && town.live().stream().noneMatch(member ->
                    member.worker().equals(villager.getStringUUID()));
    }

    /**
     * Side 0 is the block one step counter-clockwise of the ram's facing and any other side is one
     * step clockwise; a north-facing ram gives west for side 0 and east otherwise.
     */
    public static BlockPos position(ElectricBlockEntity block, int side) {
        Direction facing = block.getBlockState()
                .getValue(ElectricBlock.FACING);
        return block.getBlockPos().relative(facing.getClockWise(),
                side == 0 ? -1 : 1);
    }

    /**
     * Returns the villager only when it already stands at the spot with a clear view, otherwise
     * null with a reason set. Each renewal keeps a task alive for only helperSearchTicks plus 10
     * ticks, so this must be polled.
     */
    public static Villager request(ServerLevel level, ElectricBlockEntity block,
                                   int side, RamConfig config) {
        // A nonzero ram_helper_off number on the node stops recruitment before any task or avoid
        // state is touched.
        if (block.node().number("ram_helper_off") != 0) {
            reason(level, block, "need_partner");
            return null;
        }
        Map<UUID, Task> tasks = tasks(level.getServer());
        // Expired tasks and avoid entries are purged first, so the match, the capacity count and
        // the candidate filter below see only live entries.
        tasks.entrySet().removeIf(e -> e.getValue().until() < level.getGameTime());
        Map<UUID, Long> avoid = AVOID.computeIfAbsent(level.getServer(),
                s -> new HashMap<>());
        avoid.entrySet().removeIf(e -> e.getValue() < level.getGameTime());
        // Finds an existing task for this exact block object and side.
        Map.Entry<UUID, Task> old = tasks.entrySet().stream().filter(e ->
                e.getValue().block() == block && e.getValue().side() == side)
                .findFirst().orElse(null);
        if (old != null
                && level.getEntity(old.getKey()) instanceof Villager villager
                && eligible(villager, block)) {
            ColonyTown town = ColonyRuntime.town(villager);
            // Capacity counts town members that have a worker and are not patrols, plus active ram
            // tasks; the still-unexpired task being renewed can be among those activeCount counts,
            // so equality with workersPerColony is allowed here.
            if (town.live().stream().filter(member ->
                        !member.worker().isEmpty() && !member.type().equals("patrol")).count()
                    + activeCount(level, town)
                        <= ColonyConfig.get(level.getServer()).workersPerColony()) {
                tasks.put(villager.getUUID(), new Task(block, side,
                        level.getGameTime() + config.helperSearchTicks() + 10,
                        town.charter.town()));
                boolean ready = arrived(villager, block, side);
                reason(level, block, ready ? "pushing" : "helper_walking");
                return ready ? villager : null;
            }
        }
        // A task whose villager is unloaded, ineligible or over capacity is dropped before a fresh
        // search.
        if (old != null) tasks.remove(old.getKey());
        // New searches run only in the first 5 ticks of each helperSearchTicks window; with 40,
        // tick 83 (83 mod 40 = 3) searches and tick 90 (remainder 10) returns null.
        if (Math.floorMod(level.getGameTime(), config.helperSearchTicks()) >= 5)
            return null;
        // Authorization here uses the town at the ram's position rather than a villager's town,
        // and repeats the charter checks from eligible.
        ColonyTown town = ColonyRuntime.town(level, block.getBlockPos());
        if (town == null || !town.charter.enabled()
                || !town.charter.owner().equals(block.node().owner.toString())
                || !town.charter.activities().contains("defense")
                || !town.strings.containsKey("station/"
                    + block.getBlockPos().asLong())) {
            reason(level, block, "helper_authorization");
            return null;
        }
        // Same occupancy count as for a renewal, but a new helper needs a free place, so equality
        // already reports helper_busy.
        long occupied = town.live().stream().filter(member ->
                        !member.worker().isEmpty() && !member.type().equals("patrol"))
                .count() + activeCount(level, town);
        if (occupied >= ColonyConfig.get(level.getServer()).workersPerColony()) {
            reason(level, block, "helper_busy");
            return null;
        }
        // Reserved and avoided villagers are excluded; only the first 8 matches within helperRange
        // of the ram are compared, and the one closest to the side spot's center wins.
        Villager villager = level.getEntitiesOfClass(Villager.class,
                        new AABB(block.getBlockPos()).inflate(config.helperRange()),
                        v -> !tasks.containsKey(v.getUUID())
                                && !avoid.containsKey(v.getUUID()) && eligible(v, block))
                .stream().limit(8).min(Comparator.comparingDouble(v ->
                        v.distanceToSqr(Vec3.atCenterOf(position(block, side))))).orElse(null);
        if (villager == null) {
            // With no candidate, a non-empty avoid list points to routing failures, so
            // helper_route is reported instead of helper_busy.
            reason(level, block, avoid.isEmpty() ? "helper_busy" : "helper_route");
            return null;
        }
        tasks.put(villager.getUUID(), new Task(block, side,
                level.getGameTime() + config.helperSearchTicks() + 10,
                ColonyRuntime.town(villager).charter.town()));
        reason(level, block, "helper_walking");
        // routine runs at once so the walk starts this tick, and it may already drop the new task
        // if the spot is unusable.
        routine(villager, level, ColonyRuntime.town(villager));
        return arrived(villager, block, side) ? villager : null;
    }

    /**
     * Arrival needs a squared distance under 0.65 (about 0.8 blocks) to the spot's floor center,
     * and a ray from the eyes to the ram's center that hits nothing or hits the ram itself.
     */
    private static boolean arrived(Villager villager, ElectricBlockEntity block,
                                   int side) {
        if (villager.distanceToSqr(Vec3.atBottomCenterOf(position(block, side))) >= 0.65)
            return false;
        // The helper must also have a clear line of sight to the ram block.
        BlockHitResult hit = villager.level().clip(new ClipContext(
                villager.getEyePosition(), Vec3.atCenterOf(block.getBlockPos()),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, villager));
        return hit.getType() == HitResult.Type.MISS
                || hit.getBlockPos().equals(block.getBlockPos());
    }

    /**
     * Full check before a push: the villager's task is for this block and side, is unexpired, and
     * the villager is still eligible and has arrived.
     */
    public static boolean ready(Villager villager, ElectricBlockEntity block,
                                int side) {
        if (villager == null) return false;
        Task task = tasks(villager.level().getServer()).get(villager.getUUID());
        return task != null && task.block() == block && task.side() == side
                && task.until() >= villager.level().getGameTime()
                && eligible(villager, block) && arrived(villager, block, side);
    }

    /**
     * Counts unexpired tasks for rams in this level whose recorded town name matches, so tasks in
     * other dimensions of the same server are left out.
     */
    public static long activeCount(ServerLevel level, ColonyTown town) {
        return tasks(level.getServer()).values().stream()
                .filter(task -> task.until() >= level.getGameTime()
                        && task.block().getLevel() == level
                        && task.town().equals(town.charter.town())).count();
    }

    /**
     * Per-tick driver for an assigned villager; returns true while it walks to or holds the spot,
     * and false once the task is gone.
     */
    public static boolean routine(Villager villager, ServerLevel level,
                                  ColonyTown town) {
        Task task = tasks(level.getServer()).get(villager.getUUID());
        if (task == null) return false;
        ElectricBlockEntity block = task.block();
        // The task ends and walking stops when the deadline passes, the ram is removed or no
        // longer requests help, or the villager stops qualifying.
        if (task.until() < level.getGameTime() || block.isRemoved()
                || !RamRuntime.requestsHelp(block)
                || !eligible(villager, block)) {
            tasks(level.getServer()).remove(villager.getUUID());
            villager.getNavigation().stop();
            return false;
        }
        // Once a second, a visible living hostile within 8 blocks cancels the task; unlike a
        // blocked route this adds no avoid entry, so the villager can be picked again.
        if (villager.tickCount % 20 == 0 && !level.getEntitiesOfClass(Mob.class,
                new AABB(villager.blockPosition()).inflate(8),
                m -> m instanceof Enemy && m.isAlive()
                        && villager.hasLineOfSight(m)).isEmpty()) {
            tasks(level.getServer()).remove(villager.getUUID());
            return false;
        }
        BlockPos position = position(block, task.side());
        // The spot must be permitted, empty air and above a block with a sturdy top face;
        // otherwise the villager is marked blocked.
        if (!ColonyRuntime.permitted(level, town, position, false)
                || !level.getBlockState(position).isAir()
                || !level.getBlockState(position.below())
                    .isFaceSturdy(level, position.below(), Direction.UP)) {
            blocked(villager, level, block);
            return false;
        }
        // Navigation is reissued only every 20 ticks, and a refused path marks the villager
        // blocked.
        if (arrived(villager, block, task.side())) {
            villager.getNavigation().stop();
        } else if (villager.tickCount % 20 == 0
                && !ColonyRuntime.navigate(villager, position)) {
            blocked(villager, level, block);
            return false;
        }
        // Keeps the villager looking at the ram's center, 0.8 up, while it walks or waits.
        villager.getLookControl().setLookAt(
                block.getBlockPos().getX() + .5, block.getBlockPos().getY() + .8,
                block.getBlockPos().getZ() + .5);
        return true;
    }

    /**
     * Drops the task and keeps the villager out of searches for 200 ticks; when 128 villagers are
     * already avoided, one arbitrary entry is evicted first.
     */
    private static void blocked(Villager villager, ServerLevel level,
                                ElectricBlockEntity block) {
        tasks(level.getServer()).remove(villager.getUUID());
        Map<UUID, Long> avoid = AVOID.computeIfAbsent(level.getServer(),
                s -> new HashMap<>());
        if (avoid.size() >= 128)
            avoid.remove(avoid.keySet().iterator().next());
        avoid.put(villager.getUUID(), level.getGameTime() + 200);
        villager.getNavigation().stop();
        reason(level, block, "helper_route");
    }

    /**
     * Display name of the first live, loaded villager assigned to the ram; empty on a non-server
     * level or when there is none.
     */
    public static String name(ElectricBlockEntity block) {
        if (!(block.getLevel() instanceof ServerLevel level)) return "";
        for (Map.Entry<UUID, Task> entry : tasks(level.getServer()).entrySet()) {
            if (entry.getValue().block() == block
                    && entry.getValue().until() >= level.getGameTime()
                    && level.getEntity(entry.getKey()) instanceof Villager villager)
                return villager.getDisplayName().getString();
        }
        return "";
    }

    /**
     * Drops every task, on either side, tied to the ram with this electricId.
     */
    public static void release(MinecraftServer server, UUID device) {
        tasks(server).entrySet()
                .removeIf(entry -> entry.getValue().block().electricId().equals(device));
    }

    public static void clear(MinecraftServer server) {
        TASKS.remove(server);
        REASONS.remove(server);
        AVOID.remove(server);
    }
}
