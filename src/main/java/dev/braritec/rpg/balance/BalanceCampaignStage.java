/*
 * Maps total play time to a campaign stage using the configured hour limits.
 */
package dev.braritec.rpg.balance;

import dev.braritec.rpg.config.RpgServerConfig;

public enum BalanceCampaignStage {
	EARLY,
	MID,
	END;

	public static BalanceCampaignStage fromPlayTicks(long playTicks, RpgServerConfig.BalanceTelemetry config) {
		// 72,000 ticks make one hour of play.
		final long hours = Math.max(0, playTicks) / 72_000L;
		// Only whole hours count, so 107,999 ticks is 1 hour.
		if (hours < config.earlyGameMaxHours()) {
			return EARLY;
		}
		if (hours < config.midGameMaxHours()) {
			return MID;
		}
		return END;
	}
}
