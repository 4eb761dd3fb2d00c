/*
 * Plans and carries out colony jobs for mill-type electric machines and for fetching the water
 * they use. plan scans the town's stations and queues at most one job per machine: collect output,
 * turn a loaded machine, or load a recipe the town is short of. reserve withdraws the items a
 * queued job carries from town stock. perform rechecks the machine and then applies the job,
 * either by stepping the machine directly or by committing a block or slot change. Job recipe ids
 * carry the machine's prefix, so the prefix must match across plan, reserve and perform.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.mill.MillConfig;
import dev.braritec.rpg.industry.mill.MillMenu;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.MillRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ColonyMilling {
	private ColonyMilling() {}

	/**
	 * Any kind other than screw_press or spinning_wheel, millstone included, gets "mill_".
	 */
	private static String prefix(ElectricBlockEntity be) {
		return be.kind().equals("screw_press") ? "press_" : be.kind().equals("spinning_wheel") ? "spin_" : "mill_";
	}

	/**
	 * Null means the machine is not usable now, and an unloaded chunk gives null before any block
	 * entity is read. Millstones need the charter's "cooking" activity and other kinds need
	 * "crafting".
	 */
	private static ElectricBlockEntity mill(ServerLevel l, ColonyTown t, BlockPos p) {
		return l.hasChunkAt(p) && ColonyExecution.authorizedStation(t, p)
				&& ColonyRuntime.permitted(l, t, p, false)
				&& l.getBlockEntity(p) instanceof ElectricBlockEntity be
				&& MillRecipes.machine(be.kind()) && be.node() != null
				&& be.node().owner.equals(t.charter.actor()) && t.charter.activities().contains(!be.kind().equals("millstone") ? "crafting" : "cooking")
				? be : null;
	}

	public static boolean handles(String recipe) {
		return recipe.startsWith("mill_") || recipe.startsWith("spin_") || recipe.startsWith("press_");
	}

	/**
	 * Runs only when logistics is allowed and the mill config is present and enabled. Collecting
	 * output takes precedence over turning, and turning takes precedence over loading.
	 */
	public static void plan(ServerLevel l, ColonyTown t, ColonyConfig cfg, long now) {
		if (!t.charter.activities().contains("logistics") || MillConfig.get(l.getServer()).filter(MillConfig::enabled).isEmpty()) return;
		// Each key holds a packed position after the eight-character "station/" prefix, and at
		// most 128 stations are read per call.
		for (String key : t.strings.keySet().stream().filter(k -> k.startsWith("station/")).limit(128).toList()) {
			BlockPos p = BlockPos.of(Long.parseLong(key.substring(8)));
			ElectricBlockEntity be = mill(l, t, p);
			// A station is skipped if t.busy reports the same "machine/" key that enqueue is
			// given.
			if (be != null && !t.charter.activities().contains(!be.kind().equals("millstone") ? "crafting" : "cooking") || be == null || !be.node().enabled() || !MillRecipes.available(be) || MillMenu.inUse(be) || t.busy("machine/" + p.asLong())) continue;
			// Slots 4 and 5 hold output, which must be collected before new work is planned.
			if (!be.getItem(4).isEmpty() || !be.getItem(5).isEmpty()) {
				ColonyPlanner.enqueue(t, "supply_machine", p, p, prefix(be) + "collect", "machine/" + p.asLong(), 2, now, cfg);
				continue;
			}
			// A selected recipe means the machine is already loaded, so only a turn is queued, and
			// only once "mill_next" has been reached.
			MillRecipes.Recipe recipe = MillRecipes.select(be);
			if (recipe != null) {
				if (MillRecipes.fits(be, recipe) && be.node().number("mill_next") <= l.getGameTime())
					ColonyPlanner.enqueue(t, "processing", p, p, prefix(be) + "turn", "machine/" + p.asLong(), 3, now, cfg);
				continue;
			}
			// Leftover input that matches no recipe blocks loading, because perform refuses to
			// overwrite slots 0 and 1.
			if (!be.getItem(0).isEmpty() || !be.getItem(1).isEmpty()) continue;
			int pressTarget = be.kind().equals("screw_press") ? ColonyPressing.target(l, t) : 0;
			// The first recipe the town both needs and can pay for wins. Where no other target
			// applies the default is 6, so with 4 of the result in stock, 4 < 6 and the recipe
			// qualifies.
			for (MillRecipes.Recipe r : MillRecipes.all(l.getServer(), be.kind())) {
				int target = be.kind().equals("screw_press") ? pressTarget : be.kind().equals("spinning_wheel")
						? ColonyTextiles.target(l, t, r.result()) : t.targets.getOrDefault(ColonyRecipes.id(r.result()), 6);
				if (t.count(r.result()) >= target || t.count(r.first()) < r.count()
						|| (be.kind().equals("screw_press") && !ColonyPressing.surplus(l, t, r))) continue;
				// A short water-bucket input triggers a water fetch, and the loop tries the next
				// recipe.
				if (r.secondCount() > 0 && t.count(r.second()) < r.secondCount()) {
					if (r.second() == Items.WATER_BUCKET) requestWater(l, t, cfg, now);
					continue;
				}
				ColonyPlanner.enqueue(t, "processing", ColonyRuntime.depot(t), p, prefix(be) + r.id(), "machine/" + p.asLong(), 3, now, cfg);
				break;
			}
		}
	}

	/**
	 * Returns true if a fetch is already pending or was just queued, and false if no bucket is in
	 * stock. The result is read back from busy, so an enqueue that was declined reports false.
	 */
	public static boolean requestWater(ServerLevel l, ColonyTown t, ColonyConfig cfg, long now) {
		if (t.busy("mill_water")) return true;
		if (t.count(Items.BUCKET) < 1) return false;
		for (BlockPos water : ColonySurvey.get(l, t).sites("water")) {
			if (l.hasChunkAt(water) && l.getBlockState(water).is(Blocks.WATER) && l.getFluidState(water).isSource()
					&& !ColonyRuntime.structural(t, water) && ColonyRuntime.permitted(l, t, water, true)) {
				ColonyPlanner.enqueue(t, "processing", ColonyRuntime.depot(t), water, "mill_water", "mill_water", 3, now, cfg);
				return t.busy("mill_water");
			}
		}
		return false;
	}

	/**
	 * Collect and turn jobs carry nothing, and a water job takes one bucket. Null means the
	 * machine, the recipe or the stock is unavailable. The insertion-ordered map requests the
	 * first input before the second.
	 */
	static ArrayList<ItemStack> reserve(ServerLevel l, ColonyTown t, ColonyWork w) {
		if (w.recipe().equals("mill_collect") || w.recipe().equals("spin_collect") || w.recipe().equals("press_collect")
				|| w.recipe().equals("mill_turn") || w.recipe().equals("spin_turn") || w.recipe().equals("press_turn")) return new ArrayList<>();
		if (w.recipe().equals("mill_water")) {
			List<ItemStack> take = t.take(Map.of(Items.BUCKET, 1));
			return take == null ? null : new ArrayList<>(take);
		}
		ElectricBlockEntity be = mill(l, t, w.target());
		if (be == null) return null;
		MillRecipes.Recipe recipe = MillRecipes.all(l.getServer(), be.kind()).stream()
				.filter(r -> (prefix(be) + r.id()).equals(w.recipe())).findFirst().orElse(null);
		// Press surplus is checked again because stock may have changed since plan ran.
		if (recipe == null || be.kind().equals("screw_press") && !ColonyPressing.surplus(l, t, recipe)) return null;
		LinkedHashMap<Item, Integer> cost = new LinkedHashMap<>();
		cost.put(recipe.first(), recipe.count());
		if (recipe.secondCount() > 0) cost.put(recipe.second(), recipe.secondCount());
		List<ItemStack> paid = t.take(cost);
		return paid == null ? null : new ArrayList<>(paid);
	}

	/**
	 * False means the job cannot proceed; true means its work entry was advanced or kept.
	 */
	static boolean perform(ServerLevel l, ColonyTown t, ColonyWork w) {
		if (w.recipe().equals("mill_water")) {
			BlockState state = l.getBlockState(w.target());
			// The cargo must be exactly the single bucket that reserve took.
			if (!ColonyRuntime.permitted(l, t, w.target(), true) || ColonyRuntime.structural(t, w.target()) || !state.is(Blocks.WATER)
					|| !l.getFluidState(w.target()).isSource() || w.cargo().size() != 1 || !w.cargo().getFirst().is(Items.BUCKET)
					|| w.cargo().getFirst().getCount() != 1) return false;
			ColonyTown after = ColonyCommit.copy(l, t);
			after.work.put(w.id(), w.cargo(List.of(new ItemStack(Items.WATER_BUCKET)), w.tool()).state("RETURN", 0));
			// The source block is removed in the same commit that turns the cargo into a water
			// bucket.
			return ColonyCommit.begin(l, t, after, List.of(new ColonyCommit.Change(w.target(), state, Blocks.AIR.defaultBlockState())));
		}
		ElectricBlockEntity be = mill(l, t, w.target());
		if (be == null || !be.node().enabled()) return false;
		// While a player has the menu open, the job waits in WORK instead of failing.
		if (MillMenu.inUse(be)) { t.work.put(w.id(), w.state("WORK", 0)); return true; }
		// Turns change t directly instead of going through a commit. The job keeps returning WORK
		// until no recipe is selected or progress is back at 0, so repeated calls run one step at
		// a time until the batch ends.
		if (w.recipe().equals("mill_turn") || w.recipe().equals("spin_turn") || w.recipe().equals("press_turn")) {
			if (MillRecipes.select(be) == null) { t.work.put(w.id(), w.state("RETURN", 0)); return true; }
			if (be.node().number("mill_next") > l.getGameTime()) { t.work.put(w.id(), w.state("WORK", 0)); return true; }
			if (!MillRuntime.residentStep(be)) return false;
			t.work.put(w.id(), w.state(MillRecipes.select(be) == null || be.node().number("mill_progress") == 0 ? "RETURN" : "WORK", 0));
			return true;
		}
		List<ItemStack> before = ColonyCommit.contents(be), slots = new ArrayList<>(before), load = new ArrayList<>();
		if (w.recipe().equals("mill_collect") || w.recipe().equals("spin_collect") || w.recipe().equals("press_collect")) {
			// Both output slots are copied out and emptied, and a machine with nothing to collect
			// fails the job.
			for (int i : new int[]{4, 5}) {
				if (!slots.get(i).isEmpty()) load.add(slots.get(i).copy());
				slots.set(i, ItemStack.EMPTY);
			}
			if (load.isEmpty()) return false;
		} else {
			if (!be.getItem(0).isEmpty() || !be.getItem(1).isEmpty()) return false;
			MillRecipes.Recipe recipe = MillRecipes.all(l.getServer(), be.kind()).stream().filter(r -> (prefix(be) + r.id()).equals(w.recipe())).findFirst().orElse(null);
			if (recipe == null) return false;
			int first = 0, second = 0;
			// Only ordinary stacks of the two inputs are accepted, in exact amounts. For a recipe
			// needing 4 and 1, a cargo of 3 and 1 fails at the count check.
			for (ItemStack stack : w.cargo()) {
				if (stack.is(recipe.first()) && ColonyTown.ordinary(stack)) first += stack.getCount();
				else if (stack.is(recipe.second()) && ColonyTown.ordinary(stack)) second += stack.getCount();
				else return false;
			}
			if (first != recipe.count() || second != recipe.secondCount()) return false;
			slots.set(0, new ItemStack(recipe.first(), first));
			if (second > 0) slots.set(1, new ItemStack(recipe.second(), second));
		}
		ColonyTown after = ColonyCommit.copy(l, t);
		after.work.put(w.id(), w.cargo(List.copyOf(load), w.tool()).state("RETURN", 0));
		// The cargo becomes whatever was collected (empty after a load), and the slots are
		// rewritten against the contents they held before.
		return ColonyCommit.begin(l, t, after, List.of(), List.of(new ColonyCommit.InventoryChange(w.target(), l.getBlockState(w.target()), before, List.copyOf(slots), be.electricId().toString())), List.of());
	}
}
