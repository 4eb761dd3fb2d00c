/*
 * Registers the two entity attachments that carry a mob's proper name, a persisted private
 * identity and a client-synced public view, plus read helpers that return null when a mob has
 * neither.
 */
package dev.braritec.rpg.identity;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class MobMmrIdentityAttachments {
    /**
     * Saved with the entity through the validating codec but not synced, so the seed and assigned
     * MMR stay on the server.
     */
    public static final AttachmentType<MobMmrIdentity> IDENTITY = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "mob_mmr_identity"),
            builder -> builder.persistent(MobMmrIdentity.CODEC)
    );

    /**
     * Synced to every client but not persistent, so it is absent after a reload until reconcile
     * rebuilds it from IDENTITY.
     */
    public static final AttachmentType<MobMmrPublicIdentity> PUBLIC_IDENTITY = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "mob_mmr_public_identity"),
            builder -> builder.syncWith(MobMmrPublicIdentity.STREAM_CODEC, AttachmentSyncPredicate.all())
    );

    private static boolean initialized;

    private MobMmrIdentityAttachments() {
    }

    /**
     * Only logs once; calling it loads the class, which runs both static registrations at startup.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        BraritecRpgMod.LOGGER.info("Identidades persistentes por MMR de mobs registradas.");
    }

    public static MobMmrIdentity get(Entity entity) {
        return entity.getAttached(IDENTITY);
    }

    public static MobMmrPublicIdentity publicView(Entity entity) {
        return entity.getAttached(PUBLIC_IDENTITY);
    }
}
