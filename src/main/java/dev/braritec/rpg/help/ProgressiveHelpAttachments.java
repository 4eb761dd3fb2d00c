/*
 * Registers the Fabric attachment holding each player's ProgressiveHelpData. It is initialised
 * with ProgressiveHelpData::initial, saved with its CODEC, kept across death and synced only to
 * the owning player. get reads it without creating it, and update applies a function and writes
 * back only when a different instance comes back.
 */
package dev.braritec.rpg.help;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ProgressiveHelpAttachments {
    public static final AttachmentType<ProgressiveHelpData> PROGRESSIVE_HELP =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "progressive_help"), b -> b
                            .initializer(ProgressiveHelpData::initial)
                            .persistent(ProgressiveHelpData.CODEC)
                            .copyOnDeath()
                            .syncWith(ProgressiveHelpData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    private ProgressiveHelpAttachments() {}
    /**
     * Calling it loads the class, which runs the static registration above.
     */
    public static void initialize() {}
    public static ProgressiveHelpData get(Player player) {
        // A null player or an absent attachment yields initial data without attaching anything.
        return player == null ? ProgressiveHelpData.initial()
                : player.getAttachedOrElse(PROGRESSIVE_HELP, ProgressiveHelpData.initial());
    }
    public static ProgressiveHelpData update(ServerPlayer player,
                                             UnaryOperator<ProgressiveHelpData> operation) {
        Objects.requireNonNull(player, "player");
        ProgressiveHelpData current = player.getAttachedOrCreate(PROGRESSIVE_HELP);
        ProgressiveHelpData updated = Objects.requireNonNull(operation.apply(current));
        // The comparison is by identity, so an operation that returns a new but equal instance
        // still writes; a null result fails before any write.
        if (updated != current) player.setAttached(PROGRESSIVE_HELP, updated);
        return updated;
    }
}
