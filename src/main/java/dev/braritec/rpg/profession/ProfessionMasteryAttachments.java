/*
 * Registers the per-player attachments holding profession state and gives guarded access to the
 * mastery data. ACTIVITY is a raw tag that persists and is kept on death; DATA also persists and
 * is kept on death, and is synced only to its own player.
 */
package dev.braritec.rpg.profession;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ProfessionMasteryAttachments {
    public static final AttachmentType<CompoundTag> ACTIVITY = AttachmentRegistry.create(Identifier.fromNamespaceAndPath("braritec_rpg", "profession_activity"), builder -> builder.initializer(CompoundTag::new).persistent(CompoundTag.CODEC).copyOnDeath());
    public static final AttachmentType<ProfessionMasteryData> DATA = AttachmentRegistry.create(Identifier.fromNamespaceAndPath("braritec_rpg", "profession_mastery"), builder -> builder.initializer(ProfessionMasteryData::initial).persistent(ProfessionMasteryData.CODEC).copyOnDeath().syncWith(ProfessionMasteryData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    /**
     * Guards initialize so repeated calls don't register the join listener twice.
     */
    private static boolean initialized;

    private ProfessionMasteryAttachments() {}

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Creating DATA on join attaches the initial value, so every joined player has it stored
        // and synced from the start.
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(DATA));
    }

    public static ProfessionMasteryData get(Player player) {
        // Reading never attaches anything; a player without DATA gets a fresh initial value.
        return player.getAttachedOrElse(DATA, ProfessionMasteryData.initial());
    }

    public static ProfessionMasteryData update(
            ServerPlayer player,
            UnaryOperator<ProfessionMasteryData> operation
    ) {
        ProfessionMasteryData current = player.getAttachedOrCreate(DATA);
        // operation must not return null, or requireNonNull throws; an equal result skips
        // setAttached, so the attachment is not rewritten.
        ProfessionMasteryData updated = Objects.requireNonNull(operation.apply(current));
        if (!updated.equals(current)) {
            player.setAttached(DATA, updated);
        }
        return updated;
    }
}
