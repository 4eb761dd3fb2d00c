/*
 * Builds the in-game forging manual from recipes on the running server and balance values from
 * ForgingConfig. recipe() turns one shaped or shapeless crafting recipe into a result line, one
 * line per distinct ingredient set with its count, and the bench required. document() puts
 * together an introduction, every MaterialStations specialist with its live rates, and three
 * electric machines, calling recipe() for each. A recipe that cannot be shown becomes a
 * recipe_missing line instead of an error.
 */
package dev.braritec.rpg.industry.forging;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/** In-game progression manual generated from live data. */
public final class ForgeWorkshopHelp {
	/**
	 * All manual keys sit under the help. prefix of MaterialStations.text.
	 */
	private static MutableComponent text(String key, Object... args) {
		return MaterialStations.text("help." + key, args);
	}

	/** Reads the server recipe book and renders one aggregated shaped or shapeless recipe. */
	public static Component recipe(ServerPlayer player, String id) {
		ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, Identifier.parse(id));
		var holder = player.level().getServer().getRecipeManager().byKey(key);
		if (holder.isEmpty()) return text("recipe_missing", id);
		RecipeDisplay display = holder.get().value().display().stream().findFirst().orElse(null);
		if (display == null) return text("recipe_missing", id);
		List<SlotDisplay> slots = display instanceof ShapedCraftingRecipeDisplay shaped ? shaped.ingredients()
				: display instanceof ShapelessCraftingRecipeDisplay shapeless ? shapeless.ingredients() : List.of();
		// Only grids of one to nine slots are shown; other display kinds fall through to an empty
		// list and are rejected here.
		if (slots.size() > 9 || slots.isEmpty()) return text("recipe_missing", id);
		ContextMap context = SlotDisplayContext.fromLevel(player.level());
		ItemStack result = display.result().resolveForFirstStack(context);
		if (result.isEmpty()) return text("recipe_missing", id);
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		HashMap<String, Component> descriptions = new HashMap<>();
		for (SlotDisplay slot : slots) {
			List<ItemStack> options = slot.resolveForStacks(context);
			// Slots that resolve to nothing, such as blank cells of a shaped grid, are skipped.
			if (options.isEmpty()) continue;
			List<String> ids = options.stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString())
					.distinct().sorted().toList();
			// Slots that accept the same item set share one key built from the sorted, distinct
			// item ids, so four slots taking the same ingot collapse into one line counted 4; the
			// LinkedHashMap keeps the order in which each set first appeared.
			String identity = String.join("|", ids);
			counts.merge(identity, 1, Integer::sum);
			MutableComponent names = Component.empty();
			// At most six option names are listed, followed by an ellipsis when there are more.
			for (int i = 0; i < Math.min(6, options.size()); i++) {
				if (i > 0) names.append(" / ");
				names.append(options.get(i).getHoverName());
			}
			if (options.size() > 6) names.append(" / …");
			descriptions.put(identity, names);
		}
		MutableComponent out = text("recipe", result.getCount(), result.getHoverName());
		for (var entry : counts.entrySet()) {
			out.append("\n").append(text("ingredient", entry.getValue(), descriptions.get(entry.getKey())));
		}
		// Tier 0 means an ordinary crafting table; tier n names the block of
		// IndustryCatalog.BENCHES entry n - 1, so tier 1 is the first bench.
		int tier = BenchRules.required(result);
		return out.append("\n").append(text("bench", tier == 0 ? Items.CRAFTING_TABLE.getDefaultInstance().getHoverName()
				: Component.translatable("block.braritec_rpg." + IndustryCatalog.BENCHES.get(tier - 1).id())));
	}

	public static Component document(ServerPlayer player) {
		MutableComponent out = text("intro").append("\n\n").append(text("initial")).append("\n")
				.append(recipe(player, "braritec_rpg:electric_millstone"));
		out.append("\n\n").append(text("specialists"));
		// An empty Optional means the config failed to load; non-iron stations then show no live
		// rates and are flagged with state.1.
		Optional<ForgingConfig> configured = ForgingConfig.get(player.level().getServer());
		for (MaterialStations.Spec specialist : MaterialStations.ALL) {
			out.append("\n\n").append(BuiltInRegistries.BLOCK.getValue(specialist.id()).getName());
			ForgingConfig.Material balance = configured.map(c -> c.materials().get(specialist.material())).orElse(null);
			if (specialist.family() == MaterialStations.Family.ANVIL) {
				// The iron anvil is always shown at 1.0 wear and 1.0 experience, even without a
				// config; other anvils show the configured percentages over 100, so wear 80 reads
				// as 0.8.
				boolean iron = specialist.material().equals("iron");
				if (iron || balance != null) {
					out.append("\n").append(MaterialStations.text("anvil_rates",
							iron ? 1.0 : balance.wear() / 100.0,
							iron ? 1.0 : balance.experience() / 100.0));
				}
			} else if (balance != null) {
				// Furnace-family stations show speed and fuel instead, so speed 170 and fuel 115
				// read as 1.7 and 1.15.
				out.append("\n").append(MaterialStations.text("rates", balance.speed() / 100.0, balance.fuel() / 100.0));
			}
			if (configured.isEmpty() && !specialist.material().equals("iron")) {
				out.append("\n").append(MaterialStations.text("state.1"));
			}
			// For the iron anvil, whose id is minecraft:anvil, this looks up that recipe.
			out.append("\n").append(recipe(player, specialist.id().toString()));
		}
		out.append("\n\n").append(text("advanced"));
		for (String id : List.of("electric_thermal_generator", "electric_battery_basic", "electric_distributor")) {
			out.append("\n\n").append(recipe(player, "braritec_rpg:" + id));
		}
		return out.append("\n\n").append(text("expedition")).append("\n").append(MaterialStations.text("upgrade_empty"));
	}

	private ForgeWorkshopHelp() {
	}
}
