/*
 * Pure motion math for linked carts: mode-based target speeds, a capped speed ramp, and the spring
 * force that holds coupled carts about LINK_DISTANCE apart.
 */
package dev.braritec.rpg.railway;

import net.minecraft.world.phys.Vec3;

public final class RailwayRules {
	public static final int STATION_MODE = 0;
	public static final int DEFAULT_MODE = 1;
	public static final int MAX_TRAIN_LENGTH = 8;
	public static final double LINK_DISTANCE = 1.25;
	public static final double BREAK_DISTANCE = 12.00;

	private RailwayRules() {}

	public static double targetSpeed(int mode) {
		return switch (mode) {
			case 1 -> 0.40;
			case 2 -> 0.60;
			case 3 -> 0.80;
			default -> 0.00;
		};
	}

	/**
	 * Speed rises by 0.03 per call up to the target, and a cart already faster is set straight to
	 * it: at 0.50 in mode 1 the result is 0.40, at 0.20 in mode 2 it is 0.23, with vertical motion
	 * kept.
	 */
	public static Vec3 accelerate(Vec3 movement, Vec3 preferredDirection, int mode) {
		double target = targetSpeed(mode);
		Vec3 horizontal = new Vec3(movement.x, 0.00, movement.z);
		Vec3 direction = horizontal.lengthSqr() > 0.0001
				? horizontal.normalize()
				: new Vec3(preferredDirection.x, 0.00, preferredDirection.z).normalize();

		if (target <= 0.00 || direction.lengthSqr() == 0.00) {
			return movement;
		}

		double speed = Math.sqrt(horizontal.lengthSqr());
		double next = Math.min(target, speed + 0.03);
		return new Vec3(direction.x * next, movement.y, direction.z * next);
	}

	public static Vec3 couplingImpulse(Vec3 fromFollowerToLeader) {
		double distance = fromFollowerToLeader.length();

		if (distance < 0.0001 || distance > BREAK_DISTANCE) {
			return Vec3.ZERO;
		}

		double error = distance - LINK_DISTANCE;

		if (Math.abs(error) < 0.10) {
			return Vec3.ZERO;
		}

		// The result's length equals the absolute strength: at 2.25 blocks the error of 1.0 gives
		// 0.12, clamped to 0.08 toward the leader, while at 1.0 blocks the negative strength
		// pushes the follower away.
		double strength = Math.clamp(error * 0.12, -0.08, 0.08);
		return fromFollowerToLeader.scale(strength / distance);
	}
}
