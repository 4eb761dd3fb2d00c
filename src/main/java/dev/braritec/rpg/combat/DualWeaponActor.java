/*
 * Gives access to an entity's dual-weapon alternation sequence.
 */
package dev.braritec.rpg.combat;

/** Exposes an entity's dual-weapon alternation sequence. */
public interface DualWeaponActor {
    DualWeapons.Sequence forest$dualSequence();
}
