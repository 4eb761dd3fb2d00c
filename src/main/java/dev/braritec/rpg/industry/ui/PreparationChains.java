/*
 * Builds translated planning documents for three fixed preparation chains and shows them through
 * context action menus. open lists the chains, and each entry calls view at one lot. view offers
 * the document, a lot toggle and a way back. document compares the player's accessible
 * main-inventory items with requirements scaled by lots. Quantities come from the "forest" build
 * plan, a fixed infrastructure list, the millstone flour and dough recipes, and the mill config.
 * Every entry point rechecks valid, so dead, spectating or unauthorized players get nothing or a
 * permission status.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.adventure.ContextJournal;
import dev.braritec.rpg.building.BuildExamples;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mill.MillConfig;
import dev.braritec.rpg.industry.mill.MillRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PreparationChains {
	/**
	 * The order of this list is the order of the entries in the menu built by open.
	 */
	private static final List<String> IDS = List.of("refuge", "workshop", "expedition");

	public static Component text(String key, Object... arguments) {
		return Component.translatable("rhythm.braritec_rpg.preparation." + key, arguments);
	}

	private static boolean valid(ServerPlayer player) { return player.isAlive() && !player.isSpectator() && ContextJournal.authorized(player); }

	/**
	 * Sums stack counts over slots 0–35, skipping slots LivingTools denies. With ordinary set, any
	 * stack carrying component changes is excluded, so such a stack adds nothing even when it is
	 * the right item.
	 */
	private static int available(ServerPlayer player, Item item, boolean ordinary) {
		int count = 0;
		for (int slot = 0; slot < 36; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!LivingTools.inventoryAccess(player, slot) || !stack.is(item)
					|| ordinary && !stack.getComponentsPatch().isEmpty()) continue;
			count += stack.getCount();
		}
		return count;
	}

	private static void requirement(MutableComponent out, ServerPlayer player, Item item, int count, boolean ordinary) {
		int have = available(player, item, ordinary);
		// One line per item: name, count held, count needed, and the shortfall clamped at zero;
		// holding 5 of 3 shows a shortfall of 0, not -2.
		out.append("\n").append(text("requirement", item.getDefaultInstance().getHoverName(),
				have, count, Math.max(0, count - have)));
	}

	public static Component document(ServerPlayer player, String id, int lots) {
		// The 1–8 range matches the lot values view can cycle through.
		if (!valid(player) || !IDS.contains(id) || lots < 1 || lots > 8) return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").document();
		MutableComponent out = Component.empty().append(text(id + ".title")).append("\n").append(text("lots", lots))
				.append("\n").append(text(id + ".action"));
		if (id.equals("refuge")) {
			// orElseThrow means a missing "forest" plan is an exception, not an empty document.
			BuildExamples.Plan plan = BuildExamples.ALL.stream().filter(candidate -> candidate.id().equals("forest"))
					.findFirst().orElseThrow();
			out.append("\n").append(text("placements"));
			for (Map.Entry<String, Integer> entry : plan.quantities(false).entrySet())
				requirement(out, player, BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.getKey())), Math.multiplyExact(entry.getValue(), lots), false);
			return out.append("\n\n").append(text("scope"));
		}
		if (id.equals("workshop")) {
			out.append("\n\n").append(text("infrastructure"));
			for (String name : List.of("electric_thermal_generator", "electric_battery_basic",
					"electric_distributor", "electric_millstone"))
				requirement(out, player, BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:" + name)), 1, false);
			// Workshop does not return here, so it continues into the flour batch section like
			// expedition.
			requirement(out, player, Items.REDSTONE, 2, false);
			out.append("\n").append(text("fuel"));
		}
		MillRecipes.Recipe flour = MillRecipes.all(player.level().getServer(), "millstone").stream()
				.filter(recipe -> recipe.id().equals("flour")).findFirst().orElse(null);
		MillRecipes.Recipe dough = MillRecipes.all(player.level().getServer(), "millstone").stream()
				.filter(recipe -> recipe.id().equals("dough")).findFirst().orElse(null);
		Optional<MillConfig> config = MillConfig.get(player.level().getServer());
		// When either recipe is missing or the mill is disabled, the document stops with a
		// settings intervention status instead of batch figures.
		if (flour == null || dough == null || config.isEmpty() || !config.get().enabled())
			return out.append("\n").append(ActionStatus.of(ActionStatus.Category.INTERVENTION, "settings").document());
		out.append("\n\n").append(text("batch"));
		// Mill inputs are counted with ordinary set, so only unmodified stacks count toward the
		// batch.
		requirement(out, player, flour.first(), flour.count() * lots, true);
		out.append("\n").append(text("recipe", flour.count() * lots, flour.first().getDefaultInstance().getHoverName(),
				flour.yield() * lots, flour.result().getDefaultInstance().getHoverName()));
		// Counts mill passes: 1 for flour only, 2 when the flour is then made into dough.
		int stages = 1;
		if (id.equals("expedition")) {
			// The expedition figures assume the flour output feeds the dough recipe exactly; any
			// mismatch throws rather than printing numbers that do not connect.
			if (flour.result() != dough.first() || flour.yield() != dough.count()) throw new IllegalStateException("Preparation chain recipe connection changed");
			requirement(out, player, dough.second(), dough.secondCount() * lots, true);
			out.append("\n").append(text("recipe", dough.count() * lots, dough.first().getDefaultInstance().getHoverName(),
					dough.yield() * lots, dough.result().getDefaultInstance().getHoverName()));
			out.append("\n").append(text("containers", lots, dough.remainder().getDefaultInstance().getHoverName()))
					.append("\n").append(text("cook"));
			stages = 2;
		}
		MillConfig cfg = config.get();
		// Total steps are stages × lots × configured steps; for example expedition at 4 lots with
		// 8 steps gives 2×4×8 = 64, which is then multiplied by the manual effort and the drive
		// cost.
		out.append("\n").append(text("work", stages * lots * cfg.steps(),
				stages * lots * cfg.steps() * cfg.manualEffort(), stages * lots * cfg.steps() * cfg.driveCost()));
		return out.append("\n").append(text("cancel")).append("\n\n").append(text("scope"));
	}

	public static void open(ServerPlayer player) {
		if (!valid(player)) return;
		ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
		// Icons: planks for refuge, redstone for workshop, bread for anything else. Each entry
		// opens view at one lot.
		for (String id : IDS) actions.add(new ContextActionMenu.Action(id.equals("refuge") ? Items.OAK_PLANKS : id.equals("workshop")
				? Items.REDSTONE : Items.BREAD, text(id + ".title"), text(id + ".action"), () -> view(player, id, 1)));
		ContextActionMenu.open(player, text("title"), text("scope"), actions, () -> valid(player));
	}

	public static void view(ServerPlayer player, String id, int lots) {
		if (!valid(player) || !IDS.contains(id) || lots < 1 || lots > 8) return;
		ContextActionMenu.open(player, text(id + ".title"), text("lots", lots), List.of(
				ContextActionMenu.Action.inspection(Items.WRITABLE_BOOK, text("observed"), document(player, id, lots)),
				new ContextActionMenu.Action(Items.PAPER, text("change_lots"), text("consultation"),
						() -> view(player, id, lots == 8 ? 1 : lots * 2)),
				new ContextActionMenu.Action(Items.COMPASS, text("title"), text("consultation"), () -> open(player))),
				() -> valid(player));
	}

	private PreparationChains() {}
}
