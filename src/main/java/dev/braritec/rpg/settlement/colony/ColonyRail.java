/*
 * Moves stored items from a colony's non-retired stores to freight loaders whose orders are short
 * of cargo. plan runs per town and hands each freight order to ColonyRailFuel first. It then
 * queues a supply_machine job for each authorized order with a deficit, or records why it cannot.
 * reserve later pulls up to 64 matching items from the stores as cargo. deliver simulates
 * inserting that cargo into the loader, commits the resulting inventory through ColonyCommit and
 * sends any leftovers back with the worker. Recipes carry the order id after "rail_supply/", and
 * the order is looked up and authorized again at each step.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.rail.FreightRuntime;
import dev.braritec.rpg.industry.rail.FreightState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class ColonyRail {
	private static final String PREFIX = "rail_supply/";

	private ColonyRail() {
	}

	public static boolean handles(String recipe) {
		return recipe.startsWith(PREFIX) || ColonyRailFuel.handles(recipe);
	}

	/**
	 * The charter actor must own the plan, and the source must be an authorized station in this
	 * level. The colony must also be permitted at both the source and the loader.
	 */
	private static boolean authorized(ServerLevel level, ColonyTown town, FreightState.Order order) {
		return order != null
			&& town.charter.actor() != null
			&& town.charter.actor().equals(order.plan().owner())
			&& order.plan().source().dimension().equals(level.dimension())
			&& ColonyExecution.authorizedStation(town, order.plan().source().pos())
			&& ColonyRuntime.permitted(level, town, order.plan().source().pos(), false)
			&& ColonyRuntime.permitted(level, town, order.plan().loader(), false)
			&& town.charter.activities().contains("logistics");
	}

	private static FreightState.Order order(ServerLevel level, ColonyTown town, ColonyWork work) {
		try {
			var state = FreightRuntime.state(level.getServer());
			// The text after the prefix must be a UUID; UUID.fromString throws
			// IllegalArgumentException on anything else, and the catch turns that into null.
			var order = state == null ? null : state.at(UUID.fromString(work.recipe().substring(PREFIX.length())));
			// Rejects a job whose target is no longer the order's loader.
			return authorized(level, town, order) && order.plan().loader().equals(work.target()) ? order : null;
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}

	private static int count(ColonyTown town, FreightState.Plan plan) {
		return town.stores.values().stream().filter(store -> !store.retired).flatMap(store -> store.items.stream()).filter(plan::matches).mapToInt(ItemStack::getCount).sum();
	}

	public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config, long now) {
		// Cleared on every planning pass so the status reflects only the current pass.
		town.strings.remove("rail_blocked");
		if (!town.charter.activities().contains("logistics"))
			return;
		var state = FreightRuntime.state(level.getServer());
		if (state == null) {
			town.strings.put("rail_blocked", "authority");
			return;
		}
		for (var order : state.all()) {
			// Fuel planning runs for every order, before and independent of the supply
			// authorization below.
			ColonyRailFuel.plan(level, town, config, now, order);
			if (!authorized(level, town, order))
				continue;
			var need = FreightRuntime.sourceDeficit(level, order);
			if (need == 0)
				continue;
			var key = "machine/" + order.plan().loader().asLong();
			// The key is per loader block, so at most one supply job per loader is pending.
			if (town.busy(key))
				continue;
			if (count(town, order.plan()) == 0) {
				// putIfAbsent keeps the first reason found this pass, but a later fuel_missing
				// from ColonyRailFuel uses put and replaces it.
				town.strings.putIfAbsent("rail_blocked", "stock_missing");
				// Raises the town's target for the filter item to at least the deficit capped at
				// 64 (a need of 100 gives 64) and never lowers a larger existing target.
				if (ColonyTown.ordinary(order.plan().filter()))
					town.targets.merge(ColonyRecipes.id(order.plan().filter().getItem()), Math.min(64, need), Math::max);
				continue;
			}
			ColonyPlanner.enqueue(town, "supply_machine", ColonyRuntime.depot(town), order.plan().loader(), PREFIX + order.plan().id(), key, 2, now, config);
		}
	}

	static ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
		if (ColonyRailFuel.handles(work.recipe()))
			return ColonyRailFuel.reserve(level, town, work);
		var order = order(level, town, work);
		if (order == null)
			return null;
		// Example: a deficit of 100 and two stores with 40 matching items each give left 64 and
		// cargo [40, 24], and the second store keeps 16. At most 16 stacks are taken.
		var left = Math.min(64, FreightRuntime.sourceDeficit(level, order));
		if (left < 1)
			return null;
		var cargo = new ArrayList<ItemStack>();
		for (var store : town.stores.values()) {
			if (store.retired)
				continue;
			for (var stack : store.items)
				if (left > 0 && cargo.size() < 16 && order.plan().matches(stack)) {
					var take = Math.min(left, stack.getCount());
					cargo.add(stack.copyWithCount(take));
					// Shrinks the store stack in place, so reserved items leave town stock at
					// once.
					stack.shrink(take);
					left -= take;
				}
		}
		return cargo.isEmpty() ? null : cargo;
	}

	static boolean deliver(ServerLevel level, ColonyTown town, ColonyWork work) {
		if (ColonyRailFuel.handles(work.recipe()))
			return ColonyRailFuel.deliver(level, town, work);
		var order = order(level, town, work);
		var need = order == null ? 0 : FreightRuntime.sourceDeficit(level, order);
		// An order that has vanished, lost authorization or is already full sends the worker back
		// without error.
		if (need < 1) {
			town.work.put(work.id(), work.state("RETURN", 0));
			return true;
		}
		if (level.getBlockEntity(work.target()) instanceof Container input) {
			var before = ColonyCommit.contents(input);
			// Works on copies, so the container stays untouched until the commit applies the
			// change.
			var slots = new ArrayList<ItemStack>();
			before.forEach(stack -> slots.add(stack.copy()));
			var surplus = new ArrayList<ItemStack>();
			var moved = 0;
			for (var original : work.cargo()) {
				var remaining = original.copy();
				// Any cargo stack the plan no longer accepts aborts the whole delivery with false.
				if (!order.plan().matches(remaining))
					return false;
				// First pass tops up matching stacks, second pass fills empty slots.
				for (var pass = 0; pass < 2; pass++)
					for (var slot = 0; slot < slots.size() && !remaining.isEmpty() && need > 0; slot++) {
						var at = slots.get(slot);
						if ((pass == 0 ? !at.isEmpty() && ItemStack.isSameItemSameComponents(at, remaining) : at.isEmpty()) && input.canPlaceItem(slot, remaining)) {
							// Example: need 10, one cargo stack of 20, and slot 0 holding 60 of
							// the same item with a limit of 64. Pass 0 moves 4, pass 1 puts 6 in
							// an empty slot, and 10 remain as surplus.
							var room = Math.min(input.getMaxStackSize(), remaining.getMaxStackSize()) - at.getCount();
							var amount = Math.min(need, Math.min(room, remaining.getCount()));
							if (amount >= 1) {
								slots.set(slot, remaining.copyWithCount(at.getCount() + amount));
								remaining.shrink(amount);
								need -= amount;
								moved += amount;
							}
						}
					}
				if (!remaining.isEmpty())
					surplus.add(remaining);
			}
			// Nothing fitted, so no commit is opened and the cargo goes back with the returning
			// worker.
			if (moved == 0) {
				town.work.put(work.id(), work.state("RETURN", 0));
				return true;
			}
			var after = ColonyCommit.copy(level, town);
			// The post-commit town keeps only the surplus as cargo, so inserted items are not also
			// returned to the stores.
			after.work.put(work.id(), work.cargo(List.copyOf(surplus), work.tool()).state("RETURN", 0));
			return ColonyCommit.begin(level, town, after, List.of(), List.of(new ColonyCommit.InventoryChange(work.target(), level.getBlockState(work.target()), before, List.copyOf(slots))), List.of());
		}
		return false;
	}
}
