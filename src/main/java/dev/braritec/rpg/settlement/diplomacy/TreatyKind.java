/*
 * Treaty kinds; DEPENDENCE counts as both trade and defense, and key gives the lowercase
 * translation suffix.
 */
package dev.braritec.rpg.settlement.diplomacy;

import java.util.Locale;

public enum TreatyKind {
	TRADE,
	DEFENSE,
	DEPENDENCE;

	public boolean trade() { return this == TRADE || this == DEPENDENCE; }
	public boolean defense() { return this == DEFENSE || this == DEPENDENCE; }
	public String key() { return name().toLowerCase(Locale.ROOT); }
}
