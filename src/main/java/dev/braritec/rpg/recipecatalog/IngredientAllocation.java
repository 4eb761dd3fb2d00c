/*
 * Works out how many units of each recipe ingredient the stock cannot cover when one stock item
 * may satisfy several ingredients. Each need is split into single units that are matched to stock
 * items by augmenting paths, so an earlier unit can be moved to another alternative to make room.
 */
package dev.braritec.rpg.recipecatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IngredientAllocation {
	public record Need(List<Integer> alternatives, int count) {
		public Need {
			alternatives = List.copyOf(alternatives);
			if (count < 0 || count > 64) {
				throw new IllegalArgumentException("Ingredient count");
			}
		}
	}

	public static int[] missing(List<Need> needs, Map<Integer, Integer> stock) {
		Map<Integer, List<Integer>> owners = new HashMap<>();
		ArrayList<Integer> unitNeeds = new ArrayList<>();
		for (int i = 0; i < needs.size(); i++) {
			for (int j = 0; j < needs.get(i).count(); j++) {
				unitNeeds.add(i);
			}
		}
		int[] missing = new int[needs.size()];
		for (int unit = 0; unit < unitNeeds.size(); unit++) {
			if (!assign(unit, unitNeeds, needs, stock, owners, new HashSet<>())) {
				missing[unitNeeds.get(unit)]++;
			}
		}
		return missing;
	}

	private static boolean assign(int unit, List<Integer> unitNeeds, List<Need> needs,
			Map<Integer, Integer> stock, Map<Integer, List<Integer>> owners, Set<Integer> seen) {
		// For example, need A accepts items 1 or 2, need B only item 1, with one of each in stock;
		// A takes 1, then B finds 1 full, moves A to 2 and takes 1, leaving nothing missing.
		for (int item : needs.get(unitNeeds.get(unit)).alternatives()) {
			if (!seen.add(item) || stock.getOrDefault(item, 0) <= 0) {
				continue;
			}
			List<Integer> assigned = owners.computeIfAbsent(item, ignored -> new ArrayList<>());
			if (assigned.size() < stock.get(item)) {
				assigned.add(unit);
				return true;
			}
			for (int i = 0; i < assigned.size(); i++) {
				if (assign(assigned.get(i), unitNeeds, needs, stock, owners, seen)) {
					assigned.set(i, unit);
					return true;
				}
			}
		}
		return false;
	}

	private IngredientAllocation() {
	}
}
