/*
 * Merges the non-empty stacks of several containers into one total per InventoryItemKey and
 * returns the groups largest first. Keys are counted in first-seen order, and the stable sort by
 * descending count, then case-insensitive hover name, keeps that order for full ties.
 */
package dev.braritec.rpg.archive;

import dev.braritec.rpg.inventory.InventoryItemKey;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class ArchiveItemGroups {
    public record Group(ItemStack sample, int count) {}

    private ArchiveItemGroups() {
    }

    public static List<Group> collect(List<Container> containers) {
        var counts = new LinkedHashMap<InventoryItemKey, Integer>();
        for (var container : containers) {
            for (int index = 0; index < container.getContainerSize(); index++) {
                var stack = container.getItem(index);
                if (!stack.isEmpty()) {
                    // Two containers holding 64 and 10 of equal-keyed stacks yield one group of
                    // 74; addExact throws ArithmeticException instead of wrapping past
                    // Integer.MAX_VALUE.
                    counts.merge(new InventoryItemKey(stack), stack.getCount(), Math::addExact);
                }
            }
        }
        // Throwing here means a returned list never has more groups than a snapshot may carry.
        if (counts.size() > ArchiveSnapshotParts.MAX_ENTRIES) {
            throw new IllegalStateException("Archive exceeds physical capacity contract");
        }
        return counts.entrySet().stream()
                .map(entry -> new Group(entry.getKey().sample(), entry.getValue()))
                .sorted(Comparator.comparingInt(Group::count).reversed()
                        .thenComparing(group -> group.sample().getHoverName().getString(),
                                String.CASE_INSENSITIVE_ORDER))
                .toList();
    }
}
