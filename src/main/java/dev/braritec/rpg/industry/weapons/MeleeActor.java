/*
 * Player objects implement this so MeleeRuntime.state can cast and fetch per-player melee state.
 */
package dev.braritec.rpg.industry.weapons;

public interface MeleeActor {
  MeleeRuntime.State forest$meleeState();
}
