/*
 * Per-mob mutable state reached through the Carrier cast in of. Fields named Until, Rest or Due
 * hold absolute game-time ticks compared against the level clock, and 0 means unset.
 */
package dev.braritec.rpg.mobai.life;

import java.util.UUID;

import net.minecraft.core.GlobalPos;

public final class LivingWorldState {
	public interface Carrier { LivingWorldState forest$livingWorld(); }
	public long huntRestUntil, phantomExposedUntil, poseUntil;
	public boolean installed;
	public final AdventureCombatGoal.State combat = new AdventureCombatGoal.State();
	public long spitDue, spitRest, rollRest, meleeCommitUntil;
	public UUID spitVictim;
	public boolean spitExecuting;
	public long socialRest;
	/**
	 * The last fuse band seen by LivingFuseSignals, used to detect band changes.
	 */
	public int creeperBand;
	/**
	 * Null whenever the silverfish is not waiting to emerge.
	 */
	public InfestationEmergence.Waiting infestation;
	/** Leito associado a este aldeão. */
	public GlobalPos bedHome;
	/** Posto de sino associado a este aldeão. */
	public GlobalPos bellHome;
	public UUID bellController;
	/**
	 * Throws if the object does not implement Carrier.
	 */
	public static LivingWorldState of(Object mob) { return ((Carrier) mob).forest$livingWorld(); }

	/**
	 * For example, until 7000 at now 1000 gives 6000; a rest that has already passed gives 0.
	 * restoreHuntRest applies the same cap when rebuilding the end tick.
	 */
	public int remainingHuntRest(long now) { return (int) Math.clamp(huntRestUntil - now, 0L, (long) LivingWorldRules.HUNT_REST_TICKS); }
	/** Restaura repouso salvo sem deixá-lo passar do limite atual. */
	public void restoreHuntRest(int saved, long now) { huntRestUntil = now + Math.clamp(saved, 0, LivingWorldRules.HUNT_REST_TICKS); }
}
