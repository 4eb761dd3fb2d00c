/*
 * Registers the per-player Energy attachment and gives other code one path to read and replace it.
 * The attachment is saved with the player, kept across death and synced only to the player it
 * belongs to. initialize hooks player join, so a first-time player starts at the maximum computed
 * from their attributes and server balance rather than the flat base value the initializer gives.
 * update reads the current value, applies an operation and writes back only when the result
 * differs.
 */
package dev.braritec.rpg.energy;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Attachment boundary for the Energy resource. */
public final class PlayerEnergyAttachments {
    public static final AttachmentType<PlayerEnergyData> PLAYER_ENERGY = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "player_energy"),
            builder -> builder
                    .initializer(PlayerEnergyData::initial)
                    .persistent(PlayerEnergyData.CODEC)
                    .copyOnDeath()
                    .syncWith(
                            PlayerEnergyData.STREAM_CODEC,
                            AttachmentSyncPredicate.targetOnly()));

    /**
     * Stops the join listener from being registered twice when initialize is called again.
     */
    private static boolean initialized;

    private PlayerEnergyAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.JOIN.register(player -> {
            if (!player.hasAttached(PLAYER_ENERGY)) {
                int maximum = EnergyRules.maximumEnergy(
                        PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(),
                        RpgServerConfigService.current(player.level().getServer()).attributes());
                player.setAttached(PLAYER_ENERGY, PlayerEnergyData.initial(maximum));
            } else {
                player.getAttachedOrCreate(PLAYER_ENERGY);
            }
        });
        BraritecRpgMod.LOGGER.info("Estado persistente de Energia registrado.");
    }

    public static PlayerEnergyData get(Player player) {
        // Reads without attaching anything, so a player with no data gets the shared base-maximum
        // state, which is not stored.
        return player.getAttachedOrElse(PLAYER_ENERGY, PlayerEnergyData.initial());
    }

    public static PlayerEnergyData getOrCreate(ServerPlayer player) {
        return player.getAttachedOrCreate(PLAYER_ENERGY);
    }

    public static PlayerEnergyData update(
            ServerPlayer player,
            UnaryOperator<PlayerEnergyData> operation) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");

        PlayerEnergyData current = getOrCreate(player);
        // A null result throws before anything is written. Records compare by value, so a
        // withState call that changed nothing causes no write.
        PlayerEnergyData updated = Objects.requireNonNull(
                operation.apply(current),
                "Energy update cannot return null");
        if (!updated.equals(current)) {
            player.setAttached(PLAYER_ENERGY, updated);
        }
        return updated;
    }
}
