/*
 * Pure boolean rules for the official lobby: whether it turns on, whether a pilot host qualifies,
 * and whether a player is admitted.
 */
package dev.braritec.rpg.official;

public final class OfficialLobbyAccessPolicy {
	private OfficialLobbyAccessPolicy() {}

	public static boolean enabled(boolean requested, boolean strict, boolean primary, boolean privatePilot) {
		return requested && primary && (strict || privatePilot);
	}

	public static boolean pilotHostAllowed(boolean authenticated, boolean whitelist, boolean disposableLoopbackQa) {
		// && binds tighter than ||, so disposableLoopbackQa alone is enough to allow the host.
		return authenticated && whitelist || disposableLoopbackQa;
	}

	public static boolean admissionAllowed(boolean strict, boolean authorized) {
		return !strict || authorized;
	}
}
