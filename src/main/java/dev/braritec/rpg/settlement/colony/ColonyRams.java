/*
 * Keeps colony-owned siege ram stations stocked with ram heads through the colony's courier work.
 * stations reads station positions from town string keys. station narrows each one to a loaded,
 * authorized, town-owned siege_ram battery that is not transferring, and wanted picks the head
 * kind it needs. demand and diagnostic report how many heads are needed and what blocks supplying
 * them. plan enqueues supply_machine work for empty stations; reserve then pulls one matching head
 * from a store as cargo, and perform inserts it through a ColonyCommit and switches the work to
 * RETURN.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.siege.ram.RamConfig;
import dev.braritec.rpg.industry.siege.ram.RamForms;
import dev.braritec.rpg.industry.siege.ram.RamHeads;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class ColonyRams {
	public static final String RECIPE = "ram_head_supply";
	public static boolean handles(String recipe) { return RECIPE.equals(recipe); }

	/**
	 * Keys look like "station/<packed position>"; substring(8) strips that eight-character prefix
	 * before parsing the long. At most 128 stations are read per call, in the map's key order.
	 */
	private static List<BlockPos> stations(ColonyTown town) {
		return town.strings.keySet().stream().filter(key -> key.startsWith("station/"))
				.limit(128).map(key -> BlockPos.of(Long.parseLong(key.substring(8)))).toList();
	}

	/**
	 * Returns null unless every check passes, so callers treat null as "skip this station". The
	 * node must exist and be owned by the charter's actor, and a battery that is mid-transfer is
	 * also rejected.
	 */
	private static ElectricBlockEntity station(ServerLevel level, ColonyTown town, BlockPos pos) {
		if (!level.hasChunkAt(pos) || !ColonyExecution.authorizedStation(town, pos)
				|| !ColonyRuntime.permitted(level, town, pos, false)
				|| !(level.getBlockEntity(pos) instanceof ElectricBlockEntity battery) || !battery.kind().equals("siege_ram")
				|| battery.node() == null || !battery.node().owner.equals(town.charter.actor())
				|| !ElectricService.access(level, pos, town.charter.actor()) || battery.transferring()) {
			return null;
		}
		return battery;
	}

	/**
	 * A fitted head decides the kind. With slot 0 empty, the node's ram_preferred_head number is
	 * clamped into the enum's index range: with three kinds, a stored 7 becomes index 2 and -1
	 * becomes 0.
	 */
	private static RamHeads wanted(ElectricBlockEntity battery) {
		var fitted = RamHeads.of(battery.getItem(0));
		if (fitted != null) return fitted;
		int index = Math.clamp(battery.node().number("ram_preferred_head"), 0, RamHeads.values().length - 1);
		return RamHeads.values()[index];
	}

	/**
	 * Counts stations wanting this kind whose slot is empty or whose head has at most spareAtUses
	 * uses left, taking uses left as 96 minus damage. With spareAtUses 10, damage 90 leaves 6 and
	 * counts. Returns 0 when ram config is absent or logistics is off, and never more than 16.
	 */
	public static int demand(ServerLevel level, ColonyTown town, RamHeads kind) {
		RamConfig config = RamRuntime.config(level.getServer());
		if (config == null || !town.charter.activities().contains("logistics")) return 0;
		int count = 0;
		for (BlockPos pos : stations(town)) {
			var battery = station(level, town, pos);
			if (battery != null && wanted(battery) == kind
					&& (battery.getItem(0).isEmpty()
							|| 96 - battery.getItem(0).getDamageValue() <= config.spareAtUses())) count++;
		}
		return Math.min(16, count);
	}

	/**
	 * Reports only the first blocker, for the first head kind with demand in enum order. If heads
	 * are stocked, couriers are reported. Otherwise it checks the crafting activity, then a
	 * crafting station, then each recipe material, naming the first shortfall with its count.
	 */
	public static Component diagnostic(ServerLevel level, ColonyTown town) {
		if (town == null) return RamRuntime.text("colony_ready");
		for (var kind : RamHeads.values()) {
			int need = demand(level, town, kind);
			if (need == 0) continue;
			if (town.usable(kind.item()) >= need) return RamRuntime.text("colony_courier");
			if (!town.charter.activities().contains("crafting")) return RamRuntime.text("colony_crafting_paused");
			var bench = ColonyRuntime.station(level, town, "crafting");
			if (bench == null) return RamRuntime.text("colony_bench");
			for (var requirement : ColonyRecipes.requirements(town, kind.id).entrySet()) {
				int missing = requirement.getValue() - town.count(requirement.getKey());
				if (missing > 0) return RamRuntime.text("colony_material", missing,
						new ItemStack(requirement.getKey()).getHoverName());
			}
			return RamRuntime.text("colony_missing");
		}
		return RamRuntime.text("colony_ready");
	}

	public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config, long now) {
		if (RamRuntime.config(level.getServer()) == null || !town.charter.activities().contains("logistics")) return;
		// The blocked flag is cleared before scanning, so it reflects only this pass.
		town.strings.remove("ram_supply_blocked");
		for (BlockPos pos : stations(town)) {
			var battery = station(level, town, pos);
			if (battery == null || !battery.getItem(0).isEmpty() || !RamRuntime.safeToSupply(battery)
					|| RamForms.inUse(battery) || town.busy("machine/" + pos.asLong())) continue;
			if (town.usable(wanted(battery).item()) == 0) {
				town.strings.put("ram_supply_blocked", "head_missing");
			} else ColonyPlanner.enqueue(town, "supply_machine", ColonyRuntime.depot(town), pos,
					RECIPE, "machine/" + pos.asLong(), 3, now, config);
		}
	}

	/**
	 * Takes the first matching head from the first non-retired store in iteration order. The copy
	 * becomes the cargo and the store stack is zeroed, so the head leaves the store as the cargo
	 * is made. Returns null if the station is invalid, already fitted, or no head is found.
	 */
	static ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
		var battery = station(level, town, work.target());
		if (battery == null || !battery.getItem(0).isEmpty()) return null;
		var kind = wanted(battery);
		for (var store : town.stores.values()) {
			if (store.retired) continue;
			for (var stack : store.items) if (RamHeads.of(stack) == kind) {
				var cargo = new ArrayList<ItemStack>();
				cargo.add(stack.copy());
				stack.setCount(0);
				return cargo;
			}
		}
		return null;
	}

	/**
	 * Returns false when the station is no longer valid, or when the cargo is not exactly one ram
	 * head.
	 */
	static boolean perform(ServerLevel level, ColonyTown town, ColonyWork work) {
		var battery = station(level, town, work.target());
		if (battery == null) return false;
		if (RamRuntime.safeToSupply(battery) && !RamForms.inUse(battery)) {
			if (!battery.getItem(0).isEmpty()) {
				// The head slot is already filled; carry the cargo back.
				town.work.put(work.id(), work.state("RETURN", 0));
				return true;
			}
			if (work.cargo().size() == 1 && RamHeads.of(work.cargo().getFirst()) != null) {
				// Insert the head and mark the work as returning in a single commit.
				List<ItemStack> before = ColonyCommit.contents(battery);
				ArrayList<ItemStack> after = new ArrayList<>();
				// after starts as a copy of every slot, so only slot 0 differs from before.
				before.forEach(stack -> after.add(stack.copy()));
				after.set(0, work.cargo().getFirst().copy());
				var next = ColonyCommit.copy(level, town);
				// The cargo is emptied in the copied town state, so the inserted head is not also
				// carried back.
				next.work.put(work.id(), work.cargo(List.of(), work.tool()).state("RETURN", 0));
				return ColonyCommit.begin(level, town, next, List.of(),
						List.of(new ColonyCommit.InventoryChange(work.target(), level.getBlockState(work.target()),
								before, after, battery.electricId().toString())), List.of());
			}
			return false;
		}
		// The ram is busy; keep the courier's cargo and wait.
		town.work.put(work.id(), work.state("WORK", 0));
		return true;
	}

	private ColonyRams() {}
}
