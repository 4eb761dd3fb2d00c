/*
 * Places one generator block inside each End City found in loaded chunks, spreading the search
 * over ticks. `enqueue` turns each new valid city start into a `Search`: interior columns ordered
 * outward from the center, a y range and a cursor over every column-and-height pair. `tick`
 * handles at most two searches per level per tick, testing up to 16 positions each. Unfinished
 * searches go back to the end of the queue, while placed, already-served or unloaded ones are
 * dropped.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.endgame.EndPlacementSafety;
import dev.braritec.rpg.endgame.EndgameRuntime;
import dev.braritec.rpg.industry.VoidArtisans;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class EndCityPlacement {

    /**
     * `cursor` indexes the flattened space column × `yCount` + height offset, and `stable`
     * identifies the city for duplicate and registration checks.
     */
    private record Search(ChunkPos chunk, BoundingBox box, String stable, List<BlockPos> columns, int minY,
                          int yCount, int cursor) {
        Search next(int cursor) {
            return new Search(chunk, box, stable, columns, minY, yCount, cursor);
        }
    }

    /**
     * Per-instance queues keyed weakly by level; the level's entry is removed once its queue
     * empties.
     */
    private final Map<ServerLevel, ArrayDeque<Search>> pending = new WeakHashMap<>();

    public void clear() {
        pending.clear();
    }

    public void enqueue(ServerLevel level, LevelChunk chunk) {
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (var entry : chunk.getAllStarts().entrySet()) {
            // Matches the structure by its registry key's string form and skips invalid starts.
            if (!"minecraft:end_city".equals(String.valueOf(registry.getKey(entry.getKey()))) || !entry.getValue().isValid()) {
                continue;
            }
            BoundingBox box = entry.getValue().getBoundingBox();
            ChunkPos pos = chunk.getPos();
            String stable = ChallengeWorldgenPolicy.stableStructureId(level.dimension().identifier().toString(),
                    "minecraft:end_city", box);
            var queue = pending.computeIfAbsent(level, ignored -> new ArrayDeque<>());
            // A level's queue is capped at 256 searches, and a city already queued under the same
            // stable id is not added twice.
            if (queue.size() >= 256
                    || queue.stream().anyMatch(s -> s.stable().equals(stable))) {
                continue;
            }
            ArrayList<BlockPos> columns = new ArrayList<>();
            int minX = ChallengeWorldgenPolicy.minInteriorX(pos, box);
            int maxX = ChallengeWorldgenPolicy.maxInteriorX(pos, box);
            int minZ = ChallengeWorldgenPolicy.minInteriorZ(pos, box);
            int maxZ = ChallengeWorldgenPolicy.maxInteriorZ(pos, box);
            // Keeps the block below and the two-block space above each candidate inside both the
            // structure box and the chunk height.
            int minY = Math.max(box.minY() + 1, chunk.getMinY() + 1);
            int maxY = Math.min(box.maxY() - 2, chunk.getMaxY() - 2);
            if (minX > maxX || minZ > maxZ || minY > maxY) {
                continue;
            }
            // The center is clamped into the interior so the ring ordering starts from a real
            // column.
            int centerX = Math.clamp(box.getCenter().getX(), minX, maxX);
            int centerZ = Math.clamp(box.getCenter().getZ(), minZ, maxZ);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    columns.add(new BlockPos(x, 0, z));
                }
            }
            // Sorts by ring (Chebyshev) distance, then x, then z, giving a fixed order. Example
            // with center (10,10): (11,9) is ring 1 and comes before (12,10) at ring 2.
            columns.sort(Comparator.comparingInt(
                    (BlockPos p) -> Math.max(Math.abs(p.getX() - centerX), Math.abs(p.getZ() - centerZ)))
                    .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ));
            // Example: minY 60 and maxY 63 give yCount 4.
            queue.add(new Search(pos, box, stable, List.copyOf(columns), minY, maxY - minY + 1, 0));
        }
    }

    public void tick(EndgameRuntime runtime, ServerLevel level) {
        var queue = pending.get(level);
        if (queue == null) {
            return;
        }
        // Config can lower the per-tick budget but never raise it above two.
        int limit = Math.min(2, runtime.platform().config(level.getServer()).challengeWorldgen().placementsPerTick());
        for (int job = 0; job < limit; job++) {
            Search s = queue.poll();
            if (s == null) {
                break;
            }
            var chunk = level.getChunkSource().getChunkNow(s.chunk().x(), s.chunk().z());
            if (chunk == null) {
                // A search whose chunk is no longer loaded is dropped, not requeued; it returns
                // only if `enqueue` sees the chunk again.
                continue;
            }
            ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
            String dimension = level.dimension().identifier().toString();
            // A city already registered, or any box already holding a generator, needs no further
            // search.
            if (state.hasStructure(s.stable()) || state.hasGeneratorInside(dimension, s.box())) {
                continue;
            }
            // Example: 9 columns × 4 heights give 36 positions, scanned as 0–15, 16–31 and 32–35
            // over three turns.
            int end = Math.min(s.columns().size() * s.yCount(), s.cursor() + 16);
            boolean placed = false;
            for (int cursor = s.cursor(); cursor < end; cursor++) {
                // Division picks the column and the remainder the height, so a column's heights
                // are tried bottom-up before the next column; cursor 6 with yCount 4 is column 1
                // at minY + 2.
                BlockPos p = s.columns().get(cursor / s.yCount()).atY(s.minY() + cursor % s.yCount());
                // Needs two air blocks, a sturdy top face below that holds no block entity and is
                // not a protected support, and a writable, unclaimed spot.
                if (!chunk.getBlockState(p).isAir()
                        || !chunk.getBlockState(p.above()).isAir()
                        || chunk.getBlockEntity(p.below()) != null
                        || ChallengeVanillaSafetyPolicy.protectedSupport(String.valueOf(BuiltInRegistries.BLOCK.getKey(
                        chunk.getBlockState(p.below()).getBlock())))
                        || !chunk.getBlockState(p.below()).isFaceSturdy(chunk, p.below(), Direction.UP)
                        || !EndPlacementSafety.writable(level, p, q -> runtime.platform().unclaimed(level, q))) {
                    continue;
                }
                // The position is registered and populated only when the block change succeeds,
                // but the search ends after the first fitting spot either way.
                if (level.setBlockAndUpdate(p, EndContent.generator().defaultBlockState())) {
                    state.register(dimension, p, s.stable());
                    VoidArtisans.populate(level, p);
                }
                placed = true;
                break;
            }
            // Requeues at the back with the advanced cursor, so several cities share the budget in
            // turn.
            if (!placed && end < s.columns().size() * s.yCount()) {
                queue.add(s.next(end));
            }
        }
        if (queue.isEmpty()) {
            pending.remove(level);
        }
    }
}
