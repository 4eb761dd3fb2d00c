/*
 * Registers two persistent entity attachments under the braritec_rpg namespace: the companion
 * record, saved through its codec, and a saddled flag saved as a boolean that starts false. Both
 * are created during static initialization, so calling initialize, which only logs, is what makes
 * registration happen at startup.
 */
package dev.braritec.rpg.companion;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

public final class CompanionAttachments {
    /**
     * With no initializer, getAttached returns null until a record is set, which is why callers
     * check for null.
     */
    public static final AttachmentType<CompanionData> DATA = AttachmentRegistry.create(
            id("companion_data"),
            builder -> builder.persistent(CompanionData.CODEC));
    public static final AttachmentType<Boolean> RPG_SADDLED = AttachmentRegistry.create(
            id("companion_rpg_saddled"),
            builder -> builder.initializer(() -> false).persistent(Codec.BOOL));

    private CompanionAttachments() {
    }

    public static void initialize() {
        BraritecRpgMod.LOGGER.info("Estado persistente básico de compañeros registrado.");
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
