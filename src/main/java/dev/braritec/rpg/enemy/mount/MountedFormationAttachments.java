/*
 * Registers the entity attachments that hold mounted formation data and reports whether an
 * entity's formation is currently live. FORMATION is persistent through
 * MountedFormationData.CODEC, so a pair's records are saved with the entities. The query methods
 * treat a formation as active only when the companion is physically the entity's vehicle or
 * passenger and both records are reciprocal. In every other case the entity falls back to its
 * individual threat.
 */
package dev.braritec.rpg.enemy.mount;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class MountedFormationAttachments {
    public static final AttachmentType<MountedFormationData> FORMATION =
            AttachmentRegistry.create(id("mounted_formation"),
                    builder -> builder.persistent(MountedFormationData.CODEC));
    /**
     * Reads as false for entities that never had it set.
     */
    public static final AttachmentType<Boolean> RUNTIME_READY =
            AttachmentRegistry.create(id("mounted_runtime_ready"),
                    builder -> builder.initializer(() -> false));
    private static boolean initialized;

    private MountedFormationAttachments() {
    }

    /**
     * Calling this forces class loading, which registers both static attachment types. The guard
     * keeps repeated calls from logging more than once.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        BraritecRpgMod.LOGGER.info("Vínculos persistentes de formaciones montadas registrados.");
    }

    public static MountedFormationData get(Entity entity) {
        return entity.getAttached(FORMATION);
    }

    public static boolean isActiveReciprocalFormation(Entity entity) {
        return activeFormation(entity) != null;
    }

    /**
     * For example, an active formation with combined threat 1800 returns 1800 whatever
     * individualThreatMmr is passed.
     */
    public static int activeThreatOr(Entity entity, int individualThreatMmr) {
        MountedFormationData formation = activeFormation(entity);
        return formation == null ? individualThreatMmr : formation.combinedThreatMmr();
    }

    /**
     * A pair whose ride is still queued or has broken reads as inactive, because only the physical
     * vehicle or passenger is checked.
     */
    private static MountedFormationData activeFormation(Entity entity) {
        MountedFormationData formation = get(entity);
        if (formation == null) return null;
        Entity companion = companion(entity, formation);
        MountedFormationData companionFormation = companion == null
                ? null
                : get(companion);
        return companion != null
                && MountedFormationPairValidator.reciprocal(entity.getUUID(), formation,
                companion.getUUID(), companionFormation)
                ? formation
                : null;
    }

    /**
     * A rider takes whatever it is riding as its companion, and reciprocity then confirms it. A
     * mount looks for the passenger whose UUID matches the stored companion id.
     */
    private static Entity companion(Entity entity, MountedFormationData formation) {
        return switch (formation.role()) {
            case RIDER -> entity.getVehicle();
            case MOUNT -> entity.getPassengers().stream()
                    .filter(passenger -> passenger.getUUID()
                            .equals(formation.companionId()))
                    .findFirst()
                    .orElse(null);
        };
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
