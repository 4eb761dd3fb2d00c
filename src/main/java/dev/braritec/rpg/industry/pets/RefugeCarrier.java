/*
 * Lets an object read and overwrite a long forest refuge epoch.
 */
package dev.braritec.rpg.industry.pets;

public interface RefugeCarrier {
    long forestRefugeEpoch();
    void forestRefugeEpoch(long epoch);
}
