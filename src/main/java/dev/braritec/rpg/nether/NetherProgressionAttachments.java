/*
 * Declares the per-player attachment that holds Nether progression, with get for reading it and
 * update for changing it. The data is saved with the record's codec, kept across death and synced
 * only to the player it belongs to. A joining player has the attachment created at once.
 */
package dev.braritec.rpg.nether;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetherProgressionAttachments {
    public static final AttachmentType<NetherProgressionData> DATA =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "nether_progression"),
                    builder -> builder
                            .initializer(NetherProgressionData::initial)
                            .persistent(NetherProgressionData.CODEC)
                            .copyOnDeath()
                            .syncWith(
                                    NetherProgressionData.STREAM_CODEC,
                                    AttachmentSyncPredicate.targetOnly()
                            )
            );

    private static boolean initialized;

    private NetherProgressionAttachments() {
    }

    /**
     * The guard makes repeat calls harmless, so the join listener is registered only once.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(DATA));
    }

    /**
     * Reads without creating anything: a player with no attachment gets the shared initial record,
     * and nothing is stored.
     */
    public static NetherProgressionData get(Player player) {
        return player.getAttachedOrElse(DATA, NetherProgressionData.initial());
    }

    public static NetherProgressionData update(
            ServerPlayer player,
            UnaryOperator<NetherProgressionData> operation
    ) {
        // Creates the attachment if it is absent, so the operation always receives a non-null
        // current value.
        final NetherProgressionData current = player.getAttachedOrCreate(DATA);
        final NetherProgressionData updated =
                Objects.requireNonNull(operation.apply(current));
        // Writes only when the result differs, so operations that return the same instance leave
        // the stored value untouched.
        if (!updated.equals(current)) {
            player.setAttached(DATA, updated);
        }

        return updated;
    }
}
