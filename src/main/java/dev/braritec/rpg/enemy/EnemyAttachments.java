/*
 * Registers the Fabric data attachments that hold enemy state on entities and configures the
 * platform EnemyRuntime uses. Profile, loot state and the kin-call flag are persistent through
 * their codecs and survive saving. The runtime-ready and pending-mount flags start false and are
 * not persistent, so they reset when an entity is reloaded.
 */
package dev.braritec.rpg.enemy;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class EnemyAttachments {
    public static final AttachmentType<EnemyProfile> PROFILE = AttachmentRegistry.create(id("enemy_profile"),
            builder -> builder.persistent(EnemyProfile.CODEC));
    public static final AttachmentType<EnemyLootState> LOOT_STATE = AttachmentRegistry.create(id("enemy_loot_state"),
            builder -> builder.persistent(EnemyLootState.CODEC));
    public static final AttachmentType<Boolean> RUNTIME_READY = AttachmentRegistry.create(id("enemy_runtime_ready"),
            builder -> builder.initializer(() -> false));
    public static final AttachmentType<Boolean> PENDING_MOUNT = AttachmentRegistry.create(id("enemy_pending_mount"),
            builder -> builder.initializer(() -> false));
    public static final AttachmentType<Boolean> KIN_CALL_USED = AttachmentRegistry.create(id("enemy_kin_call_used"),
            builder -> builder.initializer(() -> false).persistent(Codec.BOOL));
    private static boolean initialized;
    private EnemyAttachments() {
    }
    /**
     * Calling this loads the class, which registers the attachments in the static fields. The flag
     * keeps EnemyRuntime from being configured twice.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        EnemyRuntime.configure(new FabricEnemyPlatform());
        BraritecRpgMod.LOGGER.info("Datos persistentes de enemigos RPG registrados.");
    }
    /**
     * Returns null when no profile is attached, since PROFILE has no initializer.
     */
    public static EnemyProfile profile(Entity entity) {
        return entity.getAttached(PROFILE);
    }
    /**
     * Every id shares the braritec_rpg namespace, so enemy_profile becomes
     * braritec_rpg:enemy_profile.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
