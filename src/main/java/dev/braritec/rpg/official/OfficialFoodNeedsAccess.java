/*
 * Reads a player's hunger exhaustion and food tick timer separately, and restores both together in
 * one call.
 */
package dev.braritec.rpg.official;

/**
 * Accessor for a player's Forest hunger progress: exhaustion and food tick timer.
 */
public interface OfficialFoodNeedsAccess {
    float forestExhaustion();

    int forestFoodTickTimer();

    void forestRestoreFoodProgress(float exhaustion, int foodTickTimer);
}
