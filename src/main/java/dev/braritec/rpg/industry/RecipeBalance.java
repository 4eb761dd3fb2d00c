/*
 * Loads, once at class initialisation, a table from a bundled JSON resource that maps item ids to
 * the bench tier they need, and answers tier questions about items, neighbouring blocks and
 * smithing results. Loading throws IllegalStateException if the resource is absent or unreadable,
 * or if it holds a tier outside 0 to 7. The class therefore cannot initialise with a bad file
 * instead of falling back to an empty table.
 */
package dev.braritec.rpg.industry;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RecipeBalance {
	private static final Map<String, Integer> OUTPUTS = load();

	private static Map<String, Integer> load() {
		InputStream stream = RecipeBalance.class.getResourceAsStream("/data/braritec_rpg/balance/workstations.json");
		if (stream == null) {
			throw new IllegalStateException("Missing manufacturing policy");
		}
		try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			Map<String, Integer> result = new TreeMap<>();
			// Keys come from the "outputs" object, and each value must be an integer tier; the
			// TreeMap is only an intermediate before the immutable copy.
			JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("outputs").entrySet().forEach(entry -> {
				int tier = entry.getValue().getAsInt();
				if (tier < 0 || tier > 7) {
					throw new IllegalStateException("Invalid station: " + entry.getKey());
				}
				result.put(entry.getKey(), tier);
			});
			return Map.copyOf(result);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int required(ItemStack stack) {
		// Items absent from the table give -1, so callers can tell an unlisted item from one
		// listed with tier 0.
		return OUTPUTS.getOrDefault(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), -1);
	}

	/**
	 * Takes the highest IndustryCatalog tier among the six face neighbours and skips positions
	 * whose chunk is not loaded; with no tiered neighbour the result is 0.
	 */
	public static int adjacentTier(Level level, BlockPos pos) {
		int tier = 0;
		for (Direction face : Direction.values()) {
			BlockPos at = pos.relative(face);
			if (level.hasChunkAt(at)) {
				tier = Math.max(tier, IndustryCatalog.tier(level.getBlockState(at)));
			}
		}
		return tier;
	}

	/**
	 * An empty result needs no tier, and the starsteel reinforcement addition always needs tier 5.
	 * A result that is the same item as the base needs none, and every other result defers to
	 * BenchRules.
	 */
	public static int smithingRequired(ItemStack base, ItemStack addition, ItemStack result) {
		if (result.isEmpty()) {
			return 0;
		}
		if (BuiltInRegistries.ITEM.getKey(addition.getItem()).toString().equals("braritec_rpg:starsteel_reinforcement")) {
			return 5;
		}
		return ItemStack.isSameItem(base, result) ? 0 : BenchRules.required(result);
	}

	public static boolean craftOnly(ItemStack stack) {
		String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		return BenchRules.required(stack) > 0 || Set.of(
				"minecraft:chorus_fruit", "minecraft:popped_chorus_fruit", "minecraft:chorus_flower",
				"minecraft:shulker_shell", "minecraft:elytra", "braritec_rpg:chorus_crystal",
				"braritec_rpg:resonant_upgrade_smithing_template").contains(id)
				|| id.endsWith("chorus_crystal_ore");
	}

	private RecipeBalance() {}
}
