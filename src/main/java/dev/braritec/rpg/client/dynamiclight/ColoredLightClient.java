/*
 * Builds a per-block colored tint field around the player from lit stained glass and serves it to
 * block rendering through tintAt. Each client tick, tick decides whether to rebuild. A level
 * change, a settings change or a move of four or more blocks forces a rebuild; otherwise a
 * countdown spaces rebuilds apart. build scans for glass sources, sorts them nearest first, and
 * flood-fills the closest 24 into one map keyed by packed block position, recording the box of
 * every block it touched. The result is published through the volatile active field, and the
 * sections under the old and new boxes are marked dirty so their geometry is recompiled.
 */
package dev.braritec.rpg.client.dynamiclight;

import dev.braritec.rpg.client.ShaderCompatibility;
import dev.braritec.rpg.dynamiclight.ColoredLightRules;
import dev.braritec.rpg.dynamiclight.DynamicLightSettings;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Colored light cast by lit stained glass, computed only while no shader is active. */
public final class ColoredLightClient {
    /**
     * The empty flag separates "nothing touched" from a real one-block box at the origin, and
     * invalidate skips empty bounds.
     */
    private record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean empty) {
        private static final Bounds EMPTY = new Bounds(0, 0, 0, 0, 0, 0, true);
    }

    /**
     * The extremes start inverted, so the first include sets both min and max to that position;
     * finish treats a minX still at Integer.MAX_VALUE as "nothing included".
     */
    private static final class BoundsAccumulator {
        private int minX = Integer.MAX_VALUE;
        private int minY = Integer.MAX_VALUE;
        private int minZ = Integer.MAX_VALUE;
        private int maxX = Integer.MIN_VALUE;
        private int maxY = Integer.MIN_VALUE;
        private int maxZ = Integer.MIN_VALUE;

        void include(BlockPos position) {
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }

        Bounds finish() {
            return minX == Integer.MAX_VALUE ? Bounds.EMPTY
                    : new Bounds(minX, minY, minZ, maxX, maxY, maxZ, false);
        }
    }

    /**
     * distanceSquared is measured from the scan center and is used only to order sources.
     */
    private record Source(BlockPos position, DyeColor color, int brightness, long distanceSquared) {
    }

    /**
     * Keeps the level, scan center and settings it was built from beside the field, because tick
     * compares them with the previous snapshot to decide on rebuilds.
     */
    private record Snapshot(
            ClientLevel level,
            BlockPos scanCenter,
            DynamicLightSettings settings,
            Long2IntOpenHashMap field,
            Bounds bounds
    ) {
        /**
         * A null level and center mean the first tick that has a level sees a level change and
         * rebuilds at once.
         */
        private static Snapshot inactive() {
            return empty(null, null, DynamicLightSettings.DEFAULT);
        }

        private static Snapshot empty(
                ClientLevel level,
                BlockPos center,
                DynamicLightSettings settings
        ) {
            return new Snapshot(level, center, settings, new Long2IntOpenHashMap(), Bounds.EMPTY);
        }

        /**
         * Positions missing from the field read as the map's default value, so untouched blocks
         * pass that value to tintMultiplier.
         */
        private int tintAt(BlockPos position) {
            return ColoredLightRules.tintMultiplier(field.get(position.asLong()));
        }

        /**
         * Only the level and field are compared, so a move or settings change that yields the same
         * field causes no redraw.
         */
        private boolean sameVisualState(Snapshot other) {
            return level == other.level && field.equals(other.field);
        }
    }

    private static final int REBUILD_INTERVAL_TICKS = 20;
    private static final int REBUILD_MOVE_DISTANCE = 4;
    private static final int MAX_SOURCES = 24;
    /**
     * Set by recordRenderedTint and cleared only by resetRenderDiagnostics.
     */
    private static final AtomicBoolean renderedTintObserved = new AtomicBoolean();

    /**
     * Replaced whole by tick and read by tintAt; each build makes a new snapshot, so readers never
     * see one half-filled. previous is touched only by tick.
     */
    private static volatile Snapshot active = Snapshot.inactive();
    private static Snapshot previous = Snapshot.inactive();
    /**
     * Starts at 0, so the first non-urgent tick after loading already rebuilds.
     */
    private static int ticksUntilRebuild;
    private static boolean initialized;

    private ColoredLightClient() {
    }

    public static void initialize() {
        // Guards against registering the tick handler twice.
        if (initialized) {
            return;
        }
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(ColoredLightClient::tick);
    }

    /** Stained glass itself stays untinted (-1); other blocks receive the field. */
    public static int tintAt(BlockPos position, BlockState state) {
        if (colorOf(state) != null) {
            return -1;
        }
        return active.tintAt(position);
    }

    public static void recordRenderedTint(int tint) {
        // Reading first skips the write once the flag is set; after that it stays true until
        // reset.
        if (tint != -1 && !renderedTintObserved.get()) {
            renderedTintObserved.compareAndSet(false, true);
        }
    }

    /** Whether a non-neutral tint has been rendered since the last reset. */
    public static boolean hasRenderedTint() {
        return renderedTintObserved.get();
    }

    public static void resetRenderDiagnostics() {
        renderedTintObserved.set(false);
    }

    private static void tick(Minecraft client) {
        DynamicLightSettings settings = DynamicLightSettingsStore.current();
        ClientLevel level = client.level;
        BlockPos center = client.player == null ? null : client.player.blockPosition().immutable();
        // Comparing against previous.scanCenter and previous.settings is why previous must be
        // updated even when nothing visible changed.
        boolean urgent = level != previous.level
                || !settings.equals(previous.settings)
                || movedFarEnough(center, previous.scanCenter);
        // The post-decrement runs only when not urgent. After a rebuild the counter is 20, so
        // ticks see 20 down to 1 and return; on the 21st tick it reads 0 and a rebuild happens.
        if (!urgent && ticksUntilRebuild-- > 0) {
            return;
        }

        ticksUntilRebuild = REBUILD_INTERVAL_TICKS;
        Snapshot next = build(level, center, settings);
        // When the field changed, both the old and new boxes are dirtied so tint is removed where
        // it vanished and drawn where it appeared; the old box is dirtied only if it belongs to
        // the same level.
        if (!next.sameVisualState(previous)) {
            active = next;
            if (previous.level != null && previous.level == next.level) {
                invalidate(previous);
            }
            invalidate(next);
        } else {
            // Same visual result: publish the new snapshot for later
            // invalidations without redrawing.
            active = next;
        }
        // Always advanced, so the urgent checks measure from the latest build rather than firing
        // again every tick.
        previous = next;
    }

    private static Snapshot build(
            ClientLevel level,
            BlockPos center,
            DynamicLightSettings settings
    ) {
        // The empty snapshot still records level, center and settings, so the next tick does not
        // treat the unchanged state as urgent.
        if (ShaderCompatibility.active()
                || level == null
                || center == null
                || !settings.enabled()
                || !settings.coloredEnabled()) {
            return Snapshot.empty(level, center, settings);
        }

        // Glass up to twice the propagation radius away is scanned, because its light can still
        // reach blocks near the player; radius 8 gives a scan of x and z from -16 to 16.
        int scanRadius = settings.radius() * 2;
        List<Source> candidates = findSources(level, center, scanRadius);
        Long2IntOpenHashMap field = new Long2IntOpenHashMap();
        BoundsAccumulator bounds = new BoundsAccumulator();
        // Only the 24 nearest sources spread light, which caps the work per rebuild.
        int accepted = Math.min(MAX_SOURCES, candidates.size());
        for (int index = 0; index < accepted; index++) {
            propagate(level, candidates.get(index), settings.radius(), field, bounds);
        }
        return new Snapshot(level, center, settings, field, bounds.finish());
    }

    private static List<Source> findSources(
            ClientLevel level,
            BlockPos center,
            int scanRadius
    ) {
        List<Source> sources = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The vertical range is clamped to the level, using the same upper limit as propagate's
        // neighbor check.
        int minY = Math.max(level.getMinY(), center.getY() - scanRadius);
        int maxY = Math.min(level.getMaxY() - 1, center.getY() + scanRadius);

        for (int x = center.getX() - scanRadius; x <= center.getX() + scanRadius; x++) {
            for (int z = center.getZ() - scanRadius; z <= center.getZ() + scanRadius; z++) {
                // Chunks are whole columns, so the loaded check is done once per column at the
                // center height.
                cursor.set(x, center.getY(), z);
                if (!isLoaded(level, cursor)) {
                    continue;
                }

                for (int y = minY; y <= maxY; y++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    DyeColor color = colorOf(state);
                    if (color == null) {
                        continue;
                    }

                    // A glass block's brightness is the highest of its block light, its sky light
                    // and the held-item light at that spot; glass whose contribution at that
                    // brightness is 0 is not a source.
                    int brightness = Math.max(
                            level.getBrightness(LightLayer.BLOCK, cursor),
                            level.getBrightness(LightLayer.SKY, cursor)
                    );
                    brightness = Math.max(brightness, DynamicLightClient.visualLightAt(cursor));
                    if (ColoredLightRules.contribution(color, brightness) == 0) {
                        continue;
                    }

                    // cursor is reused for every block, so the source needs its own immutable
                    // copy.
                    BlockPos position = cursor.immutable();
                    sources.add(new Source(
                            position,
                            color,
                            brightness,
                            squaredDistance(position, center)
                    ));
                }
            }
        }

        // Ties are broken by x, y, z so the order, and with it which 24 sources are kept and the
        // merge order, stays the same between rebuilds; otherwise an unchanged scene could yield
        // an unequal field and redraw.
        sources.sort(Comparator
                .comparingLong(Source::distanceSquared)
                .thenComparingInt(source -> source.position().getX())
                .thenComparingInt(source -> source.position().getY())
                .thenComparingInt(source -> source.position().getZ()));
        return sources;
    }

    /**
     * Breadth-first spread from one source. Each reached block gets a strength from its
     * straight-line squared distance to the source, and a nonzero contribution is merged into the
     * shared field. Spreading stops after radius steps, at blocking blocks (which are still
     * tinted) and at blocks whose contribution is 0 (which are neither recorded nor expanded).
     */
    private static void propagate(
            ClientLevel level,
            Source source,
            int radius,
            Long2IntOpenHashMap field,
            BoundsAccumulator bounds
    ) {
        record Node(BlockPos position, int distance) {
        }

        ArrayDeque<Node> frontier = new ArrayDeque<>();
        // Each source gets its own visited set, so overlapping sources both reach shared blocks
        // and merge there.
        LongOpenHashSet visited = new LongOpenHashSet();
        frontier.addLast(new Node(source.position(), 0));
        visited.add(source.position().asLong());

        while (!frontier.isEmpty()) {
            Node node = frontier.removeFirst();
            // Strength uses straight-line distance while node.distance counts steps: a block at
            // offset (3,4,0) is 7 steps away but has squared distance 25.
            double distanceSquared = squaredDistance(node.position(), source.position());
            int strength = ColoredLightRules.strengthAt(
                    distanceSquared,
                    source.brightness(),
                    radius
            );
            int contribution = ColoredLightRules.contribution(source.color(), strength);
            if (contribution == 0) {
                continue;
            }

            long packedPosition = node.position().asLong();
            field.put(packedPosition, ColoredLightRules.merge(
                    field.get(packedPosition),
                    contribution
            ));
            bounds.include(node.position());

            if (node.distance() >= radius
                    || blocksPropagation(level, node.position(), source.position())) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = node.position().relative(direction);
                // visited.add returns false for a block already seen, so it both checks and marks,
                // and each block is queued at most once per source.
                if (next.getY() < level.getMinY()
                        || next.getY() >= level.getMaxY()
                        || !isLoaded(level, next)
                        || !visited.add(next.asLong())) {
                    continue;
                }
                frontier.addLast(new Node(next, node.distance() + 1));
            }
        }
    }

    /**
     * The source itself never blocks, so a full stained glass block can still spread its own
     * light.
     */
    private static boolean blocksPropagation(ClientLevel level, BlockPos position, BlockPos source) {
        if (position.equals(source)) {
            return false;
        }
        BlockState state = level.getBlockState(position);
        return state.isSolidRender() || state.getLightDampening() >= 15;
    }

    private static DyeColor colorOf(BlockState state) {
        if (state.getBlock() instanceof StainedGlassBlock glass) {
            return glass.getColor();
        }
        if (state.getBlock() instanceof StainedGlassPaneBlock pane) {
            return pane.getColor();
        }
        return null;
    }

    /**
     * The last argument is false, so the chunk source only reports a chunk already present at FULL
     * status and does not load one.
     */
    private static boolean isLoaded(ClientLevel level, BlockPos position) {
        return level.getChunkSource().getChunk(
                SectionPos.blockToSectionCoord(position.getX()),
                SectionPos.blockToSectionCoord(position.getZ()),
                ChunkStatus.FULL,
                false
        ) != null;
    }

    /**
     * If either position is null, it reports a move only when exactly one is null, as when
     * entering or leaving a world. Otherwise the threshold is a squared distance of 16: an offset
     * of (3,0,2) gives 13 and no rebuild, while (4,0,0) gives 16 and a rebuild.
     */
    private static boolean movedFarEnough(BlockPos current, BlockPos old) {
        if (current == null || old == null) {
            return current != old;
        }
        return squaredDistance(current, old)
                >= REBUILD_MOVE_DISTANCE * REBUILD_MOVE_DISTANCE;
    }

    /**
     * Widening to long keeps the products from overflowing int for far-apart positions.
     */
    private static long squaredDistance(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dy = (long) first.getY() - second.getY();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Grows the box by one block before converting to sections: a box starting at x 16 becomes 15,
     * section 0, so the section beside the tinted blocks is also redrawn.
     */
    private static void invalidate(Snapshot snapshot) {
        if (snapshot.level == null || snapshot.bounds.empty()) {
            return;
        }

        int margin = 1;
        snapshot.level.setSectionRangeDirty(
                SectionPos.blockToSectionCoord(snapshot.bounds.minX() - margin),
                SectionPos.blockToSectionCoord(snapshot.bounds.minY() - margin),
                SectionPos.blockToSectionCoord(snapshot.bounds.minZ() - margin),
                SectionPos.blockToSectionCoord(snapshot.bounds.maxX() + margin),
                SectionPos.blockToSectionCoord(snapshot.bounds.maxY() + margin),
                SectionPos.blockToSectionCoord(snapshot.bounds.maxZ() + margin)
        );
    }
}
