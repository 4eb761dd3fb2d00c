/*
 * Registers a persistent entity attachment holding TerritorialDefenderOrderData, saved through its
 * CODEC. Registration runs when the class is initialised, so calling initialize at startup makes
 * it happen early; the method itself only logs.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

public final class TerritorialDefenderOrderAttachments {
	public static final AttachmentType<TerritorialDefenderOrderData> ORDER =
		AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath(
				"braritec_rpg",
				"territorial_defender_order"
			),
			builder -> builder.persistent(TerritorialDefenderOrderData.CODEC)
		);

	private TerritorialDefenderOrderAttachments() {
	}

	public static void initialize() {
		BraritecRpgMod.LOGGER.info(
			"Ordenes persistentes comunes de defensores Alpha 75 registradas."
		);
	}
}
