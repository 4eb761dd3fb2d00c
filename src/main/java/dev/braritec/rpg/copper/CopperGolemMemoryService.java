/*
 * Stores each copper golem's chest memory and carried-item receipt in persistent attachments and
 * applies them to the golem. remember, recordPickup, allowsDeposit and recordDeposit read or
 * update the attachments. restore runs when an entity loads and every 200 ticks per level. It
 * re-registers the origin of a carried item with TransportOrigins, prunes chests that are gone,
 * and writes the remaining positions, in cursor order, into the brain's VISITED_BLOCK_POSITIONS
 * memory.
 */
package dev.braritec.rpg.copper;

import dev.braritec.rpg.industry.TransportOrigins;
import dev.braritec.rpg.storage.StorageChestBlock;
import dev.braritec.rpg.territory.BeaconTerritoryBoundary;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.entity.EntityTypeTest;

public final class CopperGolemMemoryService {
    private static boolean initialized;

    private CopperGolemMemoryService() {
    }

    /**
     * The flag stops the listeners from being registered twice if initialize is called again.
     */
    public static void initialize() { if (initialized) return; initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register(CopperGolemMemoryService::restore);
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            // Runs only when game time is a multiple of 200 and then covers every copper golem the
            // level returns.
            if (level.getGameTime() % 200L != 0L) return;
            for (var golem : level.getEntities(EntityTypeTest.forClass(CopperGolem.class), ignored -> true)) restore(golem, level);
        });
    }

    /**
     * Ignores null, unloaded or unsupported positions. A double chest is stored under one
     * canonical half, so both halves share one entry. The tick stored is the level's game time.
     */
    public static void remember(CopperGolem golem, BlockPos rawPos) { if (rawPos == null || !(golem.level() instanceof ServerLevel level) || !level.isLoaded(rawPos) || !isSupportedChest(level.getBlockState(rawPos))) return; BlockPos pos = canonical(level, rawPos); CopperGolemChestMemory current = golem.getAttachedOrElse(CopperGolemMemoryAttachments.CHESTS, CopperGolemChestMemory.empty()); golem.setAttached(CopperGolemMemoryAttachments.CHESTS, current.remember(pos, level.getGameTime())); }

    /**
     * Only a single-item stack opens a receipt, which matches the record's rule that a source
     * needs a count of 1. Any other stack leaves the existing receipt as it is.
     */
    public static void recordPickup(CopperGolem golem, BlockPos source, ItemStack carried) { if (carried.isEmpty() || carried.getCount() != 1) return; String itemId = String.valueOf(BuiltInRegistries.ITEM.getKey(carried.getItem())); CopperGolemTransportData data = golem.getAttachedOrElse(CopperGolemMemoryAttachments.TRANSPORT, CopperGolemTransportData.empty()); golem.setAttached(CopperGolemMemoryAttachments.TRANSPORT, data.begin(source, itemId)); }

    /**
     * With no receipt, or no source, there is nothing to restrict, so the deposit is allowed.
     * Otherwise the territory check between source and destination decides, and a non-server level
     * refuses.
     */
    public static boolean allowsDeposit(CopperGolem golem, BlockPos destination) { var data = golem.getAttached(CopperGolemMemoryAttachments.TRANSPORT); if (data == null || data.source().isEmpty()) return true; return golem.level() instanceof ServerLevel level && BeaconTerritoryBoundary.allowsTransfer(level, data.source().orElseThrow(), destination); }

    /**
     * The receipt is closed only once the main hand is empty, so a deposit that leaves items in
     * hand keeps the source.
     */
    public static void recordDeposit(CopperGolem golem) { if (!golem.getMainHandItem().isEmpty()) return; var data = golem.getAttached(CopperGolemMemoryAttachments.TRANSPORT); if (data == null || data.source().isEmpty()) return; golem.setAttached(CopperGolemMemoryAttachments.TRANSPORT, data.complete()); }

    private static void restore(Entity entity, ServerLevel level) {
        if (!(entity instanceof CopperGolem golem)) return;
        var receipt = golem.getAttached(CopperGolemMemoryAttachments.TRANSPORT);
        // Re-registers the origin only while the golem still holds something, pairing the stored
        // position with the current level's dimension.
        if (!golem.getMainHandItem().isEmpty() && receipt != null && receipt.source().isPresent()) TransportOrigins.get(level).remember(golem.getUUID(), GlobalPos.of(level.dimension(), receipt.source().orElseThrow()));

        CopperGolemChestMemory memory = golem.getAttached(CopperGolemMemoryAttachments.CHESTS);
        if (memory == null || memory.entries().isEmpty()) return;
        // Unloaded positions are kept because their block cannot be read. Only loaded positions
        // that are no longer supported chests are dropped.
        List<BlockPos> valid = memory.entries().stream().map(CopperChestEntry::pos)
            .filter(pos -> !level.isLoaded(pos) || isSupportedChest(level.getBlockState(pos))).toList();
        CopperGolemChestMemory cleaned = memory.retain(valid);
        // Writes back only on change, because retain returns the same instance when nothing was
        // pruned.
        if (!cleaned.equals(memory)) golem.setAttached(CopperGolemMemoryAttachments.CHESTS, cleaned);
        // LinkedHashSet keeps the cursor order from entriesFromCursor.
        Set<GlobalPos> visited = new LinkedHashSet<>();
        for (CopperChestEntry entry : cleaned.entriesFromCursor()) visited.add(new GlobalPos(level.dimension(), entry.pos()));
        // Replaces the brain memory with an expiry of 6000 ticks. An empty set is never written.
        if (!visited.isEmpty()) golem.getBrain().setMemoryWithExpiry(MemoryModuleType.VISITED_BLOCK_POSITIONS, visited, 6_000L);
    }

    private static BlockPos canonical(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Blocks that are not ChestBlock, and single chests, keep their own position.
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return pos.immutable();
        BlockPos connected = ChestBlock.getConnectedBlockPos(pos, state);
        // The half with the smaller packed asLong value is chosen, so either half of the same
        // double chest yields the same key.
        return connected.asLong() < pos.asLong() ? connected.immutable() : pos.immutable();
    }

    private static boolean isSupportedChest(BlockState state) {
        return state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(BlockTags.COPPER_CHESTS)
            || state.getBlock() instanceof StorageChestBlock;
    }
}
