/*
 * Lets an entity read and replace its stored bond epoch.
 */
package dev.braritec.rpg.companion.bond;

/** Accessor for the bond epoch carried by an entity. */
public interface BondCarrier {
	long forestBondEpoch();

	void forestBondEpoch(long epoch);
}
