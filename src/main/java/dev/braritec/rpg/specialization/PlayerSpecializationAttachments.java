/*
 * Stores each player's chosen specialization as a Fabric data attachment that starts as NONE, is
 * saved with the enum's codec, is kept across death and is synced only to the player it belongs
 * to. initialize must run once at startup to hook player joins, while get, getOrCreate and set are
 * the read and write entry points used by combat and selection code.
 */
package dev.braritec.rpg.specialization;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class PlayerSpecializationAttachments {
    /**
     * Wraps the string-based persistence codec so the same id format is sent over the network for
     * sync.
     */
    private static final StreamCodec<ByteBuf, RpgSpecialization> STREAM_CODEC =
            ByteBufCodecs.fromCodec(RpgSpecialization.CODEC);
    public static final AttachmentType<RpgSpecialization> PLAYER_SPECIALIZATION = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "player_specialization"),
            builder -> builder
                    .initializer(() -> RpgSpecialization.NONE)
                    .persistent(RpgSpecialization.CODEC)
                    .copyOnDeath()
                    .syncWith(STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));
    /**
     * Guards against registering the join listener twice if initialize is called more than once.
     */
    private static boolean initialized;

    private PlayerSpecializationAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Creating the attachment on join makes the NONE default exist before any other read, so
        // it is saved and synced from the start.
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(PLAYER_SPECIALIZATION));
    }

    public static RpgSpecialization get(Player player) {
        // Falls back to NONE without attaching anything, so it works for any Player, including
        // ones that never had the attachment created.
        return player.getAttachedOrElse(PLAYER_SPECIALIZATION, RpgSpecialization.NONE);
    }

    public static RpgSpecialization getOrCreate(ServerPlayer player) {
        return player.getAttachedOrCreate(PLAYER_SPECIALIZATION);
    }

    public static void set(ServerPlayer player, RpgSpecialization specialization) {
        player.setAttached(PLAYER_SPECIALIZATION, specialization);
    }
}
