/*
 * Scans block states in newly loaded chunks and resets redstone-driven blocks so that their stored
 * state agrees with the electric rules. `loaded` queues each chunk once under a (level, chunk
 * position) key, and `tick` drains the queue oldest first within per-tick budgets of block reads
 * and chunks. A `Cursor` per chunk records how far the scan has got, so a chunk can be spread over
 * several ticks. Each block that `relevant` accepts goes to `migrate`, which applies the reset for
 * that block type. `start` and `stop` prune or clear the shared queue and re-arm the one-time
 * overflow log.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.endgame.ecos.EcosBlock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.ShelfBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.LoggerFactory;

public final class ElectricMigration {
    /**
     * Record equality on level and chunk position means a chunk that loads again while still
     * queued maps onto its existing entry.
     */
    private record Key(ServerLevel level, ChunkPos pos) {}
    /**
     * Progress within one chunk: `section` is the index into the chunk's section array and `cell`
     * runs from 0 to 4095 within that section.
     */
    private static final class Cursor { int section; int cell; }
    /**
     * Insertion order makes the queue first-in first-out, so `tick` always works on the oldest
     * chunk.
     */
    private static final LinkedHashMap<Key, Cursor> pending = new LinkedHashMap<>();
    private static boolean limitReported;

    /**
     * Chunks from client levels are ignored, and a call from another thread is handed to the
     * server's executor so that `enqueue` runs on the server thread.
     */
    public static void loaded(LevelChunk chunk) {
        if (!(chunk.getLevel() instanceof ServerLevel level)) return;
        if (!level.getServer().isSameThread()) {
            level.getServer().execute(() -> enqueue(level, chunk.getPos()));
            return;
        }
        enqueue(level, chunk.getPos());
    }

    private static void enqueue(ServerLevel level, ChunkPos pos) {
        Key key = new Key(level, pos);
        // An already queued chunk keeps its cursor, so a repeated load does not restart a partial
        // scan.
        if (pending.containsKey(key)) return;
        // At 32768 queued chunks, further loads are dropped and never scanned; the error is logged
        // once, until `start` or `stop` clears the flag.
        if (pending.size() >= 32768) {
            if (!limitReported) {
                limitReported = true;
                LoggerFactory.getLogger("ForestRedstone")
                        .error("Loaded redstone migration queue at capacity; new loads require review before enabling access");
            }
            return;
        }
        pending.put(key, new Cursor());
    }

    public static void start(MinecraftServer server) {
        // Removes entries whose level belongs to a different server than the one now starting.
        pending.keySet().removeIf(k -> k.level.getServer() != server);
        limitReported = false;
    }
    public static void stop() {
        pending.clear();
        limitReported = false;
    }
    public static int pending() { return pending.size(); }

    private static boolean relevant(BlockState state) {
        Block block = state.getBlock();
        return (block instanceof EcosBlock ecos && ecos.kind.equals("pulse_indicator"))
                || block instanceof RedstoneLampBlock || block instanceof CopperBulbBlock
                || block instanceof PoweredRailBlock || block instanceof DaylightDetectorBlock
                || block instanceof ObserverBlock || block instanceof SculkSensorBlock
                || ElectricSecondaryConsumers.animatedHead(block)
                || block instanceof ShelfBlock || block instanceof BigDripleafBlock;
    }

    public static void tick(MinecraftServer server, ElectricConfig config) {
        int cells = config.migrationBlocksPerTick();
        int chunks = config.migrationChunksPerTick();
        // `cells` counts block reads shared by all chunks this tick, while `chunks` counts queue
        // heads visited, including ones dropped without a scan. For example, 4096 cells covers
        // exactly one section that cannot be skipped.
        while (cells > 0 && chunks-- > 0 && !pending.isEmpty()) {
            Map.Entry<Key, Cursor> entry = pending.entrySet().iterator().next();
            Key key = entry.getKey(); Cursor cursor = entry.getValue();
            if (key.level.getServer() != server) { pending.remove(key); continue; }
            // `getChunkNow` only returns a chunk that is already loaded, so an unloaded chunk
            // leaves the queue rather than being loaded; it is queued again only if `loaded` is
            // called for it again.
            LevelChunk chunk = key.level.getChunkSource().getChunkNow(key.pos.x(), key.pos.z());
            if (chunk == null) { pending.remove(key); continue; }
            LevelChunkSection[] sections = chunk.getSections();
            while (cells > 0 && cursor.section < sections.length) {
                LevelChunkSection section = sections[cursor.section];
                // A whole section is skipped only before its first cell, when it is all air or its
                // palette holds no relevant state; otherwise every cell is read one at a time.
                if (cursor.cell == 0 && (section.hasOnlyAir() || !section.maybeHas(ElectricMigration::relevant))) {
                    cursor.section++; continue;
                }
                int cell = cursor.cell++; cells--;
                // The cell index packs x in bits 0–3, z in bits 4–7 and y in bits 8–11. For
                // example, cell 300 gives x = 12, z = 2, y = 1.
                BlockState state = section.getBlockState(cell & 15, (cell >> 8) & 15, (cell >> 4) & 15);
                if (relevant(state)) {
                    // World x and z are the chunk's minimum block coordinates plus the local
                    // offsets; world y is the section's Y index times 16 plus the local y.
                    BlockPos pos = new BlockPos(key.pos.getMinBlockX() + (cell & 15),
                            chunk.getSectionYFromSectionIndex(cursor.section) * 16 + ((cell >> 8) & 15),
                            key.pos.getMinBlockZ() + ((cell >> 4) & 15));
                    migrate(key.level, pos, state);
                }
                // After cell 4095 the cursor moves to the start of the next section.
                if (cursor.cell == 4096) { cursor.cell = 0; cursor.section++; }
            }
            // A chunk with sections left stays at the head of the queue, so the next tick resumes
            // it before any other chunk.
            if (cursor.section >= sections.length) pending.remove(key);
        }
    }

    /**
     * Tests run in order and the first match wins; a sculk sensor that is licensed or not active
     * is left unchanged.
     */
    private static void migrate(ServerLevel level, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        if (block instanceof EcosBlock ecos && ecos.kind.equals("pulse_indicator")) {
            level.scheduleTick(pos, block, 1);
            level.updateNeighborsAt(pos, block);
        } else if (block instanceof RedstoneLampBlock) {
            ElectricGates.lamp(level, pos, state);
        } else if (block instanceof CopperBulbBlock) {
            ElectricGates.bulb(level, pos, false);
        } else if (ElectricSecondaryConsumers.animatedHead(block)) {
            ElectricSecondaryConsumers.headTick(level, pos, state);
        } else if (block instanceof BigDripleafBlock) {
            level.scheduleTick(pos, block, 1);
        } else if (block instanceof ShelfBlock) {
            // UPDATE_CLIENTS sends the new state to clients without notifying neighbours.
            boolean order = level.hasNeighborSignal(pos);
            if (state.getValue(ShelfBlock.POWERED) != order)
                level.setBlock(pos, state.setValue(ShelfBlock.POWERED, order), Block.UPDATE_CLIENTS);
        } else if (block instanceof PoweredRailBlock) {
            // A simulated wire change makes the rail recompute its powered state through its own
            // neighbour handling.
            level.neighborChanged(pos, Blocks.REDSTONE_WIRE, null);
        } else if (block instanceof DaylightDetectorBlock) {
            // Preserve an already propagating law-allowed value, but stop
            // ungoverned detector-originated vanilla propagation.
            if (!ElectricService.supplied(level, pos, 1) && state.getValue(DaylightDetectorBlock.POWER) != 0)
                level.setBlockAndUpdate(pos, state.setValue(DaylightDetectorBlock.POWER, 0));
        } else if (block instanceof ObserverBlock) {
            // A powered observer is turned off, and its neighbours are updated.
            if (state.getValue(ObserverBlock.POWERED))
                level.setBlockAndUpdate(pos, state.setValue(ObserverBlock.POWERED, false));
        } else if (block instanceof SculkSensorBlock
                && !ElectricService.licensed(level, pos)
                && state.getValue(SculkSensorBlock.PHASE) == SculkSensorPhase.ACTIVE) {
            // An active, unlicensed sensor is set back to inactive with zero output in a single
            // state change.
            level.setBlockAndUpdate(pos, state
                    .setValue(SculkSensorBlock.PHASE, SculkSensorPhase.INACTIVE)
                    .setValue(SculkSensorBlock.POWER, 0));
        }
    }

    private ElectricMigration() {}
}
