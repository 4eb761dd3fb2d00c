/*
 * Stamps four braritec_rpg foods with a freshness record under the forest_freshness custom data
 * key, then checks, extends and removes it. prepared writes schema, origin, batch and expires
 * using the per-server FreshnessConfig and FreshnessClock. fresh and normalize test that record
 * against the clock's origin and current time, cool pushes expires forward, and strip removes the
 * record and the added lore line. Every method that reads the clock leaves the stack as it was
 * when the clock cannot be loaded.
 */
package dev.braritec.rpg.nutrition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class Freshness {
	public static final String KEY = "forest_freshness";
	private static final Set<String> FOODS = Set.of(
			"garden_stew", "fishermans_chowder", "berry_porridge", "country_breakfast");
	private static final Component LORE = Component.translatableWithFallback(
			"freshness.braritec_rpg.lore",
			"Fresco para encargos; se conserva en un barril junto a hielo.")
			.withStyle(ChatFormatting.GRAY);

	public static boolean eligible(ItemStack stack) {
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return id.getNamespace().equals("braritec_rpg") && FOODS.contains(id.getPath()) && !stack.isEmpty();
	}

	/**
	 * Returns an empty compound when there is no custom data or no such key; a caller that changes
	 * the result must store it back with CustomData.update, as cool does.
	 */
	public static CompoundTag data(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getCompoundOrEmpty(KEY);
	}

	public static boolean marked(ItemStack stack) {
		return eligible(stack) && data(stack).getIntOr("schema", 0) == 1;
	}

	/**
	 * Changes and returns the given stack, leaving it untouched when it is ineligible, already
	 * carries the key in any form, the config is missing or disabled, or the clock is unavailable.
	 */
	public static ItemStack prepared(MinecraftServer server, ItemStack result) {
		if (!eligible(result) || result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().contains(KEY)) return result;
		FreshnessConfig cfg = FreshnessConfig.get(server).filter(FreshnessConfig::enabled).orElse(null);
		if (cfg == null) return result;
		FreshnessClock clock = FreshnessClock.get(server).orElse(null);
		if (clock == null) return result;
		long now = clock.now(server);
		// Rounds down to a multiple of batchTicks: with now 5000 and batchTicks 1200, batch is
		// 4800 and, with lifetimeTicks 48000, expires is 52800.
		long batch = now / cfg.batchTicks() * cfg.batchTicks();
		CompoundTag value = new CompoundTag();
		value.putInt("schema", 1);
		value.putString("origin", clock.origin);
		value.putLong("batch", batch);
		value.putLong("expires", batch + cfg.lifetimeTicks());
		CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.put(KEY, value));
		ArrayList<Component> lines = new ArrayList<>(
				result.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
		if (!lines.contains(LORE)) lines.add(LORE);
		result.set(DataComponents.LORE, new ItemLore(lines));
		return result;
	}

	public static boolean fresh(MinecraftServer server, ItemStack stack) {
		if (!marked(stack) || FreshnessConfig.get(server).filter(FreshnessConfig::enabled).isEmpty()) return false;
		CompoundTag value = data(stack);
		FreshnessClock clock = FreshnessClock.get(server).orElse(null);
		if (clock == null) return false;
		long now = clock.now(server);
		long batch = value.getLongOr("batch", -1);
		long expires = value.getLongOr("expires", -1);
		// The origin must match this world's clock, batch must lie between 0 and now, expiry must
		// still be ahead, and the window may span at most 768000 ticks; a missing batch or expires
		// reads as -1 and fails.
		return value.getStringOr("origin", "").equals(clock.origin)
				&& batch >= 0 && batch <= now && expires > now
				&& expires - batch <= 768000;
	}

	/**
	 * Runs the same test as fresh but ignores whether the config is enabled, and returns true
	 * exactly when it stripped a marked stack that failed.
	 */
	public static boolean normalize(MinecraftServer server, ItemStack stack) {
		if (!marked(stack)) return false;
		CompoundTag value = data(stack);
		FreshnessClock clock = FreshnessClock.get(server).orElse(null);
		if (clock == null) return false;
		long now = clock.now(server);
		long batch = value.getLongOr("batch", -1);
		long expires = value.getLongOr("expires", 0);
		if (value.getStringOr("origin", "").equals(clock.origin)
				&& batch >= 0 && batch <= now && expires > now && expires - batch <= 768000) {
			return false;
		}
		strip(stack);
		return true;
	}

	public static void strip(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.remove(KEY);
		// Once nothing else remains, the item's default custom data, and below its default lore,
		// are set in place of an empty component.
		if (tag.isEmpty()) stack.set(DataComponents.CUSTOM_DATA, stack.getItem()
				.components().get(DataComponents.CUSTOM_DATA));
		else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		List<Component> lines = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()
				.stream().filter(line -> !line.equals(LORE)).toList();
		if (lines.isEmpty()) stack.set(DataComponents.LORE,
				stack.getItem().components().get(DataComponents.LORE));
		else stack.set(DataComponents.LORE, new ItemLore(lines));
	}

	public static boolean cool(MinecraftServer server, ItemStack stack, long observedLoadedTicks, int divisor) {
		if (!marked(stack) || observedLoadedTicks < 1 || observedLoadedTicks > 4096) return normalize(server, stack);
		CompoundTag value = data(stack);
		FreshnessClock clock = FreshnessClock.get(server).orElse(null);
		if (clock == null) return false;
		long now = clock.now(server);
		long expires = value.getLongOr("expires", 0);
		long batch = value.getLongOr("batch", -1);
		// A record that had already expired before the observed span began earns no credit and
		// goes to normalize.
		if (!value.getStringOr("origin", "").equals(clock.origin)
				|| batch < 0 || batch > now || expires - batch > 768000 || expires < now - observedLoadedTicks) {
			return normalize(server, stack);
		}
		// Credits all but one divisor-th of the observed ticks: 200 ticks with divisor 4 gives
		// 200*3/4 = 150, and the new expiry never passes batch + 768000.
		long credit = observedLoadedTicks * (divisor - 1) / divisor;
		value.putLong("expires", Math.min(batch + 768000, expires + credit));
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(KEY, value));
		// Strips the stack if the updated record still fails the test, yet true is returned either
		// way.
		normalize(server, stack);
		return true;
	}
	private Freshness() {}
}
