/*
 * Splits a search query into normalized words and matches descriptions that contain every word.
 */
package dev.braritec.rpg.inventory;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public record InventorySearchText(List<String> words) {
	public InventorySearchText {
		words = List.copyOf(words);
	}

	public static InventorySearchText query(String value) {
		// Input is cut to 80 characters before it is normalized; a blank query yields no words,
		// and matches then always returns false.
		String text = normalize(value.length() > 80 ? value.substring(0, 80) : value).strip();
		return new InventorySearchText(text.isEmpty() ? List.of() : Arrays.asList(text.split("\\s+")));
	}

	public boolean active() {
		return !words.isEmpty();
	}

	public boolean matches(String normalizedDescription) {
		return active() && words.stream().allMatch(normalizedDescription::contains);
	}

	public static String normalize(String text) {
		// Lowercases, decomposes to NFD, drops combining marks and turns underscores into spaces,
		// so "Épée_Rouge" becomes "epee rouge".
		return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
			.replaceAll("\\p{M}", "")
			.replace('_', ' ');
	}
}
