/*
 * Holds a kit's entries as an immutable copy and rejects null, duplicate categories or a missing
 * food stack. A plan therefore has one to five entries, with food always present.
 */
package dev.braritec.rpg.starter;

import java.util.EnumSet;
import java.util.List;

public record StarterKitPlan(List<StarterKitEntry> entries) {
	public StarterKitPlan {
		if (entries == null) {
			throw new IllegalArgumentException("Starter entries cannot be null");
		}
		entries = List.copyOf(entries);
		var categories = EnumSet.noneOf(StarterKitItem.Category.class);
		for (StarterKitEntry entry : entries) {
			if (entry == null || !categories.add(entry.item().category())) {
				throw new IllegalArgumentException("Starter plan repeats a category");
			}
		}
		if (!categories.contains(StarterKitItem.Category.FOOD)) {
			throw new IllegalArgumentException("Starter plan must contain one humble food stack");
		}
	}

	/**
	 * Scans the entries; at most one can match.
	 */
	public boolean has(StarterKitItem.Category category) {
		return entries.stream().anyMatch(entry -> entry.item().category() == category);
	}
}
