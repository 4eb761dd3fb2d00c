/*
 * Declares the persistent per-player attachment holding FeedbackEligibilityData, saved with its
 * codec, kept across death and synced only to the owning player. get reads it without creating it,
 * update applies a change on the server, and the JOIN hook ensures every joining player has one.
 */
package dev.braritec.rpg.feedback;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class FeedbackEligibilityAttachments {
    public static final AttachmentType<FeedbackEligibilityData> DATA =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "feedback_eligibility"),
                    builder -> builder
                            .initializer(FeedbackEligibilityData::initial)
                            .persistent(FeedbackEligibilityData.CODEC)
                            .copyOnDeath()
                            .syncWith(FeedbackEligibilityData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));
    private static boolean initialized;

    private FeedbackEligibilityAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(DATA));
    }

    /**
     * A null player or one without the attachment gets the shared initial value, and nothing is
     * attached.
     */
    public static FeedbackEligibilityData get(Player player) {
        return player == null
                ? FeedbackEligibilityData.initial()
                : player.getAttachedOrElse(DATA, FeedbackEligibilityData.initial());
    }

    public static FeedbackEligibilityData update(
            ServerPlayer player,
            UnaryOperator<FeedbackEligibilityData> operation) {
        Objects.requireNonNull(player, "player");
        FeedbackEligibilityData current = player.getAttachedOrCreate(DATA);
        // A null result from the operation throws here, before anything is stored.
        FeedbackEligibilityData updated = Objects.requireNonNull(operation.apply(current));
        // Writing only on change means an operation returning the same value, such as
        // addActiveTicks with no ticks, leaves the stored attachment untouched.
        if (!updated.equals(current)) {
            player.setAttached(DATA, updated);
        }
        return updated;
    }
}
