/*
 * A fixed table of exchanges, each giving a base count of an input item for a count of an output
 * item, with a stock per restock cycle. The price rises with the number of uses already made in
 * the cycle.
 */
package dev.braritec.rpg.economy;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum BasicTrade {
	ROTTEN_FLESH("carne_podrida", Items.ROTTEN_FLESH, 32, Items.EMERALD, 1, 8),
	STRING("hilo", Items.STRING, 32, Items.EMERALD, 1, 8),
	BEETROOT("betabel", Items.BEETROOT, 48, Items.EMERALD, 1, 8);

	private final String id;
	private final Item input;
	private final int inputCount;
	private final Item output;
	private final int outputCount;
	private final int stockPerCycle;

	BasicTrade(String id, Item input, int inputCount, Item output, int outputCount, int stockPerCycle) {
		this.id = id;
		this.input = input;
		this.inputCount = inputCount;
		this.output = output;
		this.outputCount = outputCount;
		this.stockPerCycle = stockPerCycle;
	}

	public String id() { return id; }
	public Item input() { return input; }
	public int inputCount() { return inputCount; }
	public Item output() { return output; }
	public int outputCount() { return outputCount; }
	public int stockPerCycle() { return stockPerCycle; }

	/**
	 * Deterministic saturation: 1× until half stock is consumed, then 5/4×, then
	 * 3/2×. Each payment rounds up so no fractional demand leaks through.
	 */
	public int inputCountForUses(int usedBeforePurchase) {
		if (usedBeforePurchase < 0) throw new IllegalArgumentException("Negative trade demand");
		// Thresholds use integer division: with 8 stock, uses 0 to 3 pay the base, uses 4 and 5
		// pay 5/4 and uses 6 and 7 pay 3/2, so string costs 32, then 40, then 48. With a stock of
		// 1 both thresholds are 0, so every purchase pays 3/2.
		if (usedBeforePurchase < stockPerCycle / 2) return inputCount;
		if (usedBeforePurchase < stockPerCycle * 3 / 4) return ceilRatio(inputCount, 5, 4);
		return ceilRatio(inputCount, 3, 2);
	}

	private static int ceilRatio(int value, int numerator, int denominator) {
		// Multiplies in long so the product cannot overflow, and adds denominator minus 1 to round
		// up: 48 at 5/4 gives (240 + 3) / 4 = 60. toIntExact throws if the result exceeds int.
		return Math.toIntExact((((long) value * numerator) + denominator - 1L) / denominator);
	}

	public static BasicTrade byId(String id) {
		// Returns null when no trade has the id.
		return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(null);
	}
}
