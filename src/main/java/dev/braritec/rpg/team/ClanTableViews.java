/*
 * Builds a viewer's clan table snapshot from the server's team state and the online player list.
 * It derives the three full row lists and clamps the requested cursor against each list's size.
 * Only the slice at each clamped offset is sent, together with the full totals, so the client can
 * page through lists larger than one snapshot holds.
 */
package dev.braritec.rpg.team;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class ClanTableViews {
	private ClanTableViews() {
	}

	/**
	 * Gives the first-page view, as used when the table opens.
	 */
	public static ClanTableSnapshot snapshot(ServerPlayer player, BlockPos pos, String status) {
		return snapshot(player, pos, status, ClanTableCursor.FIRST);
	}

	public static ClanTableSnapshot snapshot(ServerPlayer player, BlockPos pos, String status, ClanTableCursor cursor) {
		RpgTeamState state = RpgTeamState.get(player.level().getServer());
		RpgTeam team = state.membership(player.getUUID());
		// One clock reading judges expiry for both branches below. Without a clan, the viewer sees
		// the clans that invited them, by display name only; inside a clan, they see its unexpired
		// outgoing invitations.
		long now = System.currentTimeMillis();
		// Rows are "id|name|flag"; the flag marks invitations the viewer may cancel, or the clan owner
		List<String> invitations = team == null
				? state.pendingInvitations(player.getUUID(), now).stream()
						.map(RpgTeam::displayName).sorted(String.CASE_INSENSITIVE_ORDER).toList()
				: team.invitations().stream()
						.filter(invite -> !invite.expiredAt(now))
						.map(invite -> invite.targetId() + "|" + invite.targetName() + "|" +
								(team.ownerId().equals(player.getUUID()) || invite.inviterId().equals(player.getUUID()) ? "1" : "0"))
						.sorted(String.CASE_INSENSITIVE_ORDER).toList();
		// The sort key is false only for the owner, and false sorts first, so the owner leads; the
		// rest follow by name ignoring case, with the UUID as the final tie-breaker.
		List<String> members = team == null ? List.of() : team.members().stream()
				.sorted(Comparator.comparing((RpgTeam.Member member) -> !member.playerId().equals(team.ownerId()))
						.thenComparing(RpgTeam.Member::lastKnownName, String.CASE_INSENSITIVE_ORDER)
						.thenComparing(RpgTeam.Member::playerId))
				.map(member -> member.playerId() + "|" + member.lastKnownName() + (member.playerId().equals(team.ownerId()) ? "|1" : "|0"))
				.toList();
		// Invite candidates are every online player other than the viewer who belongs to no clan.
		List<String> online = player.level().getServer().getPlayerList().getPlayers().stream()
				.filter(candidate -> !candidate.getUUID().equals(player.getUUID()))
				.filter(candidate -> state.membership(candidate.getUUID()) == null)
				.map(candidate -> candidate.getGameProfile().name())
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toList();
		ClanTableCursor offset = new ClanTableCursor(
				ClanTableWindow.start(cursor.members(), members.size()),
				ClanTableWindow.start(cursor.invitations(), invitations.size()),
				ClanTableWindow.start(cursor.online(), online.size())
		);
		ClanTableWindow window = new ClanTableWindow(offset, members.size(), invitations.size(), online.size());
		// Without a clan, the view shows an empty name, white, friendly fire off and seeing
		// invisibles on.
		return new ClanTableSnapshot(pos, team != null, team != null && team.ownerId().equals(player.getUUID()),
				team == null ? "" : team.displayName(), team == null ? RpgTeamColor.WHITE.id() : team.colorName(),
				team != null && team.friendlyFire(), team == null || team.seeFriendlyInvisibles(),
				ClanTableWindow.slice(members, offset.members()), ClanTableWindow.slice(invitations, offset.invitations()),
				ClanTableWindow.slice(online, offset.online()), status, window);
	}
}
