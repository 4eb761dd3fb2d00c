/*
 * Describes everything the clan table screen shows for one viewer: membership flags, clan
 * settings, three row lists, a status translation key and the paging window. The codec caps each
 * string at 64 and each list at 64 rows. The constructor enforces the same row caps, so a snapshot
 * is never built larger than the codec allows.
 */
package dev.braritec.rpg.team;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ClanTableSnapshot(BlockPos tablePos, boolean member, boolean owner, String teamName, String colorName, boolean friendlyFire, boolean seeFriendlyInvisibles, List<String> members, List<String> invitations, List<String> onlinePlayers, String statusKey, ClanTableWindow window) {
	/**
	 * One codec is shared by every string field, including the status key.
	 */
	private static final StreamCodec<ByteBuf, String> TEXT_64 = ByteBufCodecs.stringUtf8(64);
	private static final StreamCodec<RegistryFriendlyByteBuf, List<String>> ROWS = ByteBufCodecs.collection(ArrayList::new, TEXT_64, 64);
	public static final StreamCodec<RegistryFriendlyByteBuf, ClanTableSnapshot> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC,
			ClanTableSnapshot::tablePos,
			ByteBufCodecs.BOOL,
			ClanTableSnapshot::member,
			ByteBufCodecs.BOOL,
			ClanTableSnapshot::owner,
			TEXT_64,
			ClanTableSnapshot::teamName,
			TEXT_64,
			ClanTableSnapshot::colorName,
			ByteBufCodecs.BOOL,
			ClanTableSnapshot::friendlyFire,
			ByteBufCodecs.BOOL,
			ClanTableSnapshot::seeFriendlyInvisibles,
			ROWS,
			ClanTableSnapshot::members,
			ROWS,
			ClanTableSnapshot::invitations,
			ROWS,
			ClanTableSnapshot::onlinePlayers,
			TEXT_64,
			ClanTableSnapshot::statusKey,
			ClanTableWindow.CODEC,
			ClanTableSnapshot::window,
			ClanTableSnapshot::new
	);

	/**
	 * For unpaged lists: the window starts at zero and its totals equal the list sizes.
	 */
	public ClanTableSnapshot(BlockPos pos, boolean member, boolean owner, String name, String color, boolean fire, boolean seeInvisibles, List<String> members, List<String> invitations, List<String> online, String status) {
		this(pos, member, owner, name, color, fire, seeInvisibles, members, invitations, online, status, new ClanTableWindow(ClanTableCursor.FIRST, members.size(), invitations.size(), online.size()));
	}

	public ClanTableSnapshot {
		if (tablePos == null || teamName == null || colorName == null || members == null || invitations == null || onlinePlayers == null
				|| statusKey == null || window == null || members.size() > 64 || invitations.size() > 64 || onlinePlayers.size() > 64) {
			throw new IllegalArgumentException("Invalid clan table snapshot");
		}
		tablePos = tablePos.immutable();
		// The copies make the record immutable, and List.copyOf also rejects null rows.
		members = List.copyOf(members);
		invitations = List.copyOf(invitations);
		onlinePlayers = List.copyOf(onlinePlayers);
		// A page cannot hold more rows than remain after its offset: with membersTotal 70 and a
		// member offset of 64, at most 6 rows fit.
		if (members.size() > window.membersTotal() - window.offset().members()
				|| invitations.size() > window.invitationsTotal() - window.offset().invitations()
				|| onlinePlayers.size() > window.onlineTotal() - window.offset().online()) {
			throw new IllegalArgumentException("Clan rows exceed declared totals");
		}
	}
}
