/*
 * Registers the per-player Fabric attachment holding OverflowRewardData. The attachment starts
 * from the all-zero initial value, is saved through CODEC, is kept on death and is synced only to
 * its owning player with STREAM_CODEC.
 */
package dev.braritec.rpg.progression;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class OverflowRewardAttachments {
    public static final AttachmentType<OverflowRewardData> OVERFLOW_REWARDS = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "overflow_rewards"),
            builder -> builder.initializer(OverflowRewardData::initial)
                    .persistent(OverflowRewardData.CODEC)
                    .copyOnDeath()
                    .syncWith(OverflowRewardData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    private OverflowRewardAttachments() {
    }

    /**
     * The body is empty; calling it loads the class, which runs the static OVERFLOW_REWARDS
     * registration.
     */
    public static void initialize() {
    }

    /**
     * Returns the shared initial value without attaching anything when the player has no data.
     */
    public static OverflowRewardData get(Player player) {
        return player.getAttachedOrElse(OVERFLOW_REWARDS, OverflowRewardData.initial());
    }

    /**
     * Server-side lookup that attaches the initial value if none exists yet.
     */
    public static OverflowRewardData getOrCreate(ServerPlayer player) {
        return player.getAttachedOrCreate(OVERFLOW_REWARDS);
    }
}
