/*
 * Registers the per-player alchemy knowledge attachment with Fabric: saved through
 * `AlchemyKnowledgeData.CODEC`, kept across death, and synced only to the owning player. Read and
 * update helpers wrap it. `initialize` is guarded against repeat calls. It creates the attachment
 * whenever a player joins, so the data exists from the first tick.
 */
package dev.braritec.rpg.alchemy;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Fabric attachment boundary for persistent Alchemy Knowledge.
 */
public final class AlchemyKnowledgeAttachments {
    public static final AttachmentType<AlchemyKnowledgeData> DATA =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "alchemy_knowledge"),
                    builder -> builder.initializer(AlchemyKnowledgeData::initial)
                            .persistent(AlchemyKnowledgeData.CODEC)
                            .copyOnDeath()
                            .syncWith(AlchemyKnowledgeData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    /**
     * Guards the one-time join listener registration; not synchronized, so `initialize` is
     * expected to run from a single thread.
     */
    private static boolean initialized;

    private AlchemyKnowledgeAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(DATA));
    }

    public static AlchemyKnowledgeData get(final Player player) {
        // Falls back to the shared initial value without attaching it, so reading never creates
        // data on the player.
        return player.getAttachedOrElse(DATA, AlchemyKnowledgeData.initial());
    }

    public static AlchemyKnowledgeData update(
            final ServerPlayer player, final UnaryOperator<AlchemyKnowledgeData> operation) {
        // Creates the attachment if it is missing. `operation` must not return null, or
        // `requireNonNull` throws.
        final AlchemyKnowledgeData current = player.getAttachedOrCreate(DATA);
        final AlchemyKnowledgeData updated = Objects.requireNonNull(operation.apply(current));
        // Writes only when the value actually changed, so an unchanged result causes no save or
        // sync.
        if (!updated.equals(current)) {
            player.setAttached(DATA, updated);
        }
        return updated;
    }
}
