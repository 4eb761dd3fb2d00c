/*
 * Plans one round of energy: generator output goes into batteries, then battery output goes to
 * consumers, and the result is an immutable Plan. allocate first checks the size limits and unique
 * ids. Batteries and generators are sorted by the string form of their id, so the same input
 * always gives the same result. Each battery is charged in turn from the generators, then demands
 * are served from the charged batteries, lowest priority number first and then by id. Charge below
 * one whole unit is kept in hundredths in chargeRemainder and carries across calls. The final
 * checks confirm energy conservation and a non-negative loss.
 */
package dev.braritec.rpg.industry.electric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class ElectricBudget {
	public static final int MAX_BATTERIES = 32;
	public static final int MAX_GENERATORS = 32;
	public static final int MAX_DEMANDS = 256;
	public static final int MAX_BATTERY_CAPACITY = 1_000_000_000;
	public static final int MAX_POWER = 1_000_000;

	/**
	 * efficiency is a percentage from 1 to 100. chargeRemainder holds 0 to 99 hundredths of a unit
	 * earned but not yet credited to stored.
	 */
	public record Battery(UUID id, long capacity, long stored, int input, int output, int efficiency,
			int chargeRemainder) {
		public Battery {
			Objects.requireNonNull(id);
			if (capacity < 1 || capacity > MAX_BATTERY_CAPACITY || stored < 0 || stored > capacity || input < 0
					|| input > MAX_POWER || output < 0 || output > MAX_POWER || efficiency < 1 || efficiency > 100
					|| chargeRemainder < 0 || chargeRemainder >= 100)
				throw new IllegalArgumentException("Invalid electrical battery");
		}

		/**
		 * Keeps every rating and replaces only the stored energy and the remainder.
		 */
		public Battery with(long energy, int remainder) {
			return new Battery(id, capacity, energy, input, output, efficiency, remainder);
		}
	}

	public record Generator(UUID id, int offered) {
		public Generator {
			Objects.requireNonNull(id);
			if (offered < 0 || offered > MAX_POWER)
				throw new IllegalArgumentException("Invalid generation");
		}
	}

	/**
	 * priority runs from 0 to 3 and is sorted ascending, so 0 is served first. partial lets a
	 * demand accept less than its full watts.
	 */
	public record Demand(String id, int watts, int priority, boolean partial) {
		public Demand {
			if (id == null || id.isBlank() || id.length() > 160 || watts < 1 || watts > MAX_POWER || priority < 0
					|| priority > 3)
				throw new IllegalArgumentException("Invalid electrical demand");
		}

		public Demand(String id, int watts, int priority) {
			this(id, watts, priority, false);
		}
	}

	public record Supply(String id, boolean powered, String reason, int watts) {
	}

	public record PortUsage(int input, int output) {
	}

	/**
	 * lossesHundredths is the charging loss in hundredths of a unit.
	 */
	public record Plan(List<Battery> batteries, Map<UUID, Integer> generationUsed, List<Supply> consumers, long charged,
			long consumed, long lossesHundredths, Map<UUID, PortUsage> ports) {
		public Plan {
			batteries = List.copyOf(batteries);
			generationUsed = Map.copyOf(generationUsed);
			consumers = List.copyOf(consumers);
			ports = Map.copyOf(ports);
		}
	}

	public static Plan allocate(List<Battery> input, List<Generator> generators, List<Demand> requests) {
		if (input.size() > MAX_BATTERIES || generators.size() > MAX_GENERATORS || requests.size() > MAX_DEMANDS)
			throw new IllegalArgumentException("Electrical component limit");
		var ids = new HashSet<UUID>();
		for (Battery battery : input)
			if (!ids.add(battery.id))
				throw new IllegalArgumentException("Duplicate battery");
		var generatorIds = new HashSet<UUID>();
		for (Generator g : generators)
			if (!generatorIds.add(g.id) || ids.contains(g.id))
				throw new IllegalArgumentException("Duplicate generator");
		var demandIds = new HashSet<String>();
		for (Demand d : requests)
			if (!demandIds.add(d.id))
				throw new IllegalArgumentException("Duplicate consumer");
		var cells = new ArrayList<>(input.stream().sorted(Comparator.comparing(b -> b.id().toString())).toList());
		var sources = generators.stream().sorted(Comparator.comparing(g -> g.id().toString())).toList();
		var used = new LinkedHashMap<UUID, Integer>();
		for (Generator g : sources)
			used.put(g.id, 0);
		long before = cells.stream().mapToLong(Battery::stored).sum();
		long charged = 0;
		long consumed = 0;
		long fractionsBefore = cells.stream().mapToLong(Battery::chargeRemainder).sum();
		var acceptedInput = new int[cells.size()];
		for (int i = 0; i < cells.size(); i++) {
			Battery b = cells.get(i);
			long room = b.capacity - b.stored;
			if (room == 0)
				continue;
			// Smallest input that fills the room, rounded up. Example: room 10, remainder 30,
			// efficiency 80 gives (1000 - 30 + 79) / 80 = 13, and 13 × 80 + 30 = 1070, which
			// credits exactly 10.
			long useful = (room * 100 - b.chargeRemainder + b.efficiency - 1) / b.efficiency;
			int take = (int) Math.min(b.input, useful);
			int accepted = 0;
			// Generators are drained in id order, and batteries earlier in the sorted list claim
			// generator output first.
			for (Generator g : sources) {
				int amount = Math.min(take - accepted, g.offered - used.get(g.id));
				if (amount > 0) {
					used.put(g.id, used.get(g.id) + amount);
					accepted += amount;
				}
				if (accepted == take)
					break;
			}
			// Example from above: numerator 1070 gives a gain of 10 and a new remainder of 70.
			long numerator = (long) accepted * b.efficiency + b.chargeRemainder;
			long gain = numerator / 100;
			int remainder = (int) (numerator % 100);
			// Cannot trigger while useful caps take, because that cap keeps the gain within room.
			if (gain > room)
				throw new IllegalStateException("Electrical capacity exceeded");
			cells.set(i, b.with(b.stored + gain, remainder));
			acceptedInput[i] = accepted;
			charged += gain;
		}
		var delivered = new int[cells.size()];
		var supply = new ArrayList<Supply>();
		for (Demand d : requests.stream()
				.sorted(Comparator.comparingInt(Demand::priority).thenComparing(Demand::id)).toList()) {
			long energy = 0;
			long power = 0;
			// Available power is each battery's stored energy capped by its unused output rating,
			// recomputed for every demand after earlier debits.
			for (int i = 0; i < cells.size(); i++) {
				Battery b = cells.get(i);
				energy += b.stored;
				power += Math.min(b.stored, b.output - delivered[i]);
			}
			int allotted = (int) Math.min(power, d.watts);
			// A demand that is refused takes nothing. The reason is battery_missing with no
			// batteries, charge_low when total stored is below the watts asked for, and
			// power_limit otherwise.
			if (allotted == 0 || (allotted < d.watts && !d.partial)) {
				supply.add(new Supply(d.id, false,
						cells.isEmpty() ? "battery_missing" : energy < d.watts ? "charge_low" : "power_limit", 0));
				continue;
			}
			int remaining = allotted;
			// Debits batteries in sorted order until the allotment is covered.
			for (int i = 0; i < cells.size() && remaining > 0; i++) {
				Battery b = cells.get(i);
				int debit = (int) Math.min(remaining, Math.min(b.stored, b.output - delivered[i]));
				if (debit > 0) {
					cells.set(i, b.with(b.stored - debit, b.chargeRemainder));
					delivered[i] += debit;
					remaining -= debit;
				}
			}
			if (remaining != 0)
				throw new IllegalStateException("Electrical allocation incomplete");
			consumed += allotted;
			// charging_reserve marks a partial demand served with less than it asked for.
			supply.add(new Supply(d.id, true, allotted == d.watts ? "ready" : "charging_reserve", allotted));
		}
		long after = cells.stream().mapToLong(Battery::stored).sum();
		if (after != before + charged - consumed)
			throw new IllegalStateException("Electrical conservation failed");
		long offeredUsed = used.values().stream().mapToLong(Integer::longValue).sum();
		long fractionsAfter = cells.stream().mapToLong(Battery::chargeRemainder).sum();
		// Input in hundredths, minus credited energy in hundredths, minus the growth of
		// remainders. Example: 1300 - 1000 - 40 = 260 for the case above.
		long losses = offeredUsed * 100 - charged * 100 - (fractionsAfter - fractionsBefore);
		if (losses < 0)
			throw new IllegalStateException("Negative charging loss");
		var ports = new LinkedHashMap<UUID, PortUsage>();
		// Reports, per battery in sorted order, the energy it accepted and the energy it
		// delivered.
		for (int i = 0; i < cells.size(); i++)
			ports.put(cells.get(i).id, new PortUsage(acceptedInput[i], delivered[i]));
		return new Plan(cells, used, supply, charged, consumed, losses, ports);
	}

	private ElectricBudget() {
	}
}
