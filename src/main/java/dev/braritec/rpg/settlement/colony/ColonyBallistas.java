/*
 * Keeps mooring ballistas owned by the colony stocked with mooring bolts. stations reads positions
 * from the town's "station/" keys, and station keeps only ballista block entities that the charter
 * actor owns and can reach. demand and diagnostic report how many bolts are still needed and why
 * supply may stall. plan queues "supply_machine" jobs, reserve takes bolts from town stock for a
 * job, and perform moves the carried bolts into the ballista's first nine slots through
 * ColonyCommit. handles lets callers send work with the recipe "ballista_supply" here.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.siege.BallistaAmmunition;
import dev.braritec.rpg.industry.siege.BallistaForms;
import dev.braritec.rpg.industry.siege.BallistaMenu;
import dev.braritec.rpg.industry.siege.BallistaRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class ColonyBallistas {
	public static final java.lang.String RECIPE = "ballista_supply";
	public static boolean handles(java.lang.String recipe) { return RECIPE.equals(recipe); }

	/**
	 * Returns the block only when all checks pass, and null otherwise. The chunk must be loaded,
	 * and the position must be an authorized and permitted station. The block must be a
	 * "mooring_ballista" whose node is owned by the charter actor, with access granted and no
	 * transfer running.
	 */
	private static ElectricBlockEntity station(ServerLevel world, ColonyTown town, BlockPos position) {
		return world.hasChunkAt(position)
				&& ColonyExecution.authorizedStation(town, position)
				&& ColonyRuntime.permitted(world, town, position, false)
				&& world.getBlockEntity(position) instanceof ElectricBlockEntity block
				&& block.kind().equals("mooring_ballista")
				&& block.node() != null
				&& block.node().owner.equals(town.charter.actor())
				&& ElectricService.access(world, position, town.charter.actor())
				&& !block.transferring() ? block : null;
	}

	/**
	 * Keys have the form "station/" plus a packed long, and substring(8) removes that 8-character
	 * prefix. Only the first 128 keys in iteration order are read. Other station kinds, such as
	 * composters, pass this filter and are then rejected by station.
	 */
	private static List<BlockPos> stations(ColonyTown town) {
		return town.strings.keySet().stream()
				.filter(key -> key.startsWith("station/"))
				.limit(128)
				.map(key -> BlockPos.of(Long.parseLong(key.substring(8))))
				.toList();
	}

	/**
	 * A ballista counts as in use when BallistaForms reports it, or when any online player has a
	 * BallistaMenu open on this exact block entity, compared by identity.
	 */
	private static boolean inUse(ServerLevel world, ElectricBlockEntity block) {
		return BallistaForms.inUse(block) || world.getServer().getPlayerList().getPlayers().stream()
				.anyMatch(player -> player.containerMenu instanceof BallistaMenu menu && menu.block() == block);
	}

	/**
	 * Adds up each usable ballista's shortfall below magazineTarget, subtracts the accepted
	 * ammunition already carried by live supply jobs, and caps the result at 64. Example: target
	 * 16 with two ballistas holding 10 and 16 gives 6; a job carrying 4 bolts lowers it to 2.
	 */
	public static int demand(ServerLevel world, ColonyTown town) {
		var config = BallistaRuntime.config(world);
		if (config == null || !town.charter.activities().contains("logistics")) return 0;
		int empty = 0;
		for (var position : stations(town)) {
			var block = station(world, town, position);
			if (block != null) empty += Math.max(0, config.magazineTarget() - BallistaRuntime.count(block.node()));
		}
		int carried = town.live().stream()
				.filter(work -> handles(work.recipe()))
				.flatMap(work -> work.cargo().stream())
				.filter(BallistaAmmunition::accepts)
				.mapToInt(ItemStack::getCount)
				.sum();
		return Math.min(64, Math.max(0, empty - carried));
	}

	/**
	 * Checks run in order and the first one that applies decides the text. No demand means ready,
	 * and bolts in stock mean a courier is due. Otherwise it reports crafting paused, no bench,
	 * the first ingredient short with its missing count, or a general missing message.
	 */
	public static Component diagnostic(ServerLevel world, ColonyTown town) {
		if (town == null) return BallistaRuntime.text("colony_ready");
		int demand = demand(world, town);
		if (demand == 0) return BallistaRuntime.text("colony_ready");
		if (town.count(ColonyRecipes.resolve("braritec_rpg:mooring_bolt")) > 0) return BallistaRuntime.text("colony_courier");
		if (!town.charter.activities().contains("crafting")) return BallistaRuntime.text("colony_crafting_paused");
		if (ColonyRuntime.station(world, town, "crafting") == null) return BallistaRuntime.text("colony_bench");
		for (var entry : ColonyRecipes.requirements(town, "mooring_bolt").entrySet()) {
			int missing = entry.getValue() - town.count(entry.getKey());
			if (missing > 0) return BallistaRuntime.text("colony_material", missing, new ItemStack(entry.getKey()).getHoverName());
		}
		return BallistaRuntime.text("colony_missing");
	}

	public static void plan(ServerLevel world, ColonyTown town, ColonyConfig config, long now) {
		// The blocked flag is cleared each pass, so it only reflects the current pass.
		town.strings.remove("ballista_supply_blocked");
		var balance = BallistaRuntime.config(world);
		if (balance == null || !town.charter.activities().contains("logistics")) return;
		var bolt = ColonyRecipes.resolve("braritec_rpg:mooring_bolt");
		for (var position : stations(town)) {
			var block = station(world, town, position);
			// Skips ballistas that are unusable, open, already at target, or that already have a
			// job under "machine/" plus the position.
			if (block == null || inUse(world, block) || BallistaRuntime.count(block.node()) >= balance.magazineTarget() || town.busy("machine/" + position.asLong())) continue;
			// With no bolts in stock, the reason is recorded and the remaining ballistas are still
			// checked.
			if (town.count(bolt) == 0) { town.strings.put("ballista_supply_blocked", "ammunition_missing"); continue; }
			ColonyPlanner.enqueue(town, "supply_machine", ColonyRuntime.depot(town), position,
					"ballista_supply", "machine/" + position.asLong(), 3, now, config);
		}
	}

	static ArrayList<ItemStack> reserve(ServerLevel world, ColonyTown town, ColonyWork work) {
		var block = station(world, town, work.target());
		var balance = BallistaRuntime.config(world);
		if (block == null || balance == null) return null;
		var bolt = ColonyRecipes.resolve("braritec_rpg:mooring_bolt");
		// Example: 20 bolts in stock, target 16, magazine holding 5 gives 11. Zero, or a failed
		// take, returns null.
		int amount = Math.min(town.count(bolt), Math.max(0, balance.magazineTarget() - BallistaRuntime.count(block.node())));
		if (amount < 1) return null;
		var taken = town.take(Map.of(bolt, amount));
		return taken == null ? null : new ArrayList<>(taken);
	}

	static boolean perform(ServerLevel world, ColonyTown town, ColonyWork work) {
		var block = station(world, town, work.target());
		var balance = BallistaRuntime.config(world);
		if (block == null || balance == null) return false;
		// While the ballista is open, the job goes back to "WORK" and true is returned, so it is
		// tried again later instead of failing.
		if (inUse(world, block)) {
			town.work.put(work.id(), work.state("WORK", 0));
			return true;
		}
		// afterItems is a deep copy, so beforeItems stays unchanged as the commit's record of the
		// old contents.
		var beforeItems = ColonyCommit.contents(block);
		var afterItems = new ArrayList<ItemStack>();
		beforeItems.forEach(stack -> afterItems.add(stack.copy()));
		var remainder = new ArrayList<ItemStack>();
		// The shortfall is worked out again here, because the magazine may have changed since
		// reserve.
		int limit = Math.max(0, balance.magazineTarget() - BallistaRuntime.count(block.node()));
		boolean changed = false;
		for (var incoming : work.cargo()) {
			// A single stack that is not ammunition rejects the whole delivery.
			if (!BallistaAmmunition.accepts(incoming)) return false;
			var stack = incoming.copy();
			// Only slots 0 to 8 are filled. Matching stacks are topped up and empty slots are
			// filled up to the max stack size, never past the limit. Example: limit 11 with slot 0
			// holding 60 of 64 adds 4 there, then puts 7 into an empty slot.
			for (int slot = 0; slot < 9 && limit > 0 && !stack.isEmpty(); slot++) {
				var current = afterItems.get(slot);
				if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) continue;
				int add = Math.min(limit, Math.min(stack.getCount(), current.isEmpty() ? stack.getMaxStackSize() : current.getMaxStackSize() - current.getCount()));
				if (add < 1) continue;
				if (current.isEmpty()) afterItems.set(slot, stack.copyWithCount(add));
				else current.grow(add);
				stack.shrink(add);
				limit -= add;
				changed = true;
			}
			// Bolts that did not fit stay with the courier as cargo.
			if (!stack.isEmpty()) remainder.add(stack);
		}
		// If nothing fit, the job returns with its cargo unchanged and no commit is made.
		if (!changed) {
			town.work.put(work.id(), work.state("RETURN", 0));
			return true;
		}
		var next = ColonyCommit.copy(world, town);
		next.work.put(work.id(), work.cargo(List.copyOf(remainder), work.tool()).state("RETURN", 0));
		// The inventory change is recorded against the block's electricId, with both the before
		// and after contents.
		return ColonyCommit.begin(world, town, next, List.of(), List.of(
				new ColonyCommit.InventoryChange(work.target(), world.getBlockState(work.target()),
						beforeItems, afterItems, block.electricId().toString())), List.of());
	}

	private ColonyBallistas() {}
}
