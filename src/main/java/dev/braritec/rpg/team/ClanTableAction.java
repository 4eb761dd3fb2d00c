/*
 * Lists the clan table requests; each ordinal is the wire id, and unknown ids decode as REFRESH.
 */
package dev.braritec.rpg.team;

public enum ClanTableAction {
	REFRESH,
	CREATE,
	INVITE,
	ACCEPT,
	KICK,
	TRANSFER_LEADERSHIP,
	CANCEL_INVITATION,
	SET_COLOR,
	SET_FRIENDLY_FIRE,
	SET_SEE_INVISIBLES,
	LEAVE,
	DISSOLVE;

	public static ClanTableAction byId(int id) {
		return id >= 0 && id < values().length ? values()[id] : REFRESH;
	}
}
