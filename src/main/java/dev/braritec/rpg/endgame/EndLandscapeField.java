/*
 * Computes the terrain height offset for an End block position. The offset is shaped by the
 * ecosystem, flattened along a winding route, faded out near region borders and suppressed near
 * the centre.
 */
package dev.braritec.rpg.endgame;

public final class EndLandscapeField {
	public static final int VERSION = 3;
	private EndLandscapeField() {}
	/**
	 * Smoothstep on the clamped input, so 0.5 gives 0.5 and 0.25 gives 0.15625.
	 */
	public static double smooth(double t) { t = Math.clamp(t, 0, 1); return t * t * (3 - 2 * t); }
	public static double offset(long seed, double x, double z) {
		EndRegionField.Sample region = EndRegionField.sample(seed, x, z);
		// Sixteen bits of the region seed give a rotation from 0 up to just under 2π.
		double angle = ((region.regionSeed() >>> 16) & 0xffffL) * (Math.PI / 32768.0);
		double dx = x - region.centerX(), dz = z - region.centerZ();
		double u = dx * Math.cos(angle) + dz * Math.sin(angle);
		double v = -dx * Math.sin(angle) + dz * Math.cos(angle);
		// route is 1 on a sine path with amplitude 14 along u and falls to 0 at 16 blocks off it.
		// Each shape below is damped by 65–80% along that path.
		double route = 1.0 - smooth(Math.abs(v - 14.0 * Math.sin(u / 70.0)) / 16.0);
		double shape = switch (region.ecosystem()) {
			case CHORUS_WILDS -> (5.0 + 5.0 * Math.sin(u / 48.0) * Math.cos(v / 70.0)) * (1.0 - 0.80 * route);
			case RESONANT_BARRENS -> -10.0 * smooth((Math.cos(u / 85.0) * Math.cos(v / 90.0) + 1.0) / 2.0) * (1.0 - 0.70 * route);
			case OBSIDIAN_REACHES -> 19.0 * Math.pow((1.0 + Math.cos(v / 38.0)) / 2.0, 2.0)
					* (0.30 + 0.70 * smooth(Math.abs(Math.sin(u / 85.0)))) * (1.0 - 0.65 * route);
		};
		// outer is 0 within 512 blocks of the origin on either axis and reaches full strength at
		// 576. The result also fades to 0 within 48 blocks of a region border.
		double outer = smooth(((Math.max(Math.abs(x), Math.abs(z))) - 512.0) / 64.0);
		return shape * smooth(region.borderDistance() / 48.0) * outer;
	}
}
