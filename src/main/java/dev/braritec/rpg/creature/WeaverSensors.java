/*
 * Turns pairs of facing tripwire hooks near a weaver creature into sensor lines that its owner
 * buys with string and later recovers through a context menu. Lines are kept in WeaverSensorState,
 * which the economy journal snapshots and restores under the "weaver_sensors" attachment. Each
 * weaver tick draws its lines, looks for hostile creatures crossing them and briefly powers both
 * hooks, with a cooldown between triggers. The POWER and NEXT maps hold in-memory timers per line
 * id, and reset clears them and unpowers the hooks.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.mobai.life.AdventureFields;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WeaverSensors {
    /**
     * POWER holds the game time until which a line stays powered; NEXT holds the earliest game
     * time a new crossing may trigger it. Both are keyed by line id and live only in memory.
     */
    private static final Map<UUID, Long> POWER = new HashMap<>();
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    /**
     * Guards initializeEconomy so that repeated calls register the attachment once.
     */
    private static boolean registered;

    private WeaverSensors() {}

    /**
     * Supplies snapshot and restore callbacks so that journal transactions naming "weaver_sensors"
     * can save and roll back the stored lines.
     */
    public static void initializeEconomy() {
        if (registered) return;
        registered = true;
        EconomicAttachments.register("weaver_sensors", new EconomicAttachments.Part(
                server -> WeaverSensorState.get(server).snapshot(server),
                (server, tag) -> WeaverSensorState.get(server).restore(server, tag)));
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("weaver_sensor.braritec_rpg." + key, args);
    }

    /**
     * Takes the owner of the first stored line for this spider, so only one owner is reported even
     * if several lines exist. Returns null off the server, for non-weavers, or when the spider has
     * no lines.
     */
    public static UUID recordedOwner(ForestCreature spider) {
        if (!(spider.level() instanceof ServerLevel world) || spider.kind != CreatureKind.WEAVER) return null;
        return WeaverSensorState.get(world.getServer()).lines(spider.getUUID()).stream()
                .map(WeaverSensorState.Line::owner).findFirst().orElse(null);
    }

    /**
     * A player passes unless the spider has a feeder or a recorded line owner that is someone
     * else; with neither set, any player passes.
     */
    public static boolean permission(ServerPlayer p, ForestCreature spider) {
        UUID recorded = recordedOwner(spider);
        return (spider.feeder == null || spider.feeder.equals(p.getUUID()))
                && (recorded == null || recorded.equals(p.getUUID()));
    }

    /**
     * Full gate for every menu action, checked again inside each callback because the menu can
     * outlive the conditions. 36 is a squared distance, so the player must be within 6 blocks.
     */
    private static boolean owner(ServerPlayer p, ForestCreature spider) {
        return spider.kind == CreatureKind.WEAVER && spider.isAlive() && p.isAlive() && !p.isSpectator() && !ClassArena.activityLocked(p)
                && p.distanceToSqr(spider) <= 36 && p.hasLineOfSight(spider) && permission(p, spider)
                && CreatureAccess.allows(p.level(), spider.blockPosition(), p.getUUID());
    }

    /**
     * length is the number of string blocks between the hooks, one less than their distance.
     */
    private record Pair(BlockPos first, BlockPos second, int length) {}

    /**
     * Scans a 9×4×9 box around the spider for an unattached, unpowered hook. It then looks 3 to 7
     * blocks along the hook's facing for a matching hook that faces back. It returns the first
     * pair found in scan order whose hooks and gap blocks the player may access and reach.
     */
    private static Pair pair(ServerPlayer p, ForestCreature spider) {
        int scanned = 0;
        for (BlockPos hook : BlockPos.betweenClosed(
                spider.blockPosition().offset(-4, -1, -4), spider.blockPosition().offset(4, 2, 4))) {
            if (scanned++ >= 384) break;
            if (!p.level().hasChunkAt(hook)) continue;
            BlockState state = p.level().getBlockState(hook);
            if (!(state.getBlock() instanceof TripWireHookBlock)
                    || state.getValue(TripWireHookBlock.ATTACHED) || state.getValue(TripWireHookBlock.POWERED)) continue;
            Direction direction = state.getValue(TripWireHookBlock.FACING);
            for (int distance = 3; distance <= 7; distance++) {
                BlockPos far = hook.relative(direction, distance);
                if (!p.level().hasChunkAt(far)) continue;
                BlockState other = p.level().getBlockState(far);
                if (!(other.getBlock() instanceof TripWireHookBlock)
                        || other.getValue(TripWireHookBlock.FACING) != direction.getOpposite()
                        || other.getValue(TripWireHookBlock.ATTACHED) || other.getValue(TripWireHookBlock.POWERED)
                        || !LivingTools.access(p, hook, true) || !LivingTools.access(p, far, true)
                        || !p.isWithinBlockInteractionRange(hook, 0) || !p.isWithinBlockInteractionRange(far, 0)) continue;
                boolean clear = true;
                // Every block strictly between the hooks must be loaded, accessible and have an
                // empty collision shape; for example, distance 5 checks offsets 1 to 4.
                for (int n = 1; n < distance; n++) {
                    BlockPos between = hook.relative(direction, n);
                    if (!p.level().hasChunkAt(between) || !p.level().getBlockState(between)
                            .getCollisionShape(p.level(), between).isEmpty() || !LivingTools.access(p, between, true)) clear = false;
                }
                // betweenClosed yields a reused mutable position, so both ends are frozen before
                // being stored. Distance 5 gives length 4.
                if (clear) return new Pair(hook.immutable(), far.immutable(), distance - 1);
            }
        }
        return null;
    }

    public static void configure(ServerPlayer p, ForestCreature spider) {
        if (!owner(p, spider)) return;
        WeaverSensorState state = WeaverSensorState.get(p.level().getServer());
        List<ContextActionMenu.Action> actions = new ArrayList<>();
        Pair found = pair(p, spider);
        // A found pair is offered only if no line in this dimension already uses either hook,
        // whichever end of that line it is on.
        Pair candidate = found != null && state.lines.values().stream().noneMatch(existing -> existing.dimension()
                .equals(p.level().dimension().identifier().toString()) && (existing.first().equals(found.first())
                || existing.second().equals(found.first()) || existing.first().equals(found.second())
                || existing.second().equals(found.second()))) ? found : null;
        if (candidate != null) actions.add(new ContextActionMenu.Action(Items.STRING, text("create"),
                text("cost", candidate.length()), () -> {
                    // The pair is rescanned and compared by record value, so moving or breaking a
                    // hook after the menu opened aborts with "changed".
                    if (!owner(p, spider)) return;
                    Pair current = pair(p, spider);
                    if (!candidate.equals(current)) { p.sendOverlayMessage(text("changed")); return; }
                    // The string is taken from the inventory list first, and restore writes it
                    // back only after state.add succeeds. A failed take or add returns false
                    // before any restore, and the player sees "denied".
                    boolean ok = EconomyJournal.runAttached(List.of(p), "weaver_create", Set.of("weaver_sensors"), () -> {
                        List<ItemStack> inventory = CivicInventory.snapshot(p);
                        if (!ProfessionTransaction.take(p, inventory, Items.STRING, current.length())) return false;
                        WeaverSensorState.Line created = new WeaverSensorState.Line(UUID.randomUUID(), spider.getUUID(),
                                p.getUUID(), p.level().dimension().identifier().toString(), current.first(), current.second(),
                                current.length(), false);
                        if (!state.add(created)) return false; CivicInventory.restore(p, inventory); return true;
                    });
                    if (!ok) p.sendOverlayMessage(text("denied"));
                }));
        // Only lines owned by this player get a mode toggle and a recover action. The toggle
        // checks that the line id is still stored, then resets its timers and unpowers the hooks.
        for (WeaverSensorState.Line line : state.lines(spider.getUUID())) {
            if (!line.owner().equals(p.getUUID())) continue;
            actions.add(new ContextActionMenu.Action(Items.REDSTONE, text(line.decorative() ? "decorative" : "sensor"),
                    text("mode_help"), () -> { if (!owner(p, spider) || !state.lines.containsKey(line.id())) return;
                        state.replace(line.mode()); reset(p.level(), line); }));
            actions.add(new ContextActionMenu.Action(Items.SHEARS, text("recover"), text("recover_count", line.strings()),
                    () -> recover(p, spider, line)));
        }
        // Also offers recovery of this player's lines bound to other spiders in the same
        // dimension, topping the menu up to 8 entries. For example, one create action plus two own
        // lines (four actions) leaves room for three.
        for (WeaverSensorState.Line line : state.lines.values().stream()
                .filter(known -> known.owner().equals(p.getUUID()) && !known.spider().equals(spider.getUUID())
                        && known.dimension().equals(p.level().dimension().identifier().toString()))
                .limit(Math.max(0, 8 - actions.size())).toList())
            actions.add(new ContextActionMenu.Action(Items.SHEARS, text("recover_orphan", line.first().toShortString()),
                    text("recover_count", line.strings()), () -> recover(p, spider, line)));
        // An empty list means there was no usable hook pair and no line to manage.
        if (actions.isEmpty()) { p.sendOverlayMessage(text("hooks_needed")); return; }
        ContextActionMenu.open(p, text("title"), actions, () -> owner(p, spider));
    }

    /**
     * Recovery proceeds only while the stored entry still equals the menu's copy by record value,
     * so a line toggled or replaced since the menu opened is refused.
     */
    private static void recover(ServerPlayer p, ForestCreature spider, WeaverSensorState.Line expected) {
        WeaverSensorState state = WeaverSensorState.get(p.level().getServer());
        if (!owner(p, spider) || !expected.owner().equals(p.getUUID()) || !expected.equals(state.lines.get(expected.id()))
                || !expected.dimension().equals(p.level().dimension().identifier().toString()) || !p.level().hasChunkAt(expected.first())
                || !p.level().hasChunkAt(expected.second()) || !LivingTools.access(p, expected.first(), true)
                || !LivingTools.access(p, expected.second(), true)) return;
        boolean accepted = EconomyJournal.runAttached(List.of(p), "weaver_recover", Set.of("weaver_sensors"), () -> {
            // inserted yields null when the string does not fit. The line is checked again inside
            // the journal run before being removed and the inventory written back.
            List<ItemStack> inventory = CivicInventory.inserted(p, new ItemStack(Items.STRING, expected.strings()));
            if (inventory == null || !expected.equals(state.lines.get(expected.id()))) return false;
            state.remove(expected.id()); CivicInventory.restore(p, inventory); return true;
        });
        // Timers and hook power are cleared only after the removal was accepted.
        if (accepted) reset(p.level(), expected);
    }

    /**
     * A line is intact while both hooks are loaded and unattached, face each other, and sit
     * exactly strings + 1 blocks apart. POWERED is not checked here because power sets it.
     */
    private static boolean intact(ServerLevel level, WeaverSensorState.Line line) {
        if (!level.hasChunkAt(line.first()) || !level.hasChunkAt(line.second())) return false;
        BlockState a = level.getBlockState(line.first()), b = level.getBlockState(line.second());
        if (!(a.getBlock() instanceof TripWireHookBlock) || !(b.getBlock() instanceof TripWireHookBlock)
                || a.getValue(TripWireHookBlock.ATTACHED) || b.getValue(TripWireHookBlock.ATTACHED)) return false;
        Direction dir = a.getValue(TripWireHookBlock.FACING);
        return b.getValue(TripWireHookBlock.FACING) == dir.getOpposite()
                && line.first().relative(dir, line.strings() + 1).equals(line.second());
    }

    /**
     * Writes only hooks whose POWERED value differs, using UPDATE_ALL so neighbours update and clients
     * are told. Turning a hook on also schedules a block tick 10 ticks later.
     */
    private static void power(ServerLevel level, WeaverSensorState.Line line, boolean on) {
        if (!intact(level, line)) return;
        for (BlockPos p : List.of(line.first(), line.second())) {
            BlockState state = level.getBlockState(p);
            if (state.getValue(TripWireHookBlock.POWERED) == on) continue;
            level.setBlock(p, state.setValue(TripWireHookBlock.POWERED, on), Block.UPDATE_ALL);
            if (on) level.scheduleTick(p, state.getBlock(), 10);
        }
    }

    private static void reset(ServerLevel level, WeaverSensorState.Line line) {
        POWER.remove(line.id()); NEXT.remove(line.id()); power(level, line, false);
    }

    /**
     * Runs every 10 ticks of a weaver and is skipped while the journal is not ready. A line resets
     * if it is in another dimension, broken, more than 10 blocks from the spider (100 squared), or
     * no longer allowed for its owner.
     */
    public static void tick(ForestCreature spider, ServerLevel level) {
        if (spider.kind != CreatureKind.WEAVER || spider.tickCount % 10 != 0 || !EconomyJournal.ready()) return;
        long now = level.getGameTime();
        for (WeaverSensorState.Line line : WeaverSensorState.get(level.getServer()).lines(spider.getUUID())) {
            if (!line.dimension().equals(level.dimension().identifier().toString()) || !intact(level, line)
                    || spider.distanceToSqr(Vec3.atCenterOf(line.first())) > 100
                    || !CreatureAccess.allows(level, line.first(), line.owner())
                    || !CreatureAccess.allows(level, line.second(), line.owner())) { reset(level, line); continue; }
            // Both ends are lowered by 0.15 to string height. With s strings, 2s particles fall at
            // fractions n/(2s+1), leaving out the hooks; 4 strings give 8 points from 1/9 to 8/9.
            Vec3 from = Vec3.atCenterOf(line.first()).add(0, -.15, 0), to = Vec3.atCenterOf(line.second()).add(0, -.15, 0);
            // Draw the string with particles, decorative lines included.
            for (int n = 1; n <= line.strings() * 2; n++) {
                Vec3 point = from.lerp(to, n / (line.strings() * 2.0 + 1));
                level.sendParticles(ParticleTypes.WHITE_ASH, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            }
            // Decorative lines are shown but never power the hooks.
            if (line.decorative()) { reset(level, line); continue; }
            Direction forward = level.getBlockState(line.first()).getValue(TripWireHookBlock.FACING);
            boolean permitted = true;
            // Colony permission is required for every block from the first hook through the
            // second, n running from 0 to strings + 1.
            for (int n = 0; n <= line.strings() + 1; n++) permitted &= ColonyRuntime.actorPermission(level,
                    line.first().relative(forward, n), line.owner(), true);
            if (!permitted) { reset(level, line); continue; }
            // A line counts as powered while POWER is ahead of now. A new detection runs only when
            // it is unpowered and NEXT has passed.
            boolean powered = POWER.getOrDefault(line.id(), 0L) > now;
            if (!powered && NEXT.getOrDefault(line.id(), 0L) <= now) {
                // Matches living, visible enemies or unfed non-neutral forest creatures, but never
                // tamed animals or the spider itself. An entity's slightly inflated box must
                // intersect the string segment, and at most 4 are taken.
                List<LivingEntity> crossing = level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(.2),
                        e -> e.isAlive() && e != spider && (e instanceof Enemy || (e instanceof ForestCreature f
                                && !f.kind.neutral && f.feeder == null))
                        && !(e instanceof TamableAnimal pet && pet.isTame())
                        && spider.hasLineOfSight(e) && e.getBoundingBox().inflate(.1).clip(from, to).isPresent())
                        .stream().limit(4).toList();
                if (!crossing.isEmpty()) {
                    // A crossing powers the line for 10 ticks and blocks a new trigger for 40, so
                    // at game time 100 the pulse ends at 110 and the next detection can occur at
                    // 140.
                    powered = true; POWER.put(line.id(), now + 10); NEXT.put(line.id(), now + 40);
                    spider.pose((byte) 5);
                    for (LivingEntity target : crossing) if (target instanceof ForestCreature goblin && goblin.kind == CreatureKind.GOBLIN
                            && AdventureFields.control(goblin, now, 20, spider) && !goblin.cargo.isEmpty()) {
                        // One item is split off a controlled goblin's first cargo stack. It is put
                        // back if emit fails, and an emptied stack is dropped from the cargo.
                        ItemStack held = goblin.cargo.getFirst(); ItemStack real = held.split(1);
                        if (!CreatureProduction.emit(goblin, level, real)) held.grow(1);
                        if (held.isEmpty()) goblin.cargo.removeFirst();
                    }
                }
            }
            // Applied on every check, so the hooks go unpowered once POWER has expired.
            power(level, line, powered);
        }
    }

    // Only the transient power timers are cleared; saved lines stay.
    public static void clear(MinecraftServer server) {
        // Removes timers only for lines present in the saved state.
        for (WeaverSensorState.Line line : WeaverSensorState.get(server).lines.values()) {
            POWER.remove(line.id()); NEXT.remove(line.id());
        }
    }

    /**
     * Resets every line bound to this spider, clearing its timers and unpowering its hooks.
     */
    public static void stop(ForestCreature spider, ServerLevel level) {
        for (WeaverSensorState.Line line : WeaverSensorState.get(level.getServer()).lines(spider.getUUID())) reset(level, line);
    }
}
