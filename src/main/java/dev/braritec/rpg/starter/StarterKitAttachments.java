/*
 * Registers a per-player receipt that is saved through its codec and copied to the new player on
 * death, then reads and updates it. Reads fall back to the initial receipt without attaching
 * anything, and only resolveCurrentContract stores a value.
 */
package dev.braritec.rpg.starter;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class StarterKitAttachments {
	public static final AttachmentType<StarterKitReceipt> RECEIPT = AttachmentRegistry.create(
		Identifier.fromNamespaceAndPath("braritec_rpg", "starter_kit_receipt"),
		builder -> builder
			.initializer(StarterKitReceipt::initial)
			.persistent(StarterKitReceipt.CODEC)
			.copyOnDeath()
	);

	private static boolean initialized;

	private StarterKitAttachments() {
	}

	/**
	 * Calling this loads the class, which runs the RECEIPT registration; the flag keeps the log to
	 * one line.
	 */
	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		BraritecRpgMod.LOGGER.info("Recibo persistente del starter registrado.");
	}

	public static boolean resolvesCurrentContract(ServerPlayer player) {
		return player.getAttachedOrElse(RECEIPT, StarterKitReceipt.initial())
			.resolvesCurrentContract();
	}

	public static void resolveCurrentContract(ServerPlayer player) {
		StarterKitReceipt current = player.getAttachedOrElse(RECEIPT, StarterKitReceipt.initial());
		StarterKitReceipt resolved = current.resolveCurrentContract();
		// Skips the write when the receipt is already current and already stored.
		if (!resolved.equals(current) || !player.hasAttached(RECEIPT)) {
			player.setAttached(RECEIPT, resolved);
		}
	}
}
