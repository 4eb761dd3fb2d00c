/*
 * Registers a persistent entity attachment that stores regional boss data, encoded with
 * RegionalBossData.CODEC, and reads it back from an entity.
 */
package dev.braritec.rpg.spawn;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class RegionalBossAttachments {
    /**
     * Because the attachment is persistent, the data is saved and loaded with the entity through
     * the codec.
     */
    public static final AttachmentType<RegionalBossData> DATA =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "regional_boss"),
                    builder -> builder.persistent(RegionalBossData.CODEC)
            );
    private static boolean initialized;

    /**
     * Calling this forces class initialization, which runs the static registration of DATA.
     */
    public static void initialize() {
        initialized = true;
    }

    /**
     * Returns null when the entity has no regional boss data attached.
     */
    public static RegionalBossData get(Entity entity) {
        return entity.getAttached(DATA);
    }

    private RegionalBossAttachments() {
    }
}
