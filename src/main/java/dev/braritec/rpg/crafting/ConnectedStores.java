/*
 * Turns candidate positions into a flat, unmodifiable list of container block entities, grouped
 * per distinct store as reported by StorageChestTopology.
 */
package dev.braritec.rpg.crafting;

import dev.braritec.rpg.storage.StorageChestTopology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

/**
 * Resolves the containers of connected storage blocks. A store is skipped whole when any of its
 * halves is not a container, is locked or still has an unrolled loot table.
 */
public final class ConnectedStores {
    private ConnectedStores() {}

    public static List<Container> adjacent(ServerPlayer player, BlockPos table, Predicate<BlockPos> allowed) {
        return resolve(player, Arrays.stream(Direction.values()).map(table::relative).toList(), allowed);
    }

    /**
     * Containers appear in the order of uniqueStores, and each store's halves in endpoints order.
     * A store that fails is dropped without affecting the others.
     */
    public static List<Container> resolve(ServerPlayer player, Iterable<BlockPos> candidates, Predicate<BlockPos> allowed) {
        List<Container> result = new ArrayList<>();
        for (BlockPos pos : StorageChestTopology.uniqueStores(player.level(), candidates, allowed)) {
            List<BlockPos> halves = StorageChestTopology.endpoints(player.level(), pos);
            List<Container> store = new ArrayList<>();
            for (BlockPos half : halves) {
                // Clearing before breaking discards halves already added for this store, so a
                // multi-part store never contributes only some of its parts.
                if (!(player.level().getBlockEntity(half) instanceof BaseContainerBlockEntity chest) || chest.isLocked()) {
                    store.clear(); break;
                }
                if (chest instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null) {
                    store.clear(); break;
                }
                store.add(chest);
            }
            result.addAll(store);
        }
        // Never returns null; when no store is usable the list is empty.
        return List.copyOf(result);
    }
}
