/*
 * Stores each minecart's coupling list as a persistent Fabric attachment saved with
 * TrainLinkData.CODEC.
 */
package dev.braritec.rpg.railway;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

public final class TrainLinkAttachments {
    public static final AttachmentType<TrainLinkData> LINKS = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "train_links"),
            builder -> builder.persistent(TrainLinkData.CODEC));

    private TrainLinkAttachments() {}

    /**
     * Calling it loads the class, which registers LINKS through its static initializer.
     */
    public static void initialize() {
    }

    public static TrainLinkData get(AbstractMinecart cart) {
        return cart.getAttachedOrElse(LINKS, TrainLinkData.empty());
    }

    public static void set(AbstractMinecart cart, TrainLinkData data) {
        // An empty list removes the attachment, so unlinked carts carry no saved data and get
        // falls back to the shared empty value.
        if (data.neighbours().isEmpty()) {
            cart.removeAttached(LINKS);
        } else {
            cart.setAttached(LINKS, data);
        }
    }
}
