/*
 * Owns the persistent attachment that stores each player's new-player PvP protection state, and
 * gives callers read, create-once and update operations on it. The attachment is saved through the
 * state's codec and copied on death. Because of that, protection survives respawn and server
 * restarts, and all writes go through activateIfAbsent or update.
 */
package dev.braritec.rpg.pvp;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Fabric attachment registration and safe attachment transactions. */
public final class NewPlayerPvpProtectionAttachments {
    /**
     * Persistent through NewPlayerPvpProtectionState.CODEC, so a saved value outside the codec's
     * ranges fails to decode. copyOnDeath carries the state over to the respawned player.
     */
    public static final AttachmentType<NewPlayerPvpProtectionState> PROTECTION =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "new_player_pvp_protection"),
                    builder -> builder.persistent(NewPlayerPvpProtectionState.CODEC).copyOnDeath());

    private static boolean initialized;

    private NewPlayerPvpProtectionAttachments() {
    }

    /**
     * Only logs, and only once, but calling it forces class initialization and with it the
     * creation of PROTECTION above. Call it before any player data is loaded.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        BraritecRpgMod.LOGGER.info("Proteccion PvP persistente para novatos registrada.");
    }

    public static NewPlayerPvpProtectionState get(ServerPlayer player) {
        return player.getAttached(PROTECTION);
    }

    /**
     * A player without an attachment counts as unprotected. So do players whose state has expired
     * or been forfeited.
     */
    public static boolean isActive(ServerPlayer player) {
        NewPlayerPvpProtectionState state = get(player);
        return state != null && state.active();
    }

    /**
     * Presence, not activity, decides here: an expired or forfeited state still counts as
     * attached, so each player can receive the initial protection only once.
     */
    public static boolean activateIfAbsent(ServerPlayer player) {
        if (player.hasAttached(PROTECTION)) {
            return false;
        }
        player.setAttached(PROTECTION, NewPlayerPvpProtectionState.initial());
        return true;
    }

    /**
     * Applies the operation to the current state and stores the result only if it differs by
     * record equality. Returns null without calling the operation when no state is attached. The
     * operation must not return null.
     */
    public static NewPlayerPvpProtectionState update(
            ServerPlayer player,
            UnaryOperator<NewPlayerPvpProtectionState> operation
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");
        NewPlayerPvpProtectionState current = get(player);
        if (current == null) {
            return null;
        }
        NewPlayerPvpProtectionState updated =
                Objects.requireNonNull(operation.apply(current), "PvP protection update cannot return null");
        if (!updated.equals(current)) {
            player.setAttached(PROTECTION, updated);
        }
        return updated;
    }
}
