/*
 * Registers a Fabric attachment that holds each player's PlayerMmrViewData and offers read and
 * write helpers. The server writes a fresh view built from an MmrProfile with sync. The sync codec
 * and the targetOnly predicate send that view only to the owning player's client, which reads it
 * through get.
 */
package dev.braritec.rpg.mmr;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Builds and synchronizes the private visual MMR view of a player. */
public final class PlayerMmrAttachments {
	/**
	 * Registration happens when this class is initialized; initialize is empty, so calling it only
	 * forces that initialization.
	 */
	public static final AttachmentType<PlayerMmrViewData> PLAYER_MMR_VIEW = AttachmentRegistry.create(
		Identifier.fromNamespaceAndPath("braritec_rpg", "player_mmr_view"),
		builder -> builder.initializer(PlayerMmrViewData::unsynced)
			.syncWith(PlayerMmrViewData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly())
	);

	private PlayerMmrAttachments() {
	}

	public static void initialize() {
	}

	public static PlayerMmrViewData get(Player player) {
		// Falls back to the shared unsynced placeholder without attaching it, so reading never
		// creates data.
		return player.getAttachedOrElse(PLAYER_MMR_VIEW, PlayerMmrViewData.unsynced());
	}

	public static void sync(ServerPlayer player, MmrProfile profile) {
		// Replaces the whole view each time, so the client always receives a complete snapshot
		// rather than single changed fields.
		player.setAttached(PLAYER_MMR_VIEW, PlayerMmrViewData.from(profile));
	}
}
