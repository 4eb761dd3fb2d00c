/*
 * Integer rules for deciding when a defender's pathing is stuck. Failed routes count up to 3 and
 * reset to 0 on success. Either 5 stationary samples or 3 failures start a 100-tick retry
 * cooldown.
 */
package dev.braritec.rpg.territory;

final class TerritorialRouteRecoveryPolicy {
	static final int MAX_FAILED_ROUTES = 3;
	static final int MAX_STATIONARY_SAMPLES = 5;
	static final long RETRY_COOLDOWN_TICKS = 100L;

	private TerritorialRouteRecoveryPolicy() {
	}

	static int failuresAfter(int previous, boolean accepted) {
		if (previous < 0) throw new IllegalArgumentException("negative route failures");
		// The count is capped. For example, from 2 a failure gives 3, and a further failure stays
		// at 3. Any accepted route returns 0.
		return accepted ? 0 : Math.min(MAX_FAILED_ROUTES, previous + 1);
	}

	static long stuckUntil(long now, int stationarySamples, int failedRoutes) {
		if (now < 0L || stationarySamples < 0 || failedRoutes < 0) {
			throw new IllegalArgumentException("invalid route recovery sample");
		}
		// Returns 0 when not stuck. Otherwise now plus 100, saturating at Long.MAX_VALUE instead
		// of overflowing; for example, now 1000 with 5 samples gives 1100.
		return stationarySamples >= MAX_STATIONARY_SAMPLES
				|| failedRoutes >= MAX_FAILED_ROUTES
				? now > Long.MAX_VALUE - RETRY_COOLDOWN_TICKS
						? Long.MAX_VALUE
						: now + RETRY_COOLDOWN_TICKS
				: 0L;
	}

	static boolean stuckAt(long now, long stuckUntil) {
		// A negative clock is never stuck, and a stuckUntil of 0 is never ahead of a valid now.
		return now >= 0L && stuckUntil > now;
	}
}
