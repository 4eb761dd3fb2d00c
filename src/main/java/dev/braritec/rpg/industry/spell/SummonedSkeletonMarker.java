/*
 * Exposes a single boolean query, forest$boneGuardian, to any type that implements it.
 */
package dev.braritec.rpg.industry.spell;

public interface SummonedSkeletonMarker { boolean forest$boneGuardian(); }
