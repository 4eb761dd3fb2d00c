/*
 * Checks whether an item stack may be transferred by going through it and every stack nested in
 * container or bundle contents, breadth-first, and rejecting it if any of them is marked
 * temporary.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.classarena.ArenaBuilds;

import java.util.ArrayDeque;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

public final class EquipmentBoundary {
	public static boolean transferable(ItemStack stack) {
		ArrayDeque<ItemStack> q = new ArrayDeque<>();
		q.add(stack);
		int visited = 0;
		while (!q.isEmpty()) {
			// Too many nested stacks are treated as not transferable
			if (++visited > 4096) return false;
			ItemStack next = q.removeFirst();
			if (MechanicalRules.TEMPORARY.matches(ArenaBuilds.temporary(next))) return false;
			ItemContainerContents c = next.get(DataComponents.CONTAINER);
			// Nested stacks are queued, so containers inside bundles, and bundles inside
			// containers, are checked at every depth.
			if (c != null) c.nonEmptyItems().forEach(item -> q.addLast(item.create()));
			BundleContents b = next.get(DataComponents.BUNDLE_CONTENTS);
			if (b != null) b.items().forEach(item -> q.addLast(item.create()));
		}
		return true;
	}

	private EquipmentBoundary() {}
}
