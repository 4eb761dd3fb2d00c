/*
 * Reads MMR balance values from the current server config on every call and passes them to the
 * calculators and policies, turning config seconds into the milliseconds those policies expect.
 * scaledAssistDelta takes no config and holds the assist rounding rule.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;

import net.minecraft.server.MinecraftServer;

/** Bridges server config balance settings into the MMR calculators. */
public final class MmrRuntimeBalance {
	private MmrRuntimeBalance() {
	}

	static int pvpDelta(MinecraftServer server, int winnerRating, int loserRating, double repeatFactor) {
		RpgServerConfig.MmrBalance balance = balance(server);
		return EloCalculator.pvpWinnerDelta(
				winnerRating,
				loserRating,
				repeatFactor,
				balance.eloK(),
				balance.eloDivisor()
		);
	}

	static MmrCombatResultRules.HostileDefeatsPlayer hostileVictory(
			MinecraftServer server,
			MmrProfile player,
			MobMmrProfile mob,
			int mobRating
	) {
		RpgServerConfig.MmrBalance balance = balance(server);
		return MmrCombatResultRules.hostileDefeatsPlayer(
				player,
				mob,
				mobRating,
				balance.eloK(),
				balance.eloDivisor()
		);
	}

	static int areaCoordinate(MinecraftServer server, int blockCoordinate) {
		// floorDiv keeps negative coordinates in their own cell: with a block size of 32, -1 maps
		// to -1 and 31 to 0.
		return Math.floorDiv(blockCoordinate, balance(server).pveAreaBlockSize());
	}

	/** Builds PvE credit limits from the server config. */
	public static MmrPveCreditPolicy.Settings pveCreditSettings(MinecraftServer server) {
		RpgServerConfig.MmrBalance balance = balance(server);
		RpgServerConfig.MmrAdvancedBalance advanced =
				RpgServerConfigService.current(server).mmrAdvanced();
		// Caps come from the basic MMR section and window lengths from the advanced section; the
		// Settings constructor throws on inconsistent combinations.
		return new MmrPveCreditPolicy.Settings(
				advanced.creditWindowSeconds() * 1_000L,
				advanced.areaWindowSeconds() * 1_000L,
				balance.maxCreditsPerWindow(),
				balance.maxCreditsPerSpecies(),
				balance.maxCreditsPerArea(),
				balance.maxSpawnerCreditsPerSpecies()
		);
	}

	/** Assist delta is a configurable fraction of the full result delta. */
	static int assistDelta(MinecraftServer server, int fullResultDelta) {
		return scaledAssistDelta(fullResultDelta, balance(server).assistMmrShare());
	}

	static int scaledAssistDelta(int fullResultDelta, double share) {
		// A zero or negative result or share gives nothing; any positive result with a positive
		// share gives at least 1.
		if (fullResultDelta <= 0 || share <= 0.0D) return 0;
		// Math.round rounds half up: 10 × 0.25 = 2.5 gives 3, while 1 × 0.25 = 0.25 rounds to 0
		// and is raised to 1.
		return Math.max(1, (int) Math.round(fullResultDelta * share));
	}

	static MmrAssistPolicy.Settings assistSettings(MinecraftServer server) {
		RpgServerConfig.MmrAdvancedBalance advanced =
				RpgServerConfigService.current(server).mmrAdvanced();
		// The combat tag length is converted from seconds to milliseconds; the other thresholds
		// pass through unchanged.
		return new MmrAssistPolicy.Settings(
				advanced.combatTagSeconds() * 1_000L,
				advanced.assistMinDamage(),
				advanced.assistMinShare(),
				advanced.maxAssistsPerDefeat()
		);
	}

	private static RpgServerConfig.MmrBalance balance(MinecraftServer server) {
		return RpgServerConfigService.current(server).mmr();
	}
}
