/*
 * Records a team's member ids as a recent team in the server's MMR state, with a block length read
 * from config in minutes and turned into milliseconds (30 minutes gives 1,800,000); a null server
 * or team does nothing.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.team.RpgTeam;

import net.minecraft.server.MinecraftServer;

public final class MmrRecentTeamService {
	private MmrRecentTeamService() {
	}

	public static void remember(MinecraftServer server, RpgTeam team, long nowMillis) {
		if (server == null || team == null) {
			return;
		}
		long blockMillis = RpgServerConfigService.current(server).mmrAdvanced()
				.recentTeamBlockMinutes() * 60_000L;
		MmrStateRepository.state(server).rememberRecentTeam(
				team.members().stream().map(RpgTeam.Member::playerId).toList(),
				nowMillis,
				blockMillis
		);
	}
}
