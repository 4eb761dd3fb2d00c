/*
 * Registers two persistent data attachments under the braritec_rpg namespace. One is the guard
 * post itself, saved through TerritorialGuardPost.CODEC; the other is a boolean flag. Both are
 * created when the class is loaded, so initialize only has to run early to trigger that loading
 * and log it.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

public final class TerritorialGuardPostAttachments {
	public static final AttachmentType<TerritorialGuardPost> POST = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("braritec_rpg", "territorial_guard_post"),
			builder -> builder.persistent(TerritorialGuardPost.CODEC));
	public static final AttachmentType<Boolean> POST_DISABLED = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("braritec_rpg", "territorial_guard_post_disabled"),
			builder -> builder.persistent(Codec.BOOL));

	private TerritorialGuardPostAttachments() {}

	public static void initialize() {
		BraritecRpgMod.LOGGER.info("Puestos persistentes de defensores territoriales registrados.");
	}
}
