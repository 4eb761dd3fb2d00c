/*
 * Builds the preview text for a tempering job in an anvil from the menu's input, material and
 * result slots. It returns null when the slots do not hold a tempering operation, and only a
 * pending line when no result has been produced yet.
 */
package dev.braritec.rpg.industry.tempering;

import dev.braritec.rpg.settlement.workshop.WorkshopQuote;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Builds the anvil preview lines from the live menu slots.
 */
public final class TemperingQuote {
	public static List<Component> lines(AnvilMenu menu, int levels) {
		ItemStack source = menu.getSlot(0).getItem();
		ItemStack material = menu.getSlot(1).getItem();
		// Null rather than an empty list tells the caller this is not a tempering job at all.
		if (!TemperingService.operation(source, material)) return null;
		List<Component> out = new ArrayList<>();
		ItemStack result = menu.getSlot(2).getItem();
		if (result.isEmpty()) {
			out.add(TemperingService.text("quote_pending"));
			return out;
		}
		String finish = TemperingService.finish(result);
		// An empty finish on the result means flint stripped the temper, so the removed line
		// replaces the finish and trade lines.
		out.add(TemperingService.text(finish.isEmpty() ? "quote_removed" : "finish." + finish));
		if (!finish.isEmpty()) out.add(TemperingService.text("trade." + finish));
		out.add(WorkshopQuote.t("cost", menu.getCost(), levels));
		// For example, a cost of 3 with 1 level available adds a line saying 2 levels are missing.
		if (levels < menu.getCost()) out.add(WorkshopQuote.t("missing", menu.getCost() - levels));
		out.add(WorkshopQuote.t("consume", 1, material.getHoverName()));
		out.add(TemperingService.text("quote_preserve"));
		return out;
	}

	private TemperingQuote() {}
}
