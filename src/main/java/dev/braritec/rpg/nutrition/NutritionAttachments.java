/*
 * Registers a per-player diet attachment that starts from DietData.initial, is saved through its
 * codec and survives death. initialize registers once and creates the attachment at join. get
 * falls back to the initial value without attaching it, while set replaces it.
 */
package dev.braritec.rpg.nutrition;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class NutritionAttachments {
    public static final AttachmentType<DietData> DIET = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "diet"),
            builder -> builder.initializer(DietData::initial)
                    .persistent(DietData.CODEC)
                    .copyOnDeath());

    private static boolean initialized;

    private NutritionAttachments() {
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ServerPlayerEvents.JOIN.register(player -> target(player).getAttachedOrCreate(DIET));
    }

    public static DietData get(Player player) {
        return target(player).getAttachedOrElse(DIET, DietData.initial());
    }

    public static void set(Player player, DietData data) {
        target(player).setAttached(DIET, data);
    }

    private static AttachmentTarget target(Player player) {
        // Relies on Fabric making entities implement AttachmentTarget.
        return (AttachmentTarget) player;
    }
}
