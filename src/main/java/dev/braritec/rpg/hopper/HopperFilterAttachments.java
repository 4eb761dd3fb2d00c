/*
 * Stores each hopper's filter as a persistent attachment on its block entity, saved with
 * HopperFilterData's codec.
 */
package dev.braritec.rpg.hopper;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/**
 * Persistent filter state stored directly on the hopper block entity. An
 * unconfigured filter is removed rather than stored.
 */
public final class HopperFilterAttachments {
    public static final AttachmentType<HopperFilterData> FILTER = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "hopper_filter"),
            builder -> builder.persistent(HopperFilterData.CODEC));

    private HopperFilterAttachments() {
    }

    /**
     * Calling this loads the class, so FILTER is created during startup.
     */
    public static void initialize() {
        // Forces the static attachment registration.
    }

    public static HopperFilterData get(HopperBlockEntity hopper) {
        // A hopper with no attachment reads as the shared all-empty filter, which accepts
        // everything.
        return hopper.getAttachedOrElse(FILTER, HopperFilterData.empty());
    }

    public static void set(HopperBlockEntity hopper, HopperFilterData data) {
        // Only filters with at least one template are attached; setting an all-empty one removes
        // the attachment, and get then returns the empty default.
        if (data.configured()) {
            hopper.setAttached(FILTER, data);
        } else {
            hopper.removeAttached(FILTER);
        }
        // Marks the block entity as changed so the new filter state is saved.
        hopper.setChanged();
    }
}
