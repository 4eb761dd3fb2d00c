/*
 * Declares int getters for an anvil's state, wear and experience percentages, and original and
 * final costs.
 */
package dev.braritec.rpg.industry.forging;

public interface AnvilMaterialReading {
    int forest$anvilState();

    int forest$wearPercent();

    int forest$experiencePercent();

    int forest$originalCost();

    int forest$finalCost();
}
