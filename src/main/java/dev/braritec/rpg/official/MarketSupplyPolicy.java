/*
 * Loads the market's item allowlist once, at class initialization, from a bundled JSON resource
 * and answers membership queries. The file must declare version 1 and hold a groups object whose
 * values are arrays of ids. Groups only organise the file: all ids merge into one sorted,
 * unmodifiable set.
 */
package dev.braritec.rpg.official;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** Data-authored allowlist of the item ids the market may supply. */
public final class MarketSupplyPolicy {
	private static final Set<String> ITEMS = load();

	private static Set<String> load() {
		InputStream stream = MarketSupplyPolicy.class
				.getResourceAsStream("/data/braritec_rpg/balance/market_supplies.json");
		// Any load failure throws during class initialization, so the first use of the class fails
		// instead of running with a partial or empty list.
		if (stream == null) throw new IllegalStateException("Missing market supply policy");
		try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			if (root.get("version").getAsInt() != 1) throw new IllegalStateException("Unknown market supply policy");
			var result = new TreeSet<String>();
			for (var group : root.getAsJsonObject("groups").entrySet()) {
				for (JsonElement element : group.getValue().getAsJsonArray()) {
					String id = element.getAsString();
					// Ids must be lowercase and in the minecraft or braritec_rpg namespace. An
					// id that appears in two groups counts as a duplicate and fails the load.
					if (!id.matches("(minecraft|braritec_rpg):[a-z0-9_]+") || !result.add(id)) {
						throw new IllegalStateException("Invalid or duplicate market supply: " + id);
					}
				}
			}
			if (result.isEmpty()) throw new IllegalStateException("Empty market supply policy");
			return Collections.unmodifiableSet(result);
		} catch (IOException e) {
			throw new IllegalStateException("Unreadable market supply policy", e);
		}
	}

	public static boolean allows(String itemId) { return ITEMS.contains(itemId); }
	/**
	 * Returns the shared unmodifiable view, so callers cannot change the policy.
	 */
	public static Set<String> items() { return ITEMS; }
	private MarketSupplyPolicy() { }
}
