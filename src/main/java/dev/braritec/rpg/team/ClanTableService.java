/*
 * Connects the clan table to the server: it registers the request and reply payloads, opens the
 * table screen when a player uses the block, and answers each table request. Both entry points
 * apply the same gate first: authorization, reach and territory control. Requests then pass a
 * per-player rate limit, go to the team service, and always end in a fresh snapshot sent back with
 * the request's cursor. The rate limiter is shared static state, cleared for one player on
 * disconnect and entirely when the server stops.
 */
package dev.braritec.rpg.team;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.network.PlayerRequestRateLimiter;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.territory.BeaconClaimService;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

public final class ClanTableService {
	public static final double MAX_INTERACTION_DISTANCE_SQUARED = 64.0D;
	/**
	 * One limiter serves all players, keyed by player UUID and checked against game time.
	 */
	private static final PlayerRequestRateLimiter RATE_LIMITER = new PlayerRequestRateLimiter(2L);
	private static boolean initialized;

	private ClanTableService() {
	}

	public static void initialize() {
		// Repeated calls return here, so payloads and event handlers are registered only once.
		if (initialized) {
			return;
		}
		initialized = true;
		PayloadTypeRegistry.serverboundPlay().register(ClanTableRequestPayload.TYPE, ClanTableRequestPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(OpenClanTablePayload.TYPE, OpenClanTablePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ClanTableResponsePayload.TYPE, ClanTableResponsePayload.CODEC);
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			BlockPos pos = hit.getBlockPos();
			// Other blocks pass through untouched, so normal interaction continues.
			if (!level.getBlockState(pos).is(ClanTableBlocks.CLAN_TABLE)) {
				return InteractionResult.PASS;
			}
			// The client side defers, and the screen only opens from the server's payload.
			if (level.isClientSide()) {
				return InteractionResult.PASS;
			}
			// The off-hand use is consumed without sending a second open payload.
			if (hand != InteractionHand.MAIN_HAND) {
				return InteractionResult.SUCCESS;
			}
			if (player instanceof ServerPlayer serverPlayer) {
				if (!OfficialSecurityService.isAuthorized(serverPlayer) || !validTarget(serverPlayer, pos) || !BeaconClaimService.allowsControl(serverPlayer, pos)) {
					return InteractionResult.FAIL;
				}
				// Clients that cannot receive the payload get no screen, but the use still counts
				// as handled.
				if (ServerPlayNetworking.canSend(serverPlayer, OpenClanTablePayload.TYPE)) {
					ServerPlayNetworking.send(serverPlayer, new OpenClanTablePayload(snapshot(serverPlayer, pos, "")));
				}
			}
			return InteractionResult.SUCCESS;
		});
		ServerPlayNetworking.registerGlobalReceiver(ClanTableRequestPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			// Requests that fail the gate are dropped with no reply and without being charged to
			// the rate limit.
			if (!OfficialSecurityService.isAuthorized(player) || !validTarget(player, payload.tablePos()) || !BeaconClaimService.allowsControl(player, payload.tablePos())) {
				return;
			}
			// Over-limit requests are reported to the security service and get no reply.
			if (!RATE_LIMITER.tryAcquire(player.getUUID(), player.level().getGameTime())) {
				OfficialSecurityService.noteRejectedRequest(player);
				return;
			}
			handle(player, payload);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RATE_LIMITER.forget(handler.player.getUUID()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> RATE_LIMITER.clear());
		BraritecRpgMod.LOGGER.info("Mesa de Clan y red de gestión de equipos registradas.");
	}

	/**
	 * Runs one action and replies. result stays null when no team call is made, and directStatus
	 * then carries a local rejection key, or stays empty as for REFRESH.
	 */
	private static void handle(ServerPlayer player, ClanTableRequestPayload request) {
		RpgTeamState.Operation result = null;
		String directStatus = "";
		switch (request.action()) {
			case CREATE -> result = RpgTeamService.createTeam(player, request.value());
			case INVITE -> {
				// The value is a player name, looked up only among online players.
				ServerPlayer target = player.level().getServer().getPlayerList().getPlayerByName(request.value());
				if (target == null) {
					directStatus = "clan_table.braritec_rpg.status.target_not_found";
				} else {
					result = RpgTeamService.inviteToTeam(player, target);
				}
			}
			case ACCEPT -> result = RpgTeamService.acceptInvitation(player, request.value());
			case KICK -> {
				try {
					// A malformed UUID makes fromString throw, which becomes the not-member status
					// instead of an error.
					result = RpgTeamService.kickMember(player, UUID.fromString(request.value()));
				} catch (IllegalArgumentException ignored) {
					directStatus = "clan_table.braritec_rpg.status.target_not_member";
				}
			}
			case TRANSFER_LEADERSHIP -> {
				try {
					result = RpgTeamService.transferLeadership(player, UUID.fromString(request.value()));
				} catch (IllegalArgumentException ignored) {
					directStatus = "clan_table.braritec_rpg.status.target_not_member";
				}
			}
			case CANCEL_INVITATION -> {
				try {
					result = RpgTeamService.cancelInvitation(player, UUID.fromString(request.value()));
				} catch (IllegalArgumentException ignored) {
					directStatus = "clan_table.braritec_rpg.status.invite_not_found";
				}
			}
			case SET_COLOR -> result = RpgTeamService.setTeamColor(player, request.value());
			case SET_FRIENDLY_FIRE -> {
				// Only an exact lowercase true or false is accepted, because parseBoolean would
				// quietly turn most other text into false.
				if (!request.value().equals("true") && !request.value().equals("false")) {
					directStatus = "clan_table.braritec_rpg.status.invalid_setting";
				} else {
					result = RpgTeamService.setFriendlyFire(player, Boolean.parseBoolean(request.value()));
				}
			}
			case SET_SEE_INVISIBLES -> {
				if (!request.value().equals("true") && !request.value().equals("false")) {
					directStatus = "clan_table.braritec_rpg.status.invalid_setting";
				} else {
					result = RpgTeamService.setSeeFriendlyInvisibles(player, Boolean.parseBoolean(request.value()));
				}
			}
			case LEAVE -> result = RpgTeamService.leaveTeam(player);
			case DISSOLVE -> result = RpgTeamService.dissolveTeam(player);
			case REFRESH -> {
			}
		}
		String status = directStatus;
		if (result != null) {
			// Lowercasing with the root locale keeps the key independent of the server's language;
			// a constant FOO_BAR gives clan_table.braritec_rpg.status.foo_bar.
			status = "clan_table.braritec_rpg.status." + result.status().name().toLowerCase(Locale.ROOT);
		}
		// The request's own cursor goes back with the snapshot, so the client stays on its pages.
		sendSnapshot(player, request.tablePos(), status, request.cursor());
	}

	private static void sendSnapshot(ServerPlayer player, BlockPos pos, String status, ClanTableCursor cursor) {
		if (ServerPlayNetworking.canSend(player, ClanTableResponsePayload.TYPE)) {
			ServerPlayNetworking.send(player, new ClanTableResponsePayload(ClanTableViews.snapshot(player, pos, status, cursor)));
		}
	}

	/**
	 * Gives the first-page view that the block callback sends when the screen opens; validTarget
	 * below applies the same reach rule to both entry points.
	 */
	static ClanTableSnapshot snapshot(ServerPlayer player, BlockPos pos, String status) {
		return ClanTableViews.snapshot(player, pos, status);
	}

	static boolean validTarget(ServerPlayer player, BlockPos pos) {
		return ClanTableAccess.canReach(player, pos);
	}
}
