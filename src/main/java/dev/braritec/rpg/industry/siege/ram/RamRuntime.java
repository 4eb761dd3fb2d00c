/*
 * Runs electric siege rams that two operators push against an arcane gate in front of them,
 * building pressure stroke by stroke until the gate opens and is held open. push registers a
 * player on one side of a ram and creates its per-server Work record. globalTick then validates,
 * charges a head-wearing stroke and waits for a scheduled data save before finishStroke applies
 * it. A lease in RamPressureState marks a gate as held. gateTick, driven by scheduled block ticks,
 * closes members once the lease is no longer active. All runtime maps are keyed by server so they
 * are dropped in clear.
 */
package dev.braritec.rpg.industry.siege.ram;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationStructure;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RamRuntime {
    public static final String KIND = "siege_ram";
    public static final String ID = "braritec_rpg:electric_siege_ram";
    private static final Logger LOG = LoggerFactory.getLogger("ForestSiege");

    /**
     * One operator on one side: the health recorded at push time lets valid detect any damage
     * since, and until is the heartbeat tick after which the entry no longer counts.
     */
    private static final class Participant {
        final ServerPlayer player;
        final float health;
        long until;
        Participant(ServerPlayer p, long until) { player = p; health = p.getHealth(); this.until = until; }
    }
    /**
     * Runtime record for one ram. While save is non-null a paid stroke waits for its data save,
     * and fault is set once that save has failed more than three times.
     */
    private static final class Work {
        final ElectricBlockEntity block;
        final Participant[] people = new Participant[2];
        Villager helper;
        FortificationStructure gate;
        CompletableFuture<?> save;
        /**
         * paidUntil is the end of the last paid stroke, while which a missing head is tolerated
         * and supply is refused; nextStroke is the earliest tick for the next charge, with zero
         * meaning not yet scheduled.
         */
        long nextStroke, paidUntil;
        int retries;
        boolean fault;
        Work(ElectricBlockEntity block) { this.block = block; }
    }
    /**
     * Insertion-ordered per server and keyed by electric id; the weak keys let a stopped server's
     * data be collected.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Work>> WORK = new WeakHashMap<>();
    /**
     * An empty Optional records that loading the pressure state failed, which pauses every ram
     * entry point instead of retrying each tick.
     */
    private static final Map<MinecraftServer, Optional<RamPressureState>> STATES = new WeakHashMap<>();
    /**
     * Player id mapped to the game tick before which push answers "interrupted".
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> INTERRUPTED = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, Notice>> NOTICES = new WeakHashMap<>();
    private record Notice(String state, long tick) {}

    private static LinkedHashMap<UUID, Work> work(MinecraftServer s) { return WORK.computeIfAbsent(s, k -> new LinkedHashMap<>()); }
    /**
     * The result is cached by computeIfAbsent, so a load failure is logged once and stays in
     * effect until clear drops the entry.
     */
    private static Optional<RamPressureState> state(MinecraftServer s) { return STATES.computeIfAbsent(s, k -> {
        try { return Optional.of(RamPressureState.get(s)); }
        catch (Exception invalid) { LOG.error("Rams paused; original gate state retained ({})", invalid.getClass().getSimpleName()); return Optional.empty(); }
    }); }
    public static MutableComponent text(String key, Object... args) { return Component.translatable("ram.braritec_rpg." + key, args); }

    public static RamConfig config(MinecraftServer s) { return RamConfig.get(s).filter(RamConfig::enabled).orElse(null); }

    /**
     * Returns null when the block entity is removed, not on a server level or its chunk is
     * unloaded, so callers can treat the ram as gone.
     */
    private static ElectricNode node(Work w) {
        ElectricBlockEntity be = w.block;
        return be.isRemoved() || !(be.getLevel() instanceof ServerLevel l) || !l.hasChunkAt(be.getBlockPos()) ? null : be.node();
    }
    /**
     * True only while a stroke's save is pending at this position.
     */
    public static boolean blocks(ServerLevel l, BlockPos pos) {
        return work(l.getServer()).values().stream().anyMatch(w -> w.block.getLevel() == l && w.block.getBlockPos().equals(pos) && w.save != null);
    }
    public static boolean using(ElectricBlockEntity be) {
        Work w = be.getLevel() instanceof ServerLevel l ? work(l.getServer()).get(be.electricId()) : null;
        return w != null && (w.save != null || hasPerson(w, (ServerLevel) be.getLevel()));
    }
    /**
     * Because && binds tighter than ||, a ram with no Work may always be supplied; otherwise there
     * must be no pending save, an empty head slot, zero pressure and an expired paid window.
     */
    public static boolean safeToSupply(ElectricBlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel l) || be.transferring()) return false;
        Work w = work(l.getServer()).get(be.electricId());
        return w == null || w.save == null && be.getItem(0).isEmpty() && be.node().number("ram_pressure") == 0
                && l.getGameTime() >= w.paidUntil;
    }
    public static boolean requestsHelp(ElectricBlockEntity be) {
        Work w = be.getLevel() instanceof ServerLevel l ? work(l.getServer()).get(be.electricId()) : null;
        return w != null && hasPerson(w, (ServerLevel) be.getLevel());
    }
    /**
     * A participant counts only before its heartbeat expires, while unhurt, in the same level, in
     * operator position and on the given side index. Any damage since push also blocks that player
     * from pushing again for 40 ticks.
     */
    private static boolean valid(Participant part, Work w, ServerLevel l, int side) {
        if (part == null || part.until < l.getGameTime()) return false;
        ServerPlayer p = part.player;
        if (p.hurtTime > 0 || p.getHealth() < part.health) {
            INTERRUPTED.computeIfAbsent(l.getServer(), k -> new HashMap<>()).put(p.getUUID(), l.getGameTime() + 40L);
            return false;
        }
        return p.level() == l && RamAuthority.operator(p, w.block) && RamAuthority.side(p, w.block) == side;
    }
    private static boolean hasPerson(Work w, ServerLevel l) { return valid(w.people[0], w, l, 0) || valid(w.people[1], w, l, 1); }
    /**
     * Clears invalid slots and remembers the last one freed. With exactly one player, a helper
     * villager may be requested (when seek is true) and counts as the second operator if ready on
     * the free side. With zero or two players the helper is dropped, so only two present operators
     * return true.
     */
    private static boolean operators(Work w, ServerLevel l, RamConfig cfg, boolean seek) {
        int count = 0, free = -1;
        for (int side = 0; side < 2; side++) if (valid(w.people[side], w, l, side)) count++; else { w.people[side] = null; free = side; }
        if (count == 1) { if (seek) w.helper = RamHelpers.request(l, w.block, free, cfg); if (RamHelpers.ready(w.helper, w.block, free)) count++; }
        else w.helper = null;
        return count == 2;
    }
    /**
     * Side 0 is preferred, so the acting player for authority checks is deterministic.
     */
    private static ServerPlayer actor(Work w, ServerLevel l) {
        for (int side = 0; side < 2; side++) if (valid(w.people[side], w, l, side)) return w.people[side].player;
        return null;
    }
    /**
     * Vacuously true when nobody is valid; callers check for an actor separately.
     */
    private static boolean allAuthorized(Work w, ServerLevel l, FortificationStructure gate) {
        for (int side = 0; side < 2; side++) if (valid(w.people[side], w, l, side) && !RamAuthority.gate(w.people[side].player, gate)) return false;
        return true;
    }
    /**
     * Returns a translation key suffix. Checks run in a fixed order, so the first failing rule is
     * the one reported.
     */
    public static String push(ServerPlayer p, ElectricBlockEntity be, boolean fromForm) {
        RamConfig cfg = config(p.level().getServer()); if (cfg == null || state(p.level().getServer()).isEmpty()) return "settings_paused";
        if (!RamAuthority.mayOperate(p, be)) return "operator_only";
        if (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty()) return "empty_hands";
        if (!RamAuthority.operator(p, be)) return "position";
        long now = p.level().getGameTime();
        if (p.hurtTime > 0 || INTERRUPTED.computeIfAbsent(p.level().getServer(), k -> new HashMap<>()).getOrDefault(p.getUUID(), 0L) > now)
            return "interrupted";
        LinkedHashMap<UUID, Work> map = work(p.level().getServer()); Work w = map.get(be.electricId());
        // Caps are 128 rams per server and cfg.activePerWorld() per level. A new record starts
        // from zero pressure so a stale stored value cannot carry over.
        if (w == null) {
            if (map.size() >= 128 || map.values().stream().filter(v -> v.block.getLevel() == p.level()).count() >= cfg.activePerWorld())
                return "capacity";
            w = new Work(be); be.node().number("ram_pressure", 0); dirty(p.level()); map.put(be.electricId(), w);
        }
        if (w.fault) return "checkpoint_fault";
        // A player with a live heartbeat at another ram is refused here, so one person cannot hold
        // two stations.
        for (Work other : map.values()) if (other != w) for (Participant part : other.people) if (part != null && part.player == p && part.until >= now) return "other_station";
        int side = RamAuthority.side(p, be); Participant old = w.people[side];
        if (old != null && old.player != p && old.until >= now) return "occupied";
        // Re-pushing replaces the participant, refreshing both the heartbeat and the recorded
        // health; the form heartbeat can differ from the block one.
        Participant part = new Participant(p, now + (fromForm ? cfg.formHeartbeatTicks() : cfg.blockHeartbeatTicks())); w.people[side] = part;
        // Reports an ongoing state such as "holding" rather than overwriting it; an empty or idle
        // state reads as "pushing".
        String current = be.node().string("ram_state"); return !current.isEmpty() && !current.equals("idle") ? current : "pushing";
    }

    /**
     * The gate must be loaded directly ahead, with its root exactly on that block, lying on the
     * same axis as the ram's facing, and complete.
     */
    public static FortificationStructure target(ServerLevel l, ElectricBlockEntity be) {
        Direction facing = be.getBlockState().getValue(ElectricBlock.FACING); BlockPos at = be.getBlockPos().relative(facing);
        if (!l.hasChunkAt(at) || !(l.getBlockState(at).getBlock() instanceof ArcaneGateBlock)) return null;
        FortificationStructure gate = FortificationStructure.of(at, l.getBlockState(at));
        if (!gate.root().equals(at) || gate.state().getValue(ArcaneGateBlock.FACING).getAxis() != facing.getAxis()) return null;
        return gate.complete(l) ? gate : null;
    }
    /**
     * Needs the forward chunk loaded and a sturdy top face on the block under the ram.
     */
    private static boolean footprint(ServerLevel l, ElectricBlockEntity be) {
        BlockPos forward = be.getBlockPos().relative(be.getBlockState().getValue(ElectricBlock.FACING));
        return l.hasChunkAt(forward) && l.getBlockState(be.getBlockPos().below())
                .isFaceSturdy(l, be.getBlockPos().below(), Direction.UP);
    }
    /**
     * For example, base 100, a tier with doorTnt 2 and pressurePerDoorTnt 40 gives 100 + 2 * 40 =
     * 180.
     */
    public static int required(FortificationStructure gate, RamConfig cfg) {
        return cfg.basePressureTicks() + ((ArcaneGateBlock) gate.state().getBlock()).tier.doorTnt * cfg.pressurePerDoorTnt();
    }
    /**
     * Missing head is ignored while paidUntil is still ahead, so a stroke already charged can
     * finish after the head is spent.
     */
    private static String check(ServerPlayer p, ElectricBlockEntity be, FortificationStructure gate, RamConfig cfg, long paidUntil) {
        if (!footprint(p.level(), be)) return "obstructed"; if (gate == null) return "gate_missing";
        if (!RamAuthority.gate(p, gate)) return "gate_protected";
        RamHeads head = RamHeads.of(be.getItem(0)); if (head == null && p.level().getGameTime() >= paidUntil) return "head_missing";
        if (head != null && !head.accepts(((ArcaneGateBlock) gate.state().getBlock()).tier)) return "head_grade";
        RamPressureState saved = state(p.level().getServer()).orElseThrow(); RamPressureState.Lease lease = saved.at(p.level(), gate.root());
        // A lease whose device has no Work record while every gate member is closed is treated as
        // stale and removed before the busy and open checks.
        if (lease != null && !work(p.level().getServer()).containsKey(lease.device()) && gate.members().stream().allMatch(at ->
                !p.level().getBlockState(at).getValue(ArcaneGateBlock.OPEN))) { saved.removed(p.level(), gate.root()); lease = null; }
        if (lease != null && !lease.device().equals(be.electricId())) return "gate_busy";
        // An open gate with no lease was opened some other way, so the ram does not claim it.
        if (gate.state().getValue(ArcaneGateBlock.OPEN) && lease == null) return "already_open";
        return "pushing";
    }
    private static void dirty(ServerLevel l) { ElectricState.get(l.getServer()).setDirty(); }
    /**
     * Zeroes the node only if it is loaded, and releases the lease only when the gate is complete,
     * fully closed and leased to this device, so an open gate keeps its lease for gateTick to
     * close.
     */
    private static void reset(ServerLevel l, Work w) { ElectricNode n = node(w); if (n != null) { n.number("ram_pressure", 0); n.string("ram_state", "idle"); dirty(l); }
        if (w.gate != null && w.gate.complete(l) && w.gate.members().stream().noneMatch(at -> l.getBlockState(at).getValue(ArcaneGateBlock.OPEN)))
            state(l.getServer()).ifPresent(v -> { RamPressureState.Lease lease = v.at(l, w.gate.root()); if (lease != null && lease.device().equals(w.block.electricId())) v.removed(l, w.gate.root()); });
        RamHelpers.release(l.getServer(), w.block.electricId()); }
    /**
     * Charges one stroke. Pressure is capped at required; for example, strokeTicks 20, pressure
     * 160 and required 180 give next = 180, which first needs a lease. If acquire fails the state
     * becomes "capacity" and nothing is consumed.
     */
    private static void paidStroke(ServerLevel l, Work w, FortificationStructure gate, RamConfig cfg) {
        ElectricNode n = node(w); if (n == null || RamHeads.of(n.items.get(0)) == null) return;
        int next = (int) Math.min(required(gate, cfg), n.number("ram_pressure") + cfg.strokeTicks());
        if (next >= required(gate, cfg)) {
            RamPressureState.Lease lease = new RamPressureState.Lease(n.dimension, gate.root(),
                    BuiltInRegistries.BLOCK.getKey(gate.state().getBlock()).toString(),
                    gate.state().getValue(ArcaneGateBlock.FACING).get2DDataValue(), n.id, 0);
            if (!state(l.getServer()).orElseThrow().acquire(lease)) { n.string("ram_state", "capacity"); return; }
        }
        // The head is worn and pressure stored before the save is scheduled, so the charge is
        // persisted before finishStroke applies its effect.
        n.number("ram_preferred_head", RamHeads.of(n.items.get(0)).ordinal()); n.items.set(0, RamHeads.worn(n.items.get(0)));
        n.number("ram_pressure", next); n.string("ram_target", gate.root().asLong() + "/" + BuiltInRegistries.BLOCK.getKey(gate.state().getBlock()));
        w.gate = gate; w.paidUntil = l.getGameTime() + cfg.strokeTicks(); w.nextStroke = w.paidUntil; dirty(l);
        w.save = l.getServer().getDataStorage().scheduleSave();
    }
    /**
     * Runs after the save completes and re-checks operators, target identity and authority, since
     * any of them may have changed meanwhile; a mismatch resets the ram.
     */
    private static void finishStroke(ServerLevel l, Work w, RamConfig cfg) {
        ElectricNode n = node(w); if (n == null) return;
        ServerPlayer p = actor(w, l);
        FortificationStructure current = target(l, w.block);
        if (p == null || !operators(w, l, cfg, false) || current == null || w.gate == null || !current.root().equals(w.gate.root())
                || current.state().getBlock() != w.gate.state().getBlock() || !RamAuthority.gate(p, current) || !allAuthorized(w, l, current)) { reset(l, w); return; }
        for (Participant part : w.people) if (part != null) part.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        if (w.helper != null) w.helper.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
        l.playSound(null, n.pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.45F, 0.65F);
        if (n.number("ram_pressure") >= required(current, cfg)) {
            // Close ticks are scheduled on every member before opening, so gateTick later decides
            // whether to keep the gate open or close it.
            if (current.members().stream().anyMatch(at -> !l.getBlockState(at).getValue(ArcaneGateBlock.OPEN))) {
                for (BlockPos member : current.members()) l.scheduleTick(member, current.state().getBlock(), cfg.closeTicks());
                ((ArcaneGateBlock) current.state().getBlock()).setOpen(p, l, current.state(), current.root(), true);
            }
            n.string("ram_state", "holding");
        }
    }
    /**
     * Runs every fifth server tick. cfg may be null when rams are disabled; records are then reset
     * and removed, but pending saves are still drained first.
     */
    public static void globalTick(MinecraftServer s) {
        if (s.getTickCount() % 5 != 0) return; RamConfig cfg = config(s); if (state(s).isEmpty()) return;
        // Iterates a copy because entries are removed during the loop.
        for (Work w : List.copyOf(work(s).values())) {
            if (!(w.block.getLevel() instanceof ServerLevel l)) continue; ElectricNode n = node(w);
            if (w.save != null) { if (!w.save.isDone()) continue;
                // A failed save is rescheduled up to three times; the fourth failure sets fault,
                // which leaves the record in place and reports "checkpoint_fault".
                if (w.save.isCompletedExceptionally()) { if (++w.retries > 3) w.fault = true; else w.save = s.getDataStorage().scheduleSave(); continue; }
                w.save.join(); w.save = null; w.retries = 0; if (cfg != null) finishStroke(l, w, cfg); }
            if (w.fault) continue;
            // A disabled config, an unloaded node or the lack of any valid operator ends the
            // session and drops the record.
            if (cfg == null || n == null || !hasPerson(w, l)) { reset(l, w); work(s).remove(w.block.electricId()); continue; }
            ServerPlayer p = actor(w, l); FortificationStructure gate = target(l, w.block);
            String status = check(p, w.block, gate, cfg, w.paidUntil);
            if (status.equals("pushing") && !allAuthorized(w, l, gate)) status = "gate_protected";
            // Any blocking status zeroes pressure and pushes nextStroke a full stroke ahead, so
            // pushing must restart from nothing.
            if (!status.equals("pushing")) { n.string("ram_state", status); n.number("ram_pressure", 0); w.nextStroke = l.getGameTime() + cfg.strokeTicks(); dirty(l); continue; }
            if (!operators(w, l, cfg, true)) { n.string("ram_state", RamHelpers.reason(w.block)); n.number("ram_pressure", 0); w.nextStroke = l.getGameTime() + cfg.strokeTicks(); dirty(l); continue; }
            n.string("ram_state", n.number("ram_pressure") >= required(gate, cfg) ? "holding" : "pushing");
            if (w.nextStroke == 0) w.nextStroke = l.getGameTime() + cfg.strokeTicks();
            // A stroke is charged only when due and when the economy journal, its checkpoint and
            // colony commits are all clear.
            if (l.getGameTime() >= w.nextStroke && !EconomyJournal.locked(p) && EconomyJournal.checkpoint(s.getDataStorage()) == null
                    && !ColonyCommit.blocks(l, n.pos)) paidStroke(l, w, gate, cfg);
            updateVisual(l, w.block); dirty(l);
        }
        // Expiry entries are purged using overworld time.
        INTERRUPTED.computeIfAbsent(s, k -> new HashMap<>()).entrySet().removeIf(e -> e.getValue() < s.overworld().getGameTime());
    }
    /**
     * LEVEL is 0 without a head, else head ordinal + 1. PHASE is 3 while holding. While pushing it
     * is 1 when more than half the stroke remains, else 2; for example, with strokeTicks 20, 15
     * ticks left gives 1 and 8 gives 2. Otherwise PHASE is 0. The block is written only on change.
     */
    private static void updateVisual(ServerLevel l, ElectricBlockEntity be) {
        BlockState state = be.getBlockState(); ElectricNode n = be.node(); RamHeads head = RamHeads.of(be.getItem(0));
        int grade = head == null ? 0 : head.ordinal() + 1; Work active = work(l.getServer()).get(be.electricId()); RamConfig cfg = config(l.getServer());
        int phase = active == null || !hasPerson(active, l) ? 0 : n.string("ram_state").equals("holding") ? 3
                : n.string("ram_state").equals("pushing") ? active.nextStroke - l.getGameTime() > (cfg == null ? 20 : cfg.strokeTicks()) / 2 ? 1 : 2 : 0;
        if (state.getValue(ElectricBlock.LEVEL) != grade || state.getValue(ElectricBlock.PHASE) != phase)
            l.setBlock(be.getBlockPos(), state.setValue(ElectricBlock.LEVEL, grade).setValue(ElectricBlock.PHASE, phase), Block.UPDATE_CLIENTS);
    }
    /**
     * A lease stays active while its ram is loaded, fault-free, aimed at the same root, manned by
     * two authorized operators, and within closeTicks after the last paid stroke.
     */
    private static boolean leaseActive(ServerLevel l, RamPressureState.Lease lease) {
        Work w = work(l.getServer()).get(lease.device()); RamConfig cfg = config(l.getServer());
        if (w == null || cfg == null || node(w) == null || w.block.getLevel() != l || w.gate == null || !w.gate.root().equals(lease.root()) || w.fault) return false;
        ServerPlayer p = actor(w, l);
        return p != null && operators(w, l, cfg, false) && RamAuthority.gate(p, w.gate) && allAuthorized(w, l, w.gate)
                && l.getGameTime() < w.paidUntil + cfg.closeTicks();
    }
    /**
     * Runs from a scheduled tick on one gate member. An active lease just reschedules; otherwise
     * this member is closed and acknowledged.
     */
    public static void gateTick(ServerLevel l, BlockPos pos, BlockState block) {
        RamPressureState saved = state(l.getServer()).orElse(null); if (saved == null || !(block.getBlock() instanceof ArcaneGateBlock)) return;
        BlockPos root = ArcaneGateBlock.root(pos, block); RamPressureState.Lease lease = saved.at(l, root); if (lease == null) return;
        int close = config(l.getServer()) == null ? RamConfig.DEFAULT.closeTicks() : config(l.getServer()).closeTicks();
        if (leaseActive(l, lease)) { l.scheduleTick(pos, block.getBlock(), close); return; }
        List<BlockPos> members = ArcaneGateBlock.members(root, block); int index = members.indexOf(pos); if (index < 0) return;
        // If the block type or facing no longer match the lease, the member is acknowledged
        // without being changed.
        if (!BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString().equals(lease.block())
                || block.getValue(ArcaneGateBlock.FACING).get2DDataValue() != lease.facing()) { saved.acknowledge(lease, index); return; }
        BlockState closed = block.setValue(ArcaneGateBlock.OPEN, false);
        // Tests the closed collision shape against living, non-spectator entities so that closing
        // never traps anyone; occupied members retry after closeTicks.
        boolean occupied = closed.getCollisionShape(l, pos).toAabbs().stream().anyMatch(box -> !l.getEntitiesOfClass(LivingEntity.class,
                box.move(pos), e -> e.isAlive() && !e.isSpectator()).isEmpty());
        if (occupied) { l.scheduleTick(pos, block.getBlock(), close); return; }
        if (block.getValue(ArcaneGateBlock.OPEN)) {
            // The closing sound plays only while the lease's acknowledged value is still zero.
            l.setBlock(pos, closed, Block.UPDATE_CLIENTS); if (lease.acknowledged() == 0) l.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.75F);
        }
        saved.acknowledge(lease, index);
    }
    /**
     * Drops the lease and resets every ram aimed at that root; clearing w.gate keeps reset and
     * finishStroke from reusing the removed structure.
     */
    public static void gateRemoved(ServerLevel l, BlockPos root) {
        state(l.getServer()).ifPresent(v -> v.removed(l, root));
        for (Work w : work(l.getServer()).values()) if (w.block.getLevel() == l && w.gate != null && w.gate.root().equals(root)) { reset(l, w); w.gate = null; }
    }
    /**
     * On startup, leftover pressure on ram nodes is cleared, since no Work survives a restart.
     * Close ticks are scheduled on loaded members of every saved lease, so gates held open before
     * shutdown get closed by gateTick.
     */
    public static void start(MinecraftServer s) {
        work(s); ElectricState ledger = ElectricService.ledger(); if (ledger != null)
            for (ElectricNode n : ledger.nodes()) if (n.kind.equals(ID) && n.number("ram_pressure") != 0) { n.number("ram_pressure", 0); n.string("ram_state", "idle"); ledger.setDirty(); }
        state(s).ifPresent(saved -> { for (RamPressureState.Lease lease : saved.leases()) {
            ServerLevel l = s.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(lease.dimension()))); if (l == null) continue;
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(lease.block())); if (!(block instanceof ArcaneGateBlock gate)) continue;
            BlockState sample = gate.defaultBlockState().setValue(ArcaneGateBlock.FACING, Direction.from2DDataValue(lease.facing()));
            for (BlockPos member : ArcaneGateBlock.members(lease.root(), sample)) if (l.hasChunkAt(member) && l.getBlockState(member).getBlock() == gate)
                l.scheduleTick(member, gate, config(s) == null ? RamConfig.DEFAULT.closeTicks() : config(s).closeTicks());
        } });
    }
    /**
     * Read-only status: a fault, then a pending save, then the live node state take precedence
     * over a fresh check. A passing check reads as "idle" since nobody is pushing.
     */
    public static String status(ServerPlayer p, ElectricBlockEntity be) { RamConfig cfg = config(p.level().getServer());
        if (cfg == null || state(p.level().getServer()).isEmpty()) return "settings_paused";
        Work w = work(p.level().getServer()).get(be.electricId()); if (w != null && w.fault) return "checkpoint_fault";
        if (blocks(p.level(), be.getBlockPos())) return "checkpoint"; if (w != null) return be.node().string("ram_state");
        String result = check(p, be, target(p.level(), be), cfg, 0);
        return result.equals("pushing") ? "idle" : result; }
    public static void clear(MinecraftServer s) { WORK.remove(s); STATES.remove(s); INTERRUPTED.remove(s); NOTICES.remove(s); RamHelpers.clear(s); RamConfig.clear(s); }
    /**
     * Suppresses the same message to one player within 20 ticks. Above 128 entries the oldest
     * inserted player is evicted first.
     */
    public static void notice(ServerPlayer p, String reason) { Map<UUID, Notice> map = NOTICES.computeIfAbsent(p.level().getServer(), k -> new LinkedHashMap<>());
        long now = p.level().getServer().getTickCount(); Notice old = map.get(p.getUUID());
        if (old != null && old.state().equals(reason) && now - old.tick() < 20) return;
        if (map.size() >= 128 && !map.containsKey(p.getUUID())) map.remove(map.keySet().iterator().next());
        map.put(p.getUUID(), new Notice(reason, now)); p.sendOverlayMessage(text(reason)); }
    public static String placement(ServerPlayer p, BlockPos pos, Direction facing) {
        if (!p.level().hasChunkAt(pos.relative(facing))) return "obstructed";
        return FortificationHooks.get().build(p, pos) ? "ready" : "operator_only"; }
    /**
     * One cached shape per 2D facing index, shared across servers since it depends only on the
     * block state.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[4];
    /**
     * The base box is defined for turns 0 (north and other directions) and rotated a quarter turn
     * per step by mapping (x, z) to (1 - z, x). For example, one turn maps x 2..14 and z 1..15 (in
     * sixteenths) to x 1..15 and z 2..14.
     */
    public static VoxelShape shape(BlockState state) { Direction facing = state.getValue(ElectricBlock.FACING); int index = facing.get2DDataValue(); if (SHAPES[index] != null) return SHAPES[index];
        VoxelShape shape = Block.box(2, 0, 1, 14, 14, 15), result = Shapes.empty(); int turns = switch (facing) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; };
        for (AABB box : shape.toAabbs()) { for (int i = 0; i < turns; i++) box = new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX); result = Shapes.or(result, Shapes.create(box)); }
        SHAPES[index] = result; return result; }
    public static void visual(ServerLevel l, BlockPos pos) { if (!(l.getBlockEntity(pos) instanceof ElectricBlockEntity be) || be.node() == null || be.transferring()) return; updateVisual(l, be); }
    /**
     * revision is an optimistic check against the node's ram_revision, so a form built from stale
     * data returns "changed". Busy rams are refused, and every successful change bumps the
     * revision and zeroes pressure.
     */
    public static String configure(ServerPlayer p, ElectricBlockEntity be, String action, long revision) {
        if (!RamAuthority.manage(p, be)) return "operator_only"; if (be.transferring() || using(be)) return "release_first";
        ElectricNode n = be.node(); if (n.number("ram_revision") != revision) return "changed";
        if (action.equals("helper")) n.number("ram_helper_off", n.number("ram_helper_off") == 0 ? 1 : 0);
        else if (action.equals("rotate")) {
            Direction direction = be.getBlockState().getValue(ElectricBlock.FACING).getClockWise(); BlockPos front = be.getBlockPos().relative(direction);
            // Rotation needs the new front block loaded, empty and accessible to the player.
            if (!p.level().hasChunkAt(front) || !p.level().getBlockState(front).isAir() || !ElectricService.access(p.level(), front, p.getUUID())) return "obstructed";
            p.level().setBlock(be.getBlockPos(), be.getBlockState().setValue(ElectricBlock.FACING, direction), Block.UPDATE_CLIENTS);
        } else return "unchanged"; n.number("ram_revision", revision + 1); n.number("ram_pressure", 0); dirty(p.level()); return "updated"; }
    /**
     * Builds the form payload. With no node only "authority" is sent; pressure is reported only
     * while a Work record exists.
     */
    public static CompoundTag snapshot(ServerPlayer p, ElectricBlockEntity be) { CompoundTag data = new CompoundTag(); ElectricNode n = be.node();
        if (n == null) { data.putString("state", "authority"); return data; } RamConfig cfg = config(p.level().getServer());
        FortificationStructure gate = target(p.level(), be); RamHeads head = RamHeads.of(be.getItem(0)); Work w = work(p.level().getServer()).get(be.electricId());
        String status = status(p, be); data.putString("state", status.isEmpty() ? "pushing" : status);
        data.putLong("revision", n.number("ram_revision")); data.putInt("pressure", w == null ? 0 : (int) n.number("ram_pressure"));
        data.putInt("required", cfg == null || gate == null ? 0 : required(gate, cfg)); data.putBoolean("manage", RamAuthority.manage(p, be));
        data.putBoolean("may_operate", RamAuthority.mayOperate(p, be)); data.putBoolean("helper", n.number("ram_helper_off") == 0);
        data.putString("head", head == null ? "none" : head.name().toLowerCase(Locale.ROOT));
        // Remaining uses is 96 minus the head's damage value.
        data.putInt("remaining", head == null ? 0 : 96 - be.getItem(0).getDamageValue());
        data.putString("facing", be.getBlockState().getValue(ElectricBlock.FACING).getSerializedName());
        data.putInt("stroke_ticks", cfg == null ? RamConfig.DEFAULT.strokeTicks() : cfg.strokeTicks());
        for (int side = 0; side < 2; side++) data.putString("operator_" + side, w != null && valid(w.people[side], w, p.level(), side)
                ? w.people[side].player.getDisplayName().getString() : "—");
        data.putString("assistant", w != null && w.helper != null ? w.helper.getDisplayName().getString() : RamHelpers.name(be));
        if (gate != null) { data.putString("gate", ((ArcaneGateBlock) gate.state().getBlock()).tier.id);
            data.putString("gate_name", LibraryDocuments.plain(p, gate.state().getBlock().getName())); }
        return data; }
    private RamRuntime() {}
}
