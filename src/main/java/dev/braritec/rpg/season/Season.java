/*
 * Names the four seasons in the order the year passes through them, starting with spring, so
 * SeasonRules can pick one by its index in the year; translationSuffix is the lowercase name that
 * completes the season.braritec_rpg.<suffix> translation key.
 */
package dev.braritec.rpg.season;

import java.util.Locale;

public enum Season {
	SPRING,
	SUMMER,
	AUTUMN,
	WINTER;

	public String translationSuffix() {
		return name().toLowerCase(Locale.ROOT);
	}
}
