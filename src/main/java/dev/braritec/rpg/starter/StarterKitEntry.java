/*
 * Holds one validated kit stack. Its constructor rejects counts outside the item's own range and
 * enchantments the item does not list, so every entry a plan holds is one the kit may give.
 */
package dev.braritec.rpg.starter;

import java.util.Optional;

public record StarterKitEntry(
	StarterKitItem item,
	int count,
	Optional<StarterKitItem.Enchantment> enchantment,
	int enchantmentLevel
) {
	public StarterKitEntry {
		if (item == null || enchantment == null) {
			throw new IllegalArgumentException("Starter entry fields cannot be null");
		}
		if (count < item.minimumCount() || count > item.maximumCount()) {
			throw new IllegalArgumentException("Starter stack count is outside its allowlist");
		}
		// An absent enchantment requires level 0; a present one needs level 1 or 2 and support
		// from the item.
		if (enchantment.isEmpty()) {
			if (enchantmentLevel != 0) {
				throw new IllegalArgumentException("Unenchanted starter item must use level zero");
			}
		} else if (enchantmentLevel < 1 || enchantmentLevel > 2
			|| !item.supports(enchantment.orElseThrow())) {
			throw new IllegalArgumentException("Invalid starter enchantment");
		}
	}

	public static StarterKitEntry plain(StarterKitItem item, int count) {
		return new StarterKitEntry(item, count, Optional.empty(), 0);
	}

	/**
	 * Keeps the item and count and goes back through the constructor, so an unsupported pick
	 * throws.
	 */
	public StarterKitEntry enchanted(StarterKitItem.Enchantment selected, int level) {
		return new StarterKitEntry(item, count, Optional.of(selected), level);
	}
}
