/*
 * Registers the persistent entity attachment that holds a neutral mob's profile and reads it back.
 * The profile is saved with the entity through NeutralMobProfile.CODEC, so data that fails to load
 * is validated by that codec.
 */
package dev.braritec.rpg.neutral;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Adjuntos persistentes para mobs neutrales con estadísticas RPG derivadas. */
public final class NeutralMobAttachments {
    /**
     * This field is set when the class initializes. Calling initialize is enough to trigger that.
     */
    public static final AttachmentType<NeutralMobProfile> PROFILE = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "neutral_mob_profile"),
            builder -> builder.persistent(NeutralMobProfile.CODEC)
    );

    private static boolean initialized;

    private NeutralMobAttachments() {
    }

    /**
     * Idempotent: repeat calls do nothing. The call itself only logs once.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        BraritecRpgMod.LOGGER.info("Perfiles persistentes de estadisticas neutrales registrados.");
    }

    /**
     * Returns null when the entity has no profile; callers check for that.
     */
    public static NeutralMobProfile profile(Entity entity) {
        return entity.getAttached(PROFILE);
    }
}
