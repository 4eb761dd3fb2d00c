/*
 * Registers the per-player thirst attachment and provides read, create and update access to it.
 * The attachment starts from PlayerThirstData.initial, is saved with its codec, is kept through
 * death, and is synced only to the owning player. initialize hooks player join so every joining
 * player gets a stored value. get reads without attaching anything, while getOrCreate and update
 * work on server players and always leave a value attached.
 */
package dev.braritec.rpg.thirst;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class PlayerThirstAttachments {
    /**
     * targetOnly limits syncing to the player the data belongs to, so other clients never receive
     * it.
     */
    public static final AttachmentType<PlayerThirstData> PLAYER_THIRST =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "player_thirst"),
                    builder -> builder
                            .initializer(PlayerThirstData::initial)
                            .persistent(PlayerThirstData.CODEC)
                            .copyOnDeath()
                            .syncWith(
                                    PlayerThirstData.STREAM_CODEC,
                                    AttachmentSyncPredicate.targetOnly()
                            )
            );

    /**
     * Guards initialize so that repeated calls do not register the join listener twice.
     */
    private static boolean initialized;

    private PlayerThirstAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.JOIN.register(player ->
                player.getAttachedOrCreate(PLAYER_THIRST)
        );
        BraritecRpgMod.LOGGER.info("Estado persistente de Sed registrado.");
    }

    /**
     * Falls back to the shared initial state without attaching it, so a player with no stored data
     * reads as fully hydrated.
     */
    public static PlayerThirstData get(Player player) {
        return player.getAttachedOrElse(
                PLAYER_THIRST,
                PlayerThirstData.initial()
        );
    }

    public static PlayerThirstData getOrCreate(ServerPlayer player) {
        return player.getAttachedOrCreate(PLAYER_THIRST);
    }

    /**
     * The operation receives the current stored state and must return non-null. The result is
     * written back even when it is the same instance.
     */
    public static PlayerThirstData update(
            ServerPlayer player,
            UnaryOperator<PlayerThirstData> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");
        PlayerThirstData current = getOrCreate(player);
        PlayerThirstData updated = Objects.requireNonNull(
                operation.apply(current),
                "Thirst update cannot return null"
        );
        player.setAttached(PLAYER_THIRST, updated);
        return updated;
    }
}
