/*
 * Resolves chest positions to the blocks that form one storage. A single chest is one position. A
 * double chest is two positions, listed in a fixed order so either half gives the same first
 * entry, and uniqueStores uses that entry to count each storage once.
 */
package dev.braritec.rpg.storage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class StorageChestTopology {
    private StorageChestTopology() {}

    public static boolean isArchiveChest(BlockState state) {
        return state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.getBlock() instanceof StorageChestBlock;
    }

    public static List<BlockPos> endpoints(ServerLevel level, BlockPos raw) {
        // Unloaded or missing positions give an empty list rather than loading chunks.
        if (raw == null || !level.isLoaded(raw)) return List.of();
        BlockState state = level.getBlockState(raw);
        if (!isArchiveChest(state)) return List.of();
        if (state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return List.of(raw.immutable());
        BlockPos other = ChestBlock.getConnectedBlockPos(raw, state);
        if (!level.isLoaded(other)) return List.of();
        BlockState next = level.getBlockState(other);
        // Both halves must agree on block, facing and opposite type, and each must point back at
        // the other; otherwise the pair is treated as broken and left out.
        if (!next.is(state.getBlock())
                || next.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING)
                || next.getValue(ChestBlock.TYPE) != state.getValue(ChestBlock.TYPE).getOpposite()
                || !ChestBlock.getConnectedBlockPos(other, next).equals(raw)) return List.of();
        // Ordering by packed position makes the first entry the same whichever half was passed in.
        return raw.asLong() < other.asLong() ? List.of(raw.immutable(), other) : List.of(other, raw.immutable());
    }

    public static List<BlockPos> uniqueStores(ServerLevel level, Iterable<BlockPos> positions, Predicate<BlockPos> allowed) {
        LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        for (BlockPos raw : positions) {
            List<BlockPos> endpoints = endpoints(level, raw);
            // A storage counts only when every half passes the filter, and LinkedHashSet keeps the
            // first time each was seen.
            if (!endpoints.isEmpty() && endpoints.stream().allMatch(allowed)) unique.add(endpoints.getFirst());
        }
        return List.copyOf(unique);
    }
}
