/*
 * Backs EnemyRuntime with Fabric entity attachments and this mod's services. type() maps each
 * string key to an attachment type, reads and writes go straight to the entity, and each remaining
 * method delegates to a single service.
 */
package dev.braritec.rpg.enemy;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.enemy.mount.MountedFormationAttachments;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.mmr.MmrPveCreditPolicy;
import dev.braritec.rpg.mmr.MmrRuntimeBalance;
import dev.braritec.rpg.mmr.MobMmrProfile;
import dev.braritec.rpg.mmr.MobMmrService;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import dev.braritec.rpg.particle.RpgParticles;
import dev.braritec.rpg.spawn.RegionalBossAttachments;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

final class FabricEnemyPlatform implements EnemyRuntime.Platform {
    /**
     * Unknown keys throw IllegalArgumentException. The unchecked cast relies on callers pairing
     * each key with the value type of its attachment, and a mismatch surfaces as a
     * ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> AttachmentType<T> type(String key) {
        AttachmentType<?> type = switch (key) {
            case "profile" -> EnemyAttachments.PROFILE;
            case "loot" -> EnemyAttachments.LOOT_STATE;
            case "formation" -> MountedFormationAttachments.FORMATION;
            case "threat" -> MobThreatAttachments.THREAT_SNAPSHOT;
            case "regional_boss" -> RegionalBossAttachments.DATA;
            case "runtime" -> EnemyAttachments.RUNTIME_READY;
            case "kin" -> EnemyAttachments.KIN_CALL_USED;
            case "mount_runtime" -> MountedFormationAttachments.RUNTIME_READY;
            default -> throw new IllegalArgumentException(key);
        };
        return (AttachmentType<T>) type;
    }

    @Override public <T> T read(Entity entity, String key, Codec<T> codec) { return entity.getAttached(type(key)); }
    /**
     * A null value removes the attachment instead of storing null.
     */
    @Override public <T> void write(Entity entity, String key, Codec<T> codec, T value) {
        if (value == null) entity.removeAttached(type(key)); else entity.setAttached(type(key), value);
    }
    /**
     * A missing attachment reads as false.
     */
    @Override public boolean flag(Entity entity, String key) { return entity.getAttachedOrElse(type(key), false); }
    /**
     * Passing false removes the attachment, so readers see an unset flag and a cleared flag the
     * same way.
     */
    @Override public void flag(Entity entity, String key, boolean value) {
        if (value) entity.setAttached(type(key), true); else entity.removeAttached(type(key));
    }
    @Override public RpgServerConfig config(MinecraftServer server) { return RpgServerConfigService.current(server); }
    @Override public ParticleOptions particle(EnemyAbility ability) { return RpgParticles.ability(ability); }
    @Override public MobThreatSnapshot freeze(LivingEntity entity, String origin) {
        return MobThreatAttachments.freezeFinalSnapshot(entity, origin);
    }
    @Override public MobMmrProfile competitive(Mob mob) {
        return MobMmrService.profileIfPresent(mob);
    }
    /**
     * Derives spawnerLike from the spawn origin that MobThreatAttachments recorded for the mob.
     */
    @Override public boolean spawnerLike(Mob mob) {
        return MobThreatAttachments.spawnOrigin(mob).spawnerLike();
    }
    @Override public MmrPveCreditPolicy.Settings credit(MinecraftServer server) {
        return MmrRuntimeBalance.pveCreditSettings(server);
    }
    /**
     * Always passes 10_000L as the third argument to ContextualFeedbackService.hint.
     */
    @Override public void hint(ServerPlayer player, String key, String message) {
        ContextualFeedbackService.hint(player, key, 10_000L, message);
    }
}
