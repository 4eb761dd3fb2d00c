/*
 * Gives enemy code a static, platform-neutral way to reach per-entity data, config, particles,
 * threat and MMR services, all through one Platform set with configure. Each kind of data is
 * addressed by a string key, which is passed to Platform.read and write together with its codec.
 * Before configure runs, config falls back to defaults, and profile and regional return null.
 * Every other method needs a configured platform.
 */
package dev.braritec.rpg.enemy;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.enemy.mount.MountedFormationData;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.mmr.MmrPveCreditPolicy;
import dev.braritec.rpg.mmr.MobMmrProfile;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import dev.braritec.rpg.spawn.RegionalBossData;

import java.util.Objects;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class EnemyRuntime {
    /**
     * Implementations must recognise the keys used here, namely profile, regional_boss, loot,
     * formation and threat, plus any key passed to flag.
     */
    public interface Platform {
        <T> T read(Entity entity, String key, Codec<T> codec);
        <T> void write(Entity entity, String key, Codec<T> codec, T value);
        boolean flag(Entity entity, String key);
        void flag(Entity entity, String key, boolean value);
        RpgServerConfig config(MinecraftServer server);
        ParticleOptions particle(EnemyAbility ability);
        MobThreatSnapshot freeze(LivingEntity entity, String origin);
        MobMmrProfile competitive(Mob mob);
        boolean spawnerLike(Mob mob);
        MmrPveCreditPolicy.Settings credit(MinecraftServer server);
        void hint(ServerPlayer player, String key, String message);
    }

    private static Platform platform;

    /**
     * Rejects null, so passing null can never clear a configured platform.
     */
    public static void configure(Platform value) {
        platform = Objects.requireNonNull(value);
    }

    public static RpgServerConfig config(MinecraftServer server) {
        return platform == null ? RpgServerConfig.defaults() : platform.config(server);
    }

    /**
     * Mobs marked by Necromancy always read as having no profile, which matches the Necromancy
     * rule in enemy eligibility.
     */
    public static EnemyProfile profile(Entity entity) {
        return platform != null && !Necromancy.marked(entity)
                ? platform.read(entity, "profile", EnemyProfile.CODEC) : null;
    }

    /**
     * Writes for Necromancy-marked entities are dropped without notice. This call needs a
     * configured platform.
     */
    public static void profile(Entity entity, EnemyProfile profile) {
        if (!Necromancy.marked(entity)) platform.write(entity, "profile", EnemyProfile.CODEC, profile);
    }

    public static RegionalBossData regional(Entity entity) {
        return platform == null ? null : platform.read(entity, "regional_boss", RegionalBossData.CODEC);
    }

    public static void regional(Entity entity, RegionalBossData value) {
        platform.write(entity, "regional_boss", RegionalBossData.CODEC, value);
    }

    public static EnemyLootState loot(Entity entity) {
        return platform.read(entity, "loot", EnemyLootState.CODEC);
    }

    public static void loot(Entity entity, EnemyLootState state) {
        platform.write(entity, "loot", EnemyLootState.CODEC, state);
    }

    public static MountedFormationData formation(Entity entity) {
        return platform.read(entity, "formation", MountedFormationData.CODEC);
    }

    public static void formation(Entity entity, MountedFormationData data) {
        platform.write(entity, "formation", MountedFormationData.CODEC, data);
    }

    public static MobThreatSnapshot threat(Entity entity) {
        return platform.read(entity, "threat", MobThreatSnapshot.CODEC);
    }

    public static MobThreatSnapshot freeze(LivingEntity entity, String origin) {
        return platform.freeze(entity, origin);
    }

    /**
     * Flag keys are passed through unchanged, and the platform decides which data each one refers
     * to.
     */
    public static boolean flag(Entity entity, String key) {
        return platform.flag(entity, key);
    }

    public static void flag(Entity entity, String key, boolean value) {
        platform.flag(entity, key, value);
    }

    public static ParticleOptions particle(EnemyAbility ability) {
        return platform.particle(ability);
    }

    public static MobMmrProfile competitive(Mob mob) {
        return platform.competitive(mob);
    }

    public static boolean spawnerLike(Mob mob) {
        return platform.spawnerLike(mob);
    }

    public static MmrPveCreditPolicy.Settings credit(MinecraftServer server) {
        return platform.credit(server);
    }

    /**
     * The long argument is not forwarded; the platform chooses the value it passes on.
     */
    public static void hint(ServerPlayer player, String key, long ignored, String message) {
        platform.hint(player, key, message);
    }

    private EnemyRuntime() {}
}
