/*
 * What a material station furnace adds to a vanilla furnace block entity (implemented by the
 * thermal mixin). Work and fuel are scaled by the material's balance in hundredths, so the parts of
 * a tick that do not divide evenly are carried between ticks as remainders, 0 to 99, and saved with
 * the furnace. reading gives the station's status snapshot for menus and forms, 17 values
 * refreshed at most once per game tick: 0 tier, 1 state, 2 progress, 3 total, 4 remaining cook
 * ticks, 5 lit ticks, 6 speed, 7 fuel rate, 8 output item id, 9 output count, 10-11 total, 12-13
 * lit time and 15-16 available fuel ticks as low/high pairs, 14 crafts that still fit.
 */
package dev.braritec.rpg.industry.forging;

public interface ThermalRemainders {
	int READINGS = 17;

	int forest$workRemainder();

	void forest$workRemainder(int value);

	int forest$fuelRemainder();

	void forest$fuelRemainder(int value);

	/** 0 on the client and for an index outside 0 to 16. */
	int forest$reading(int index);
}
