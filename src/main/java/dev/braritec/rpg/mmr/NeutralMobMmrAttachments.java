/*
 * Stores a persistent competitive rating for neutral mobs. A second integer attachment is
 * registered without a codec, so it is not saved, and it carries a hostile victim's threat rating
 * from staging to consumption. stageHostileDeathThreat and consumeHostileDeathThreat form a
 * one-shot handoff: consuming returns the staged value and removes it, so a second consume returns
 * null.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class NeutralMobMmrAttachments {
    public static final AttachmentType<NeutralMobMmrState> COMPETITIVE_MMR = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "neutral_mob_mmr"),
            builder -> builder.persistent(NeutralMobMmrState.CODEC)
    );
    static final AttachmentType<Integer> PENDING_HOSTILE_DEATH_THREAT = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "pending_hostile_death_threat")
    );
    private static boolean initialized;

    private NeutralMobMmrAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        BraritecRpgMod.LOGGER.info("MMR competitivo persistente de mobs neutrales registrado.");
    }

    public static NeutralMobMmrState get(Entity entity) {
        return entity.getAttached(COMPETITIVE_MMR);
    }

    public static int ratingOr(Entity entity, int fallbackRating) {
        NeutralMobMmrState state = get(entity);
        // Absent state means no stored rating, so the caller's fallback is returned. A stored
        // rating of any value, including zero, wins over the fallback.
        return state == null ? fallbackRating : state.rating();
    }

    static void stageHostileDeathThreat(Entity entity, int threatMmr) {
        entity.setAttached(PENDING_HOSTILE_DEATH_THREAT, threatMmr);
    }

    static Integer consumeHostileDeathThreat(Entity entity) {
        Integer staged = entity.getAttached(PENDING_HOSTILE_DEATH_THREAT);
        entity.removeAttached(PENDING_HOSTILE_DEATH_THREAT);
        return staged;
    }
}
