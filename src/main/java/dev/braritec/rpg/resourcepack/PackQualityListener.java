/*
 * Callback pair for texture quality choice: the client answers a PackQualityRequest with a
 * PackQualityResponse or rejects it with a reason, and implementers of the outer interface receive
 * that response.
 */
package dev.braritec.rpg.resourcepack;

import net.minecraft.network.chat.Component;

/** Handles texture quality selection answers. */
public interface PackQualityListener {
    void forest$selectTextureQuality(PackQualityResponse response);

    /** Client-side texture quality handling. */
    interface Client {
        void forest$rejectTextureQuality(Component reason);

        PackQualityResponse forest$selectTextureQuality(PackQualityRequest request);
    }
}
