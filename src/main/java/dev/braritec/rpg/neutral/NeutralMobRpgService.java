/*
 * Attaches generated neutral profiles to eligible mobs and re-applies them through entity events.
 * When a fresh mob first loads, it gets a profile, its attribute effects and a frozen threat
 * snapshot. Any failure rolls all of that back. On every later load the stored profile is
 * re-applied. When a mob converts, the profile moves to the new mob if the new type is still
 * neutral. NeutralMobTypes and isEligibleOrigin decide which mobs take part.
 */
package dev.braritec.rpg.neutral;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyAttributeEffects;
import dev.braritec.rpg.enemy.EnemyRpgService;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.MobThreatSnapshot;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.IronGolem;

/** Aplica estadísticas RPG persistentes y estables a mobs neutrales elegibles. */
public final class NeutralMobRpgService {
    private static final String IRON_GOLEM_ID = "minecraft:iron_golem";
    private static final String BEE_ID = "minecraft:bee";
    private static final String ZOMBIE_NAUTILUS_ID = "minecraft:zombie_nautilus";
    private static boolean initialized;

    private NeutralMobRpgService() {
    }

    /**
     * Idempotent. The config provider is installed before the listeners are registered, so
     * generation always reads the live server config.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeutralProfileConfig.install(RpgServerConfigService::current);
        ServerLivingEntityEvents.MOB_CONVERSION.register(NeutralMobRpgService::transferConversion);
        ServerEntityEvents.ALLOW_LOAD.register(NeutralMobRpgService::prepareNewNeutral);
        ServerEntityEvents.ENTITY_LOAD.register(NeutralMobRpgService::restoreAttributes);
        BraritecRpgMod.LOGGER.info("Generacion RPG de estadisticas neutrales Alpha registrada.");
    }

    /**
     * Runs before a mob loads. Returning true lets the mob in. Mobs that are ineligible or already
     * have an enemy or neutral profile pass through unchanged, so no mob is profiled twice.
     */
    private static boolean prepareNewNeutral(
            Entity entity,
            ServerLevel level,
            EntitySpawnReason reason,
            boolean loadedFromDisk
    ) {
        if (!(entity instanceof Mob mob)
                || !eligible(mob, reason, loadedFromDisk)
                || entity.hasAttached(EnemyAttachments.PROFILE)
                || entity.hasAttached(NeutralMobAttachments.PROFILE)) {
            return true;
        }

        // Health and the threat snapshot are captured before any change, so the catch block can
        // restore them.
        float originalHealth = mob.getHealth();
        MobThreatSnapshot originalThreat = MobThreatAttachments.get(mob);
        try {
            // The seed mixes the UUID halves with the world seed, the game time and a fixed
            // constant. Two mobs therefore differ, and the same mob respawned at another tick gets
            // a different roll.
            long seed = entity.getUUID().getMostSignificantBits()
                    ^ entity.getUUID().getLeastSignificantBits()
                    ^ level.getSeed()
                    ^ level.getGameTime()
                    ^ 0x4e45555452414c52L;
            // Preserving health covers mobs that arrive as loaded entities rather than fresh
            // spawns. Only fresh spawns ask apply to handle health itself.
            boolean preserveHealth = loadedFromDisk || reason == EntitySpawnReason.LOAD;
            // The ratio is taken before the new maximum is applied; a non-positive maximum is
            // treated as full health.
            float healthRatio = mob.getMaxHealth() <= 0.0F ? 1.0F : mob.getHealth() / mob.getMaxHealth();
            NeutralMobProfile profile = NeutralMobProfileGenerator.generateForMob(
                    seed,
                    reason.name(),
                    mob
            );
            mob.setAttached(NeutralMobAttachments.PROFILE, profile);
            EnemyAttributeEffects.apply(mob, profile.primaryAttributes(), !preserveHealth);
            // This keeps the health fraction. For example, 10/20 health with a new maximum of 30
            // becomes 15. The value is clamped to between 1 and the new maximum, so the mob is
            // never left at 0.
            if (preserveHealth) {
                mob.setHealth(Math.max(1.0F, Math.min(mob.getMaxHealth(), mob.getMaxHealth() * healthRatio)));
            }
            MobThreatAttachments.freezeFinalSnapshot(mob, "RPG_NEUTRAL_FINAL");
            return true;
        } catch (RuntimeException exception) {
            EnemyAttributeEffects.clear(mob);
            mob.removeAttached(NeutralMobAttachments.PROFILE);
            if (originalThreat == null) {
                mob.removeAttached(MobThreatAttachments.THREAT_SNAPSHOT);
            } else {
                mob.setAttached(MobThreatAttachments.THREAT_SNAPSHOT, originalThreat);
            }
            mob.setHealth(Math.max(0.0F, Math.min(mob.getMaxHealth(), originalHealth)));
            BraritecRpgMod.LOGGER.error(
                    "Se cancelo una aparicion neutral por un perfil RPG incompleto: {} ({})",
                    BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()),
                    reason,
                    exception
            );
            // A fresh spawn is refused; a loaded mob is still let in, with its changes rolled
            // back, so that existing entities are not lost.
            return loadedFromDisk || reason == EntitySpawnReason.LOAD;
        }
    }

    /**
     * Iron golems have their attribute effects cleared on every load. Other mobs with a stored
     * profile have it re-applied without health handling, and their threat snapshot is frozen
     * again.
     */
    private static void restoreAttributes(Entity entity, ServerLevel level) {
        if (entity instanceof IronGolem golem) {
            EnemyAttributeEffects.clear(golem);
            return;
        }
        if (!(entity instanceof Mob mob)) {
            return;
        }
        NeutralMobProfile profile = NeutralMobAttachments.profile(mob);
        if (profile == null) {
            return;
        }
        EnemyAttributeEffects.apply(mob, profile.primaryAttributes(), false);
        MobThreatAttachments.freezeFinalSnapshot(mob, "RPG_NEUTRAL_FINAL");
    }

    private static void transferConversion(Mob previous, Mob converted, ConversionParams params) {
        // Mobs produced by a split on death start with no inherited profile.
        if (params.type() == ConversionType.SPLIT_ON_DEATH) {
            return; // Las divisiones al morir no heredan el perfil.
        }
        NeutralMobProfile profile = NeutralMobAttachments.profile(previous);
        if (profile == null) {
            return;
        }
        // If the new type is not neutral, everything carried over is stripped, so the converted
        // mob has no neutral stats.
        if (!NeutralMobTypes.isNeutral(converted)) {
            EnemyAttributeEffects.clear(converted);
            converted.removeAttached(NeutralMobAttachments.PROFILE);
            converted.removeAttached(MobThreatAttachments.THREAT_SNAPSHOT);
            return;
        }
        // The previous mob's health fraction is carried over and then clamped to between 1 and the
        // new maximum, as on spawn.
        float healthRatio = previous.getMaxHealth() <= 0.0F
                ? 1.0F
                : previous.getHealth() / previous.getMaxHealth();
        converted.setAttached(NeutralMobAttachments.PROFILE, profile);
        EnemyAttributeEffects.apply(converted, profile.primaryAttributes(), false);
        converted.setHealth(Math.max(1.0F, Math.min(converted.getMaxHealth(), converted.getMaxHealth() * healthRatio)));
        // The inherited snapshot is dropped before a new one is frozen under the conversion tag.
        converted.removeAttached(MobThreatAttachments.THREAT_SNAPSHOT);
        MobThreatAttachments.freezeFinalSnapshot(converted, "RPG_NEUTRAL_CONVERSION");
    }

    /**
     * Iron golems are turned away here first. Only types named for a dedicated profile can then
     * pass the origin check.
     */
    private static boolean eligible(Mob mob, EntitySpawnReason reason, boolean loadedFromDisk) {
        // El golem de hierro nunca recibe un perfil neutral.
        if (mob instanceof IronGolem) {
            return false;
        }
        if (!NeutralMobTypes.receivesDedicatedProfile(mob)) {
            return false;
        }
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        boolean playerCreatedGolem = mob instanceof IronGolem golem && golem.isPlayerCreated();
        return id != null && isEligibleOrigin(id.toString(), reason, playerCreatedGolem, loadedFromDisk);
    }

    static boolean isEligibleOrigin(String entityTypeId, EntitySpawnReason reason) {
        return isEligibleOrigin(entityTypeId, reason, false, false);
    }

    static boolean isEligibleOrigin(
            String entityTypeId,
            EntitySpawnReason reason,
            boolean playerCreatedGolem
    ) {
        return isEligibleOrigin(entityTypeId, reason, playerCreatedGolem, false);
    }

    /**
     * The checks run in order and the first match wins. For example, ("minecraft:bee", LOAD,
     * false, false) returns true before the general alpha-origin check is reached.
     */
    static boolean isEligibleOrigin(
            String entityTypeId,
            EntitySpawnReason reason,
            boolean playerCreatedGolem,
            boolean loadedFromDisk
    ) {
        if (loadedFromDisk) {
            // Las entidades cargadas desde disco no reciben un perfil nuevo.
            return false;
        }
        if (BEE_ID.equals(entityTypeId) && !loadedFromDisk && reason == EntitySpawnReason.LOAD) {
            // Las abejas con origen LOAD sí reciben perfil.
            return true;
        }
        // MOB_SUMMONED always qualifies. Any other reason qualifies only for a golem not created
        // by a player and with an alpha origin.
        if (IRON_GOLEM_ID.equals(entityTypeId)) {
            // Los golems invocados siempre son elegibles; los creados por jugadores nunca.
            return reason == EntitySpawnReason.MOB_SUMMONED
                    || !playerCreatedGolem && EnemyRpgService.isAlphaOrigin(reason);
        }
        if (ZOMBIE_NAUTILUS_ID.equals(entityTypeId) && reason == EntitySpawnReason.JOCKEY) {
            // El nautilo zombi también es elegible como montura de jockey.
            return true;
        }
        return EnemyRpgService.isAlphaOrigin(reason);
    }
}
