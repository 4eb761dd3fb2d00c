/*
 * Tracks server-side barrels that hold stacks Freshness marks and periodically applies cooled or
 * ordinary treatment to those stacks. Barrels come in through loaded, which only queues positions,
 * and through changed, which creates the tracked entry. tick drains the pending positions into
 * changed and then walks each level's tracked barrels round-robin, at most barrelsPerStep per
 * level. Per slot, a Watch remembers which stack was seen and since when, so cooled time is
 * credited only to the same unchanged stack in a barrel that stayed cold. All state lives in
 * static weak maps keyed by level or player, and clear drops one server's share.
 */
package dev.braritec.rpg.nutrition;

import dev.braritec.rpg.industry.living.LivingTools;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class FreshnessRuntime {
    /**
     * Holds the observed stack weakly, together with a copy of its contents, so identity and
     * content can be checked separately later.
     */
    private static final class Watch {
        final WeakReference<ItemStack> identity;
        final ItemStack snapshot;
        long since;

        Watch(ItemStack stack, long now) {
            identity = new WeakReference<>(stack);
            snapshot = stack.copy();
            since = now;
        }

        /**
         * True only if the very same object is still in the slot and its contents equal the copy.
         * An equal stack put back in, or the same object altered in place, fails and gets a fresh
         * timer.
         */
        boolean same(ItemStack stack) {
            return identity.get() == stack && ItemStack.matches(snapshot, stack);
        }
    }

    /**
     * observed is when tick last processed the barrel, cold is the ice state seen then, and slots
     * maps slot index to its watch.
     */
    private static final class Entry {
        long observed;
        boolean cold;

        final Map<Integer, Watch> slots = new HashMap<>();

        Entry(long now, boolean ice) {
            observed = now;
            cold = ice;
        }
    }

    /**
     * entries holds the tracked barrels and order is their round-robin sequence; tick skips any
     * position in order whose entry is gone.
     */
    private static final class Queue {
        final Map<BlockPos, Entry> entries = new HashMap<>();
        final Deque<BlockPos> order = new ArrayDeque<>();
    }

    private static final Map<ServerLevel, Queue> QUEUES = new WeakHashMap<>();
    private static final Map<ServerLevel, LinkedHashSet<BlockPos>> LOADED = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> NOTICES = new WeakHashMap<>();

    /**
     * Only chunks already loaded are read through getChunkNow, so a neighbour in an unloaded chunk
     * counts as not ice and no chunk is ever loaded. The shift by 4 turns a block coordinate into
     * a chunk coordinate: 17 gives 1, and -1 gives -1 because the shift rounds down.
     */
    private static boolean ice(ServerLevel level, BlockPos barrel) {
        for (Direction side : Direction.values()) {
            BlockPos pos = barrel.relative(side);
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) continue;
            BlockState block = chunk.getBlockState(pos);
            if (block.is(Blocks.ICE) || block.is(Blocks.PACKED_ICE) || block.is(Blocks.BLUE_ICE)) return true;
        }
        return false;
    }

    /**
     * Barrels that still have a loot table are skipped. Positions are only queued, and once a
     * level has 512 pending positions further ones are dropped, not deferred.
     */
    public static void loaded(BarrelBlockEntity barrel) {
        if (!(barrel.getLevel() instanceof ServerLevel level) || barrel.getLootTable() != null) return;
        boolean marked = false;
        for (int i = 0; i < barrel.getContainerSize(); i++) if (Freshness.marked(barrel.getItem(i))) {
            marked = true;
            break;
        }
        if (marked) {
            LinkedHashSet<BlockPos> pending = LOADED.computeIfAbsent(level, l -> new LinkedHashSet<>());
            if (pending.size() < 512) pending.add(barrel.getBlockPos().immutable());
        }
    }

    /**
     * Needs an enabled config, a clock and a loaded chunk. A barrel that is already tracked only
     * has its slots reconciled, while a new one is added only if it holds at least one marked
     * stack.
     */
    public static void changed(BarrelBlockEntity barrel) {
        if (!(barrel.getLevel() instanceof ServerLevel level) || level.getServer().overworld() == null
                || !level.hasChunkAt(barrel.getBlockPos())) return;
        FreshnessConfig cfg = FreshnessConfig.get(level.getServer()).filter(FreshnessConfig::enabled).orElse(null);
        if (cfg == null) return;
        Queue queue = QUEUES.computeIfAbsent(level, l -> new Queue());
        BlockPos pos = barrel.getBlockPos();
        FreshnessClock clock = FreshnessClock.get(level.getServer()).orElse(null);
        if (clock == null) return;
        long now = clock.now(level.getServer());
        Entry old = queue.entries.get(pos);
        if (old != null) {
            boolean cold = ice(level, pos);
            // When the cold state flips, every watch restarts, so time spent under the old state
            // is never credited under the new one.
            if (cold != old.cold) for (Watch watch : old.slots.values()) watch.since = now;
            old.cold = cold;
            observe(barrel, old, now);
            return;
        }
        boolean marked = false;
        for (int i = 0; i < barrel.getContainerSize(); i++) if (Freshness.marked(barrel.getItem(i))) {
            marked = true;
            break;
        }
        if (!marked) return;
        if (queue.entries.size() >= cfg.maximumBarrels()) {
            // At capacity only a cooled barrel may displace one that is not cooled
            if (!ice(level, pos)) return;
            // The barrel displaced is the first warm one in hash-map iteration order, not the
            // oldest.
            BlockPos warm = queue.entries.entrySet().stream()
                    .filter(e -> !e.getValue().cold).map(Map.Entry::getKey).findFirst().orElse(null);
            if (warm == null) return;
            queue.entries.remove(warm);
            queue.order.remove(warm);
        }
        // The position becomes a map key and deque element, so it must be immutable.
        pos = pos.immutable();
        Entry added = new Entry(now, ice(level, pos));
        observe(barrel, added, now);
        queue.entries.put(pos, added);
        queue.order.addLast(pos);
    }

    /**
     * Drops watches for slots with no marked stack and starts a new watch where the stack differs
     * or has changed. A still-matching watch is kept, so its since time survives.
     */
    private static void observe(BarrelBlockEntity barrel, Entry entry, long now) {
        for (int slot = 0; slot < barrel.getContainerSize(); slot++) {
            ItemStack stack = barrel.getItem(slot);
            Watch watch = entry.slots.get(slot);
            if (!Freshness.marked(stack)) entry.slots.remove(slot);
            else if (watch == null || !watch.same(stack)) entry.slots.put(slot, new Watch(stack, now));
        }
    }

    /**
     * Forgets every pending and tracked position inside the chunk. A barrel that loads again
     * re-enters through loaded.
     */
    public static void unloaded(ServerLevel level, ChunkPos chunk) {
        LinkedHashSet<BlockPos> pending = LOADED.get(level);
        if (pending != null) pending.removeIf(pos -> new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4).equals(chunk));
        Queue q = QUEUES.get(level);
        if (q == null) return;
        q.entries.keySet().removeIf(pos -> new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4).equals(chunk));
        q.order.removeIf(pos -> new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4).equals(chunk));
    }

    /**
     * For each adjacent barrel, changed runs first and may add it or flip its cold flag. Then
     * every watch is restarted, whether or not the flag flipped. Game time stands in for the clock
     * when none exists.
     */
    public static void icePlaced(ServerLevel level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos at = pos.relative(side);
            LevelChunk chunk = level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
            if (chunk != null && chunk.getBlockEntity(at) instanceof BarrelBlockEntity barrel) {
                changed(barrel);
                Queue q = QUEUES.get(level);
                Entry e = q == null ? null : q.entries.get(at);
                if (e != null) {
                    long now = FreshnessClock.get(level.getServer()).map(c -> c.now(level.getServer()))
                            .orElse(level.getGameTime());
                    for (Watch watch : e.slots.values()) watch.since = now;
                }
            }
        }
    }

    /**
     * A disabled config discards this server's state, while a missing clock only pauses work.
     * Pending positions in unloaded chunks go back to the end of the set. Positions that no longer
     * hold a barrel are dropped.
     */
    public static void tick(MinecraftServer server) {
        FreshnessConfig cfg = FreshnessConfig.get(server).filter(FreshnessConfig::enabled).orElse(null);
        if (cfg == null) {
            QUEUES.keySet().removeIf(l -> l.getServer() == server);
            LOADED.keySet().removeIf(l -> l.getServer() == server);
            return;
        }
        FreshnessClock clock = FreshnessClock.get(server).orElse(null);
        if (clock == null) return;
        long now = clock.now(server);
        for (var pair : LOADED.entrySet()) {
            ServerLevel level = pair.getKey();
            if (level.getServer() != server) continue;
            LinkedHashSet<BlockPos> pending = pair.getValue();
            int work = Math.min(cfg.barrelsPerStep(), pending.size());
            for (int n = 0; n < work; n++) {
                BlockPos pos = pending.removeFirst();
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk == null) pending.add(pos);
                else if (chunk.getBlockEntity(pos) instanceof BarrelBlockEntity barrel) changed(barrel);
            }
        }
        for (var pair : QUEUES.entrySet()) {
            ServerLevel level = pair.getKey();
            if (level.getServer() != server) continue;
            Queue q = pair.getValue();
            // work is fixed before the loop, so a barrel moved to the tail is not processed twice
            // in one tick. For example, with 3 queued and barrelsPerStep 8, only 3 are visited.
            int work = Math.min(cfg.barrelsPerStep(), q.order.size());
            for (int n = 0; n < work; n++) {
                BlockPos pos = q.order.removeFirst();
                Entry entry = q.entries.get(pos);
                if (entry == null) continue;
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk == null || !(chunk.getBlockEntity(pos) instanceof BarrelBlockEntity barrel)) {
                    q.entries.remove(pos);
                    continue;
                }
                long elapsed = now - entry.observed;
                // Barrels not yet due are rotated to the tail untouched.
                if (elapsed < cfg.intervalTicks()) {
                    q.order.addLast(pos);
                    continue;
                }
                boolean cold = ice(level, pos);
                boolean marked = false;
                boolean changed = false;
                for (int i = 0; i < barrel.getContainerSize(); i++) {
                    ItemStack stack = barrel.getItem(i);
                    if (!Freshness.marked(stack)) continue;
                    Watch watch = entry.slots.get(i);
                    // Only time the same unchanged stack spent in the barrel counts as cooled time
                    long witnessed = watch != null && watch.same(stack) ? now - watch.since : 0;
                    // Cooling applies only when the barrel was cold both at the last observation
                    // and now; otherwise the stack is normalized.
                    changed |= cold && entry.cold ? Freshness.cool(server, stack, witnessed, cfg.coldDivisor())
                            : Freshness.normalize(server, stack);
                    // The mark is checked again because cool or normalize may have removed it, and
                    // such a stack also loses its watch.
                    marked |= Freshness.marked(stack);
                    // A fresh watch every pass means witnessed covers only the span since the last
                    // processing. For example, a watch from tick 1000 processed at 1600 yields
                    // 600, and the next pass measures from 1600.
                    if (Freshness.marked(stack)) entry.slots.put(i, new Watch(stack, now));
                    else entry.slots.remove(i);
                }
                entry.observed = now;
                entry.cold = cold;
                // A barrel left with no marked stack leaves tracking entirely.
                if (marked) q.order.addLast(pos);
                else q.entries.remove(pos);
                if (changed) barrel.setChanged();
            }
        }
    }

    public static void player(ServerPlayer player) {
        // Runs on every 20th tick of the player. It covers inventory indices 0 to 40 and skips the
        // stack currently being used.
        if (player.tickCount % 20 != 0) return;
        FreshProvisions.reconcile(player);
        boolean changed = false;
        for (int slot = 0; slot < 41; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (player.isUsingItem() && stack == player.getUseItem()) continue;
            changed |= Freshness.normalize(player.level().getServer(), stack);
        }
        if (changed) {
            player.getInventory().setChanged();
            // Pushes the normalized stacks to the open menu's viewers.
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Requires an empty main hand, a loaded barrel and LivingTools access. It refreshes tracking
     * through changed, then limits the notice to once per 200 game ticks per player.
     */
    public static void inspect(ServerPlayer player, BlockPos pos) {
        if (!player.getMainHandItem().isEmpty() || !player.level().hasChunkAt(pos)
                || !(player.level().getBlockEntity(pos) instanceof BarrelBlockEntity barrel)
                || !LivingTools.access(player, pos, false)) return;
        boolean marked = false;
        for (int i = 0; i < barrel.getContainerSize(); i++) if (Freshness.marked(barrel.getItem(i))) {
            marked = true;
            break;
        }
        if (!marked) return;
        changed(barrel);
        long now = player.level().getGameTime();
        if (now < NOTICES.getOrDefault(player, 0L)) return;
        NOTICES.put(player, now + 200L);
        FreshnessConfig cfg = FreshnessConfig.get(player.level().getServer()).filter(FreshnessConfig::enabled).orElse(null);
        // Checked in order: paused if disabled or there is no clock, capacity if changed did not
        // admit the barrel, otherwise cold or ordinary. getOrDefault avoids inserting a queue.
        String status = cfg == null || FreshnessClock.get(player.level().getServer()).isEmpty() ? "paused"
                : !QUEUES.getOrDefault(player.level(), new Queue()).entries.containsKey(pos) ? "capacity"
                : ice(player.level(), pos) ? "cold" : "ordinary";
        // The status becomes the tail of the translation key, and coldDivisor is passed as its
        // argument (0 when disabled).
        player.sendOverlayMessage(Component.translatable("freshness.braritec_rpg." + status,
                cfg == null ? 0 : cfg.coldDivisor()));
    }

    /**
     * Drops every piece of state tied to this server, including the caches of the related
     * freshness classes.
     */
    public static void clear(MinecraftServer server) {
        QUEUES.keySet().removeIf(l -> l.getServer() == server);
        LOADED.keySet().removeIf(l -> l.getServer() == server);
        NOTICES.keySet().removeIf(p -> p.level().getServer() == server);
        FreshProvisions.clear(server);
        FreshnessConfig.clear(server);
        FreshnessClock.clear(server);
    }

    private FreshnessRuntime() {}
}
