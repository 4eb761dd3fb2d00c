/*
 * Rewrites outgoing chunk, block-update and section-update packets so that protected resources
 * with no open face reach clients as their host blocks, and later sends the real state once a face
 * opens. outgoing walks bundle packets recursively and dispatches by packet type. masked applies
 * the rules only when isExposed finds every neighbour solid or inside an unloaded chunk, and
 * maskChunk re-encodes whole chunk sections. loaded, revealNeighbors and the chunk-boundary scan
 * send single-block updates to players tracking the chunk. Code that touches the level runs on the
 * server thread; off-thread callers are either rejected or queued with execute.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.industry.mixin.AntiXrayPacketDataAccess;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Masks hidden resources in outgoing packets and reveals them once they become exposed.
 *  <p>This helper is stateless, but every path that touches a ServerLevel or an outgoing chunk packet
 *  must run on the owning server thread; the send interceptor rejects wrong-thread use.</p>
 *  <p>Outgoing interception is synchronous and bounded by bundle depth and total packet count;
 *  excessive input throws.</p>*/
public final class OfficialAntiXrayService {
    private OfficialAntiXrayService() {}

    public static Packet<?> outgoing(ServerLevel level, Packet<?> packet) {
        // Starts at depth 0 with a one-element counter array that the whole recursion shares, so
        // the packet limit covers all nested bundles together.
        return outgoing(level, packet, 0, new int[]{0});
    }

    private static Packet<?> outgoing(ServerLevel level, Packet<?> packet, int depth, int[] count) {
        // The thread check comes before the enabled check, so a call from the wrong thread fails
        // even when the feature is off.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Anti-Xray packet observation requires the server thread");
        }
        if (!AntiXrayConfig.enabled(level.getServer())) { return packet; }
        // The counter is increased before the test, so 4097 packets in total pass and the 4098th
        // throws. Depths 0 to 8 are allowed, which is nine nesting levels counting the top packet.
        if (++count[0] > 4097 || depth > 8) {
            throw new IllegalStateException("Invalid nested packet bundle");
        }
        if (packet instanceof ClientboundBundlePacket bundle) {
            ArrayList<Packet<? super ClientGamePacketListener>> all = new ArrayList<>();
            boolean changed = false;
            for (Packet<? super ClientGamePacketListener> sub : bundle.subPackets()) {
                Packet<?> replacement = outgoing(level, sub, depth + 1, count);
                @SuppressWarnings("unchecked") Packet<? super ClientGamePacketListener> typed =
                        (Packet<? super ClientGamePacketListener>) replacement;
                all.add(typed);
                // Identity comparison works because every branch returns the very same packet
                // object when it masked nothing.
                changed |= replacement != sub;
            }
            // An unchanged bundle is passed through as is, with no new packet built.
            return changed ? new ClientboundBundlePacket(all) : packet;
        }
        if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
            return maskChunk(level, chunk, null);
        }
        if (packet instanceof ClientboundBlockUpdatePacket block) {
            BlockState state = masked(level, block.getPos(), block.getBlockState());
            return state == block.getBlockState() ? packet : new ClientboundBlockUpdatePacket(block.getPos(), state);
        }
        if (packet instanceof ClientboundSectionBlocksUpdatePacket section) {
            ArrayList<BlockPos> positions = new ArrayList<>();
            ArrayList<BlockState> states = new ArrayList<>();
            boolean[] changed = {false};
            // Positions and their masked states go into two parallel lists, in the order
            // runUpdates yields them.
            section.runUpdates((at, state) -> {
                // A section holds 16x16x16 = 4096 positions, so a larger update cannot describe
                // one section and is rejected.
                if (positions.size() >= 4096) { throw new IllegalStateException("Section update exceeds native volume"); }
                // Each position is stored as an immutable copy, so later changes to the callback's
                // position object do not affect the list.
                positions.add(at.immutable());
                BlockState concealed = masked(level, at, state);
                states.add(concealed);
                changed[0] |= concealed != state;
            });
            // If nothing was masked, the original packet is returned unchanged.
            if (!changed[0] || positions.isEmpty()) { return packet; }
            // The replacement packet is built by writing the section-update wire format into a
            // temporary buffer and decoding it with the packet's own codec.
            FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // All entries belong to one section, so the first position gives the section
                // coordinate.
                SectionPos.STREAM_CODEC.encode(out, SectionPos.of(positions.getFirst()));
                out.writeVarInt(positions.size());
                for (int i = 0; i < positions.size(); i++) {
                    // Each entry packs the block-state id above 12 bits of section-relative
                    // position. For example, id 5 at relative position 0x123 gives 5<<12 | 0x123 =
                    // 0x5123.
                    out.writeVarLong((long) Block.getId(states.get(i)) << 12
                            | SectionPos.sectionRelativePos(positions.get(i)) & 0xFFFL);
                }
                return ClientboundSectionBlocksUpdatePacket.STREAM_CODEC.decode(out);
            } finally {
                // The temporary buffer is released whether decoding succeeds or throws.
                out.release();
            }
        }
        return packet;
    }

    private static BlockState masked(ServerLevel level, BlockPos at, BlockState state) {
        // A state is replaced only when it is protected and has no open face; otherwise the
        // original instance comes back.
        return OfficialAntiXrayRules.isProtectedResource(state)
                && !isExposed(level, at) ? OfficialAntiXrayRules.replacement(state, level, at) : state;
    }

    /**
     * Reads each section in turn from the packet's buffer, replaces covered protected blocks, and
     * writes every section, changed or not, to a new buffer. New packet data is built only if at
     * least one block changed.
     */
    private static ClientboundLevelChunkWithLightPacket maskChunk(
            ServerLevel level, ClientboundLevelChunkWithLightPacket packet, LevelChunk ignored) {
        // Packet data for which forest$masked reports true is returned without a new scan.
        if (((AntiXraySnapshot) packet.chunkData()).forest$masked()) { return packet; }
        FriendlyByteBuf input = packet.chunkData().getReadBuffer();
        FriendlyByteBuf output = new FriendlyByteBuf(Unpooled.buffer());
        boolean changed = false;
        try {
            // Each read consumes exactly one section from the shared input, so the loop must run
            // once per level section, in order.
            for (int index = 0; index < level.getSectionsCount(); index++) {
                LevelChunkSection section = new LevelChunkSection(level.palettedContainerFactory());
                section.read(input);
                // maybeHas tests the section palette first, so sections that cannot hold a
                // protected state are copied through without visiting their blocks.
                if (!section.hasOnlyAir() && section.maybeHas(OfficialAntiXrayRules::isProtectedResource)) {
                    // Shifting the section Y left by 4 gives the block Y of the section's bottom
                    // layer. For example, section Y -4 gives -64.
                    int baseY = level.getSectionYFromSectionIndex(index) << 4;
                    BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
                    for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (!OfficialAntiXrayRules.isProtectedResource(state)) { continue; }
                        // Chunk coordinate times 16 plus the local offset gives the world
                        // coordinate. For example, chunk x 3 and local x 5 give block x 53.
                        at.set((packet.x() << 4) + x, baseY + y, (packet.z() << 4) + z);
                        BlockState conceal = masked(level, at, state);
                        if (conceal != state) {
                            // The false argument skips locking, since this section object was
                            // created locally for this packet.
                            section.setBlockState(x, y, z, conceal, false);
                            changed = true;
                        }
                    }
                    // Block counts are recomputed after edits so the section written out matches
                    // its new contents.
                    section.recalcBlockCounts();
                }
                section.write(output);
            }
            // Leftover bytes mean the data held more than this level's section count, so the
            // packet is rejected rather than sent partly masked.
            if (input.isReadable()) { throw new IllegalStateException("Unexpected chunk section data"); }
            // When nothing changed, the data is marked through forest$mark so that a later pass
            // over the same packet hits the early return above.
            if (!changed) { ((AntiXraySnapshot) packet.chunkData()).forest$mark(); return packet; }
            byte[] bytes = new byte[output.readableBytes()];
            output.getBytes(0, bytes);
            // The new packet data reuses the original heightmaps and block entities with the
            // masked section bytes, and forest$mask is then called on it with those bytes.
            ClientboundLevelChunkPacketData data = AntiXrayPacketDataAccess
                    .forest$detached(packet.chunkData().getHeightmaps(), bytes,
                            ((AntiXrayPacketDataAccess) packet.chunkData()).forest$blockEntities());
            ((AntiXraySnapshot) data).forest$mask(bytes);
            return new ClientboundLevelChunkWithLightPacket(packet.x(), packet.z(), data, packet.lightData());
        } finally {
            // Both buffers are released on every exit, including the exceptions thrown above.
            input.release();
            output.release();
        }
    }

    /** Schedules a reveal pass along the borders of a newly loaded chunk and its loaded neighbours. */
    public static void loaded(ServerLevel level, LevelChunk chunk) {
        // Only the position is captured. The deferred task looks the chunk up again and returns
        // early if it is no longer loaded by then.
        var loadedPosition = chunk.getPos();
        level.getServer().execute(() -> revealLoadedBoundaries(level, loadedPosition));
    }

    /**
     * Builds the chunk packet for an initial load and masks hidden resources in it; does not mutate the world.
     *
     * @param level server world owning the chunk and thread
     * @param chunk chunk to be sent to clients
     * @param lightEngine server light engine used to build the packet
     * @param skyBits sky-light section mask
     * @param blockBits block-light section mask
     * @return the chunk packet with hidden resources concealed when enabled, otherwise the vanilla packet
     */
    public static ClientboundLevelChunkWithLightPacket createInitialChunkPacket(
            ServerLevel level, LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyBits, BitSet blockBits) {
        // This path is rejected rather than queued, because the caller needs the packet back
        // synchronously.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Official anti-Xray packet generation must run on the server thread");
        }
        ClientboundLevelChunkWithLightPacket packet =
                new ClientboundLevelChunkWithLightPacket(chunk, lightEngine, skyBits, blockBits);
        return AntiXrayConfig.enabled(level.getServer()) ? maskChunk(level, packet, chunk) : packet;
    }

    /** Re-sends protected blocks next to a changed position once they are exposed.
     *  <p>Calls from other threads are rescheduled on the server thread that owns {@code level},
     *  so player connections are never touched off-thread.</p> */
    public static void revealNeighbors(ServerLevel level, BlockPos changed) {
        if (!level.getServer().isSameThread()) {
            // The position is copied because the caller may reuse a mutable position before the
            // queued task runs.
            BlockPos observed = changed.immutable();
            level.getServer().execute(() -> revealNeighbors(level, observed));
            return;
        }
        if (!AntiXrayConfig.enabled(level.getServer())) { return; }
        // Any of the six neighbours of a changed block may have just lost a covering face, so each
        // one is rechecked.
        for (Direction direction : Direction.values()) {
            BlockPos candidate = changed.relative(direction);
            revealIfExposed(level, candidate);
        }
    }

    private static void revealLoadedBoundaries(ServerLevel level, ChunkPos loadedPosition) {
        if (!AntiXrayConfig.enabled(level.getServer())) { return; }
        LevelChunk chunk = loadedChunk(level, loadedPosition.x(), loadedPosition.z());
        if (chunk == null) { return; }
        // Only horizontal faces lie between chunks. For each face, the new chunk's edge and the
        // facing edge of a loaded neighbour are scanned, because blocks on either side may now see
        // a neighbour that counted as covered while its chunk was unloaded.
        for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            revealBoundaryFace(level, chunk, direction);
            ChunkPos adjacentPos = new ChunkPos(chunk.getPos().x() + direction.getStepX(),
                    chunk.getPos().z() + direction.getStepZ());
            LevelChunk adjacent = loadedChunk(level, adjacentPos.x(), adjacentPos.z());
            if (adjacent != null) { revealBoundaryFace(level, adjacent, direction.getOpposite()); }
        }
    }

    private static void revealBoundaryFace(ServerLevel level, LevelChunk chunk, Direction face) {
        // A value of -1 marks the axis that runs along the face. For example, EAST fixes localX at
        // 15 while z sweeps 0 to 15.
        int localX = face == Direction.WEST ? 0 : face == Direction.EAST ? 15 : -1;
        int localZ = face == Direction.NORTH ? 0 : face == Direction.SOUTH ? 15 : -1;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int sectionIndex = 0; sectionIndex < chunk.getSections().length; sectionIndex++) {
            LevelChunkSection section = chunk.getSections()[sectionIndex];
            // Null or all-air sections, and sections whose palette cannot hold a protected state,
            // are skipped.
            if (section == null || section.hasOnlyAir()
                    || !section.maybeHas(OfficialAntiXrayRules::isProtectedResource)) { continue; }
            int baseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
            // Sixteen layers times sixteen offsets visit the 256 blocks of one section face.
            for (int y = 0; y < 16; y++) for (int offset = 0; offset < 16; offset++) {
                int x = localX >= 0 ? localX : offset;
                int z = localZ >= 0 ? localZ : offset;
                if (!OfficialAntiXrayRules.isProtectedResource(section.getBlockState(x, y, z))) { continue; }
                position.set((chunk.getPos().getMinBlockX() + x), baseY + y,
                        (chunk.getPos().getMinBlockZ() + z));
                revealIfExposed(level, position);
            }
        }
    }

    /** Re-sends the real state of a protected block once it is exposed.
     *  <p>Must run on the server thread that owns {@code level}, and only touches
     *  players already tracking the chunk.</p>*/
    private static void revealIfExposed(ServerLevel level, BlockPos candidate) {
        // Positions outside build height, such as neighbours above the top section, are ignored.
        if (!level.isInsideBuildHeight(candidate)) { return; }
        LevelChunk owner = loadedChunk(level, candidate);
        // Unloaded chunks are skipped rather than loaded.
        if (owner == null) { return; }
        BlockState state = owner.getBlockState(candidate);
        if (!OfficialAntiXrayRules.isProtectedResource(state) || !isExposed(level, candidate)) { return; }
        // Shifting block coordinates right by 4 gives chunk coordinates and rounds negative values
        // down. For example, block x -1 falls in chunk -1.
        ChunkPos chunk = new ChunkPos(candidate.getX() >> 4, candidate.getZ() >> 4);
        ClientboundBlockUpdatePacket update = new ClientboundBlockUpdatePacket(candidate, state);
        for (ServerPlayer player : level.players()) {
            // Only players whose tracking view contains the chunk get the update, which replaces
            // the host block they were sent earlier.
            if (player.getChunkTrackingView().contains(chunk)) { player.connection.send(update); }
        }
    }

    private static boolean isExposed(ServerLevel level, BlockPos position) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = position.relative(direction);
            // A neighbour outside build height counts as open, so resources on the top or bottom
            // layer are never masked.
            if (!level.isInsideBuildHeight(neighbor)) { return true; }
            LevelChunk loaded = loadedChunk(level, neighbor);
            // Neighbours in unloaded chunks count as covered.
            if (loaded != null && !loaded.getBlockState(neighbor).isSolidRender()) { return true; }
        }
        // An ore enclosed by stone on all six sides returns false and stays masked; one adjacent
        // air or glass block makes it return true.
        return false;
    }

    private static LevelChunk loadedChunk(ServerLevel level, BlockPos position) {
        return loadedChunk(level, position.getX() >> 4, position.getZ() >> 4);
    }

    private static LevelChunk loadedChunk(ServerLevel level, int chunkX, int chunkZ) {
        // getChunkNow returns only chunks that are already loaded and null otherwise, so these
        // lookups never trigger loading.
        return level.getChunkSource().getChunkNow(chunkX, chunkZ);
    }
}
