/*
 * Registers two persistent Fabric attachment types for entities: one holds the chest memory and
 * one holds the transport receipt. Each is saved with its record's codec.
 */
package dev.braritec.rpg.copper;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

public final class CopperGolemMemoryAttachments {
    public static final AttachmentType<CopperGolemChestMemory> CHESTS = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("braritec_rpg", "copper_golem_chests"),
        builder -> builder.persistent(CopperGolemChestMemory.CODEC));

    public static final AttachmentType<CopperGolemTransportData> TRANSPORT = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("braritec_rpg", "copper_golem_transport"),
        builder -> builder.persistent(CopperGolemTransportData.CODEC));

    private CopperGolemMemoryAttachments() {
    }

    /**
     * Registers nothing directly. Calling it loads this class, which runs the static create calls
     * above, and then logs.
     */
    public static void initialize() {
        BraritecRpgMod.LOGGER.info("Memoria persistente de cofres de gólem de cobre registrada.");
    }
}
