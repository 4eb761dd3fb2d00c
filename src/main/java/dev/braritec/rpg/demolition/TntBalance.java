/*
 * Holds the balance table for the eleven TNT tiers, matched by index to the fortification
 * materials. Each Spec gives a basic cost, damage in half-units, the required station, a damage
 * profile and a blast diameter.
 */
package dev.braritec.rpg.demolition;

import java.util.List;

public final class TntBalance {
	public static final int BASIC_STATION = 3;

	public enum Profile { DEMOLITION, BREACHING, CONCENTRATED }

	public record Spec(int basicCost, int halfUnits, int station, Profile profile, int diameter) {
		public int damage(boolean entrance) {
			// Only BREACHING doubles damage against entrances: the fifth tier's 8 half-units
			// become 16 at an entrance.
			return entrance && profile == Profile.BREACHING ? halfUnits * 2 : halfUnits;
		}

		public double radius(double vanillaRadius) {
			// The radius is half the diameter, so 6 becomes 3.0.
			return diameter / 2.0;
		}
	}

	public static final List<Spec> TIERS = List.of(
			new Spec(1, 3, 3, Profile.DEMOLITION, 6),
			new Spec(1, 4, 3, Profile.DEMOLITION, 7),
			new Spec(1, 5, 3, Profile.DEMOLITION, 8),
			new Spec(1, 6, 3, Profile.DEMOLITION, 9),
			new Spec(2, 8, 3, Profile.BREACHING, 10),
			new Spec(3, 10, 3, Profile.BREACHING, 11),
			new Spec(4, 12, 4, Profile.BREACHING, 12),
			new Spec(5, 14, 5, Profile.CONCENTRATED, 13),
			new Spec(6, 16, 6, Profile.CONCENTRATED, 14),
			new Spec(8, 20, 7, Profile.CONCENTRATED, 15),
			new Spec(10, 24, 7, Profile.CONCENTRATED, 16));

	private TntBalance() {}
}
