/*
 * Loads, once at class initialization, a bundled JSON table that maps a result item id to a
 * material item and count. It uses that table to add the material as the second cost of eligible
 * merchant offers. A missing file, wrong schema or invalid entry throws during class
 * initialization, so the class cannot be used with a bad table.
 */
package dev.braritec.rpg.economy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

public final class EquipmentTradeCosts {
	/**
	 * Material item id and how many of it an offer requires.
	 */
	public record Cost(String id, int count) {}

	/** Implemented on merchant offers to set their second (material) cost. */
	public interface MutableSecondCost {
		void forest$setMaterialCost(Optional<ItemCost> materialCost);
	}

	private static final Map<String, Cost> COSTS = load();

	private EquipmentTradeCosts() {}

	public static Map<String, Cost> specs() {
		// The returned map is immutable.
		return COSTS;
	}

	private static Map<String, Cost> load() {
		InputStream stream = EquipmentTradeCosts.class.getResourceAsStream("/data/braritec_rpg/reward_policy/equipment_trade_costs.json");
		if (stream == null) throw new IllegalStateException("Missing equipment trade policy");
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			// Expects {"schema":1,"costs":{"<result id>":{"id":"<material id>","count":n}}}; each
			// count must be 1 to 64 and both ids must parse as identifiers.
			if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("Unsupported trade policy");
			LinkedHashMap<String, Cost> result = new LinkedHashMap<>();
			root.getAsJsonObject("costs").entrySet().forEach(entry -> {
				JsonObject data = entry.getValue().getAsJsonObject();
				Cost cost = new Cost(data.get("id").getAsString(), data.get("count").getAsInt());
				if (cost.count() < 1 || cost.count() > 64 || Identifier.tryParse(cost.id()) == null || Identifier.tryParse(entry.getKey()) == null)
					throw new IllegalStateException("Invalid trade material cost");
				result.put(entry.getKey(), cost);
			});
			return Map.copyOf(result);
		} catch (IOException failure) {
			throw new IllegalStateException("Unreadable trade policy", failure);
		}
	}

	public static boolean migrate(MerchantOffer offer) {
		// Only offers with no second cost whose first cost is emeralds qualify, and only when the
		// result is a single item listed under its full namespaced id. Returns false otherwise and
		// leaves the offer unchanged.
		if (offer.getItemCostB().isPresent() || !offer.getBaseCostA().is(Items.EMERALD)) return false;
		Cost cost = COSTS.get(BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()).toString());
		if (cost == null || offer.getResult().getCount() != 1) return false;
		Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(cost.id()));
		// An id that parses but names no registered item resolves to air, so it is rejected here
		// rather than becoming an air cost.
		if (item == Items.AIR) throw new IllegalStateException("Unregistered trade material " + cost.id());
		((MutableSecondCost) offer).forest$setMaterialCost(Optional.of(new ItemCost(item, cost.count())));
		return true;
	}
}
