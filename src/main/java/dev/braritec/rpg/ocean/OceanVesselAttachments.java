/*
 * Registers a persistent per-boat attachment holding OceanVesselData, with get and set wrappers. A
 * boat with no stored value reads NONE, both through the initializer and through
 * getAttachedOrElse. Calling the empty initialize loads the class, which runs the DATA
 * registration.
 */
package dev.braritec.rpg.ocean;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public final class OceanVesselAttachments {
	public static final AttachmentType<OceanVesselData> DATA = AttachmentRegistry.create(
		Identifier.fromNamespaceAndPath("braritec_rpg", "ocean_vessel"),
		builder -> builder.initializer(() -> OceanVesselData.NONE).persistent(OceanVesselData.CODEC)
	);

	private OceanVesselAttachments() {
	}

	public static void initialize() {
	}

	public static OceanVesselData get(AbstractBoat boat) {
		return boat.getAttachedOrElse(DATA, OceanVesselData.NONE);
	}

	public static void set(AbstractBoat boat, OceanVesselData data) {
		boat.setAttached(DATA, data);
	}
}
