/*
 * Registers an entity attachment type that carries a SpawnDirector.Plan and reads it back. The
 * type is created when the class initializes, so calling initialize() early forces that
 * registration; the flag itself guards nothing else.
 */
package dev.braritec.rpg.spawn;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Stores a spawn director plan on an entity instance. */
public final class SpawnDirectorAttachments {
    public static final AttachmentType<SpawnDirector.Plan> PLAN = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "spawn_director_plan"),
            builder -> {
            });

    private static boolean initialized;

    private SpawnDirectorAttachments() {
    }

    public static void initialize() {
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * Fabric returns null when no plan is attached to the entity.
     */
    public static SpawnDirector.Plan get(Entity entity) {
        return entity.getAttached(PLAN);
    }
}
