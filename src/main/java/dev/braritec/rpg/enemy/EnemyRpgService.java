/*
 * Gives hostile mobs an RPG enemy profile when they first spawn and keeps that profile working
 * across chunk loads and mob conversions. initialize hooks Fabric events once. On ALLOW_LOAD,
 * prepareNewEnemy builds the profile, equipment, loot state and threat snapshot, or cancels the
 * spawn. On ENTITY_LOAD, restoreRuntime reapplies effects and completes any mounted formation
 * flagged at spawn. MOB_CONVERSION runs transferConversion to carry the profile over or strip it,
 * and the death and damage listeners feed the ability, loot and mount services. Profile state
 * lives in entity attachments, which is how the spawn path and the load path share it.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.creature.ForestHostileCreature;
import dev.braritec.rpg.enemy.equipment.EnemyEquipmentGenerator;
import dev.braritec.rpg.enemy.equipment.EnemyLootService;
import dev.braritec.rpg.enemy.mount.MountedEnemyService;
import dev.braritec.rpg.industry.dungeon.DungeonMobLease;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.legendary.LegendaryService;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import dev.braritec.rpg.particle.RpgParticles;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.spawn.SpawnDirector;
import dev.braritec.rpg.spawn.SpawnDirectorAttachments;

import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

public final class EnemyRpgService {
    // Orígenes de aparición que reciben generación RPG; el resto (por ejemplo
    // DISPENSER) queda excluido.
    private static final Set<EntitySpawnReason> ALPHA_ORIGINS = Set.of(
            EntitySpawnReason.NATURAL,
            EntitySpawnReason.CHUNK_GENERATION,
            EntitySpawnReason.SPAWNER,
            EntitySpawnReason.STRUCTURE,
            EntitySpawnReason.EVENT,
            EntitySpawnReason.REINFORCEMENT,
            EntitySpawnReason.TRIGGERED,
            EntitySpawnReason.PATROL,
            EntitySpawnReason.TRIAL_SPAWNER
    );

    /**
     * Guards initialize so that repeated calls do not register every listener a second time.
     */
    private static boolean initialized;

    private EnemyRpgService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        ServerLivingEntityEvents.AFTER_DAMAGE.register(EnemyAbilityService::afterDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
            EnemyAbilityService.diminishingLegacy(dead);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register(EnemyLootService::afterDeath);
        ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
            MountedEnemyService.unlink(dead);
        });
        RpgServerTickCoordinator.register("mounted_links", 1, MountedEnemyService::processPendingLinks);
        ServerLifecycleEvents.SERVER_STOPPED.register(MountedEnemyService::clearRuntime);
        LegendaryService.initialize();
        ServerLivingEntityEvents.MOB_CONVERSION.register(EnemyRpgService::transferConversion);

        // ALLOW_LOAD lets prepareNewEnemy veto an entity before it joins the level. restoreRuntime
        // on ENTITY_LOAD is where the PENDING_MOUNT flag set during that preparation is consumed.
        ServerEntityEvents.ALLOW_LOAD.register(EnemyRpgService::prepareNewEnemy);
        ServerEntityEvents.ENTITY_LOAD.register(EnemyRpgService::restoreRuntime);
        BraritecRpgMod.LOGGER.info("Generacion RPG de enemigos Alpha registrada.");
    }

    /**
     * Returns true to admit the entity and false only when preparation throws. Entities read from
     * disk, non-mobs, ineligible types or origins, and mobs that already carry a profile pass
     * through untouched, so a mob gets a profile generated at most once.
     */
    private static boolean prepareNewEnemy(Entity entity, ServerLevel level,
            EntitySpawnReason reason, boolean loadedFromDisk) {
        if (loadedFromDisk || !(entity instanceof Mob mob) || !eligible(mob, reason)
                || entity.hasAttached(EnemyAttachments.PROFILE)) {
            return true;
        }

        // Cualquier excepción libera el Legendario reservado y cancela la
        // aparición para no aceptar un perfil parcial.
        boolean legendaryClaimed = false;
        try {
            // The seed mixes both UUID halves with the world seed and the game time, which gives
            // each spawn its own deterministic value for the profile and mount rolls.
            long seed = entity.getUUID().getMostSignificantBits() ^ entity.getUUID().getLeastSignificantBits()
                    ^ level.getSeed() ^ level.getGameTime();
            SpawnDirector.Plan directorPlan = SpawnDirectorAttachments.get(mob);
            // Mobs managed by a dungeon lease are never mount candidates. Without a director plan,
            // the mount chance comes from the server config as a value per ten thousand. With a
            // plan, only a non-SOLO formation that the mob supports qualifies.
            boolean mountedCandidate = !DungeonMobLease.managed(mob) && (directorPlan == null
                    ? MountedEnemyService.shouldCreateZombieSpider(mob, reason, seed,
                            RpgServerConfigService.current(level.getServer()).enemies().mountChancePerTenThousand())
                    : directorPlan.formation() != SpawnDirector.Formation.SOLO
                            && MountedEnemyService.supportsFormation(mob, directorPlan.formation()));
            // The director plan's rarityRollShift is passed through, or 0 when there is no plan.
            EnemyProfile profile = EnemyProfileGenerator.generateForMob(seed, reason.name(),
                    LegendaryService.canGenerate(level, mob), mountedCandidate, mob,
                    directorPlan == null ? 0 : directorPlan.rarityRollShift());
            // A failed commit becomes an exception, so the catch below cancels the spawn the same
            // way it handles any other failure.
            if (!LegendaryService.commitNew(level, mob, profile)) {
                throw new IllegalStateException("La zona Legendaria dejó de estar disponible");
            }
            // This is set only after a successful commit and only for LEGENDARY, so the catch
            // releases a Legendary only when this spawn committed one.
            legendaryClaimed = profile.rarity() == EnemyRarity.LEGENDARY;
            mob.setAttached(EnemyAttachments.PROFILE, profile);
            EnemyAttributeEffects.apply(mob, profile, true);
            int generatedEquipment = EnemyEquipmentGenerator.equip(level, mob, profile, mountedCandidate);
            // The loot state records the count that equip returned.
            mob.setAttached(EnemyAttachments.LOOT_STATE, EnemyLootState.generated(generatedEquipment, true));
            // La montura se crea al cargar la entidad; si falla, el candidato se descarta.
            mob.setAttached(EnemyAttachments.PENDING_MOUNT, mountedCandidate);
            EnemyAbilityService.installRuntime(mob, profile);
            // Ten particles of the rarity's type burst at three quarters of the mob's height, with
            // a 0.4 spread on each axis.
            level.sendParticles(RpgParticles.rarity(profile.rarity().id()), mob.getX(),
                mob.getY() + mob.getBbHeight() * 0.75D, mob.getZ(), 10, 0.4D, 0.4D, 0.4D, 0.02D);
            // The threat snapshot is frozen last, after attributes and equipment are in place, and
            // is tagged with the rarity id.
            MobThreatAttachments.freezeFinalSnapshot(mob, "RPG_FINAL:" + profile.rarity().id());
            return true;
        } catch (RuntimeException exception) {
            if (legendaryClaimed) {
                LegendaryService.release(mob);
            }
            BraritecRpgMod.LOGGER.error(
                    "Se cancelo una aparicion enemiga por un plan RPG incompleto: {} ({})",
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()), reason, exception);
            return false;
        }
    }

    /**
     * Runs on every entity load, both for newly prepared mobs and for mobs read from disk. Mobs
     * without a profile are left alone. For the rest, effects, abilities, the threat snapshot and
     * the mount runtime are reinstalled, so they follow the stored profile after every load.
     */
    private static void restoreRuntime(Entity entity, ServerLevel level) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        EnemyProfile profile = EnemyAttachments.profile(mob);
        if (profile == null) {
            return;
        }
        EnemyAttributeEffects.apply(mob, profile, false);
        EnemyAbilityService.installRuntime(mob, profile);
        MobThreatAttachments.freezeFinalSnapshot(mob, "RPG_FINAL:" + profile.rarity().id());
        MountedEnemyService.installRuntime(mob);
        boolean pendingMount = mob.getAttachedOrElse(EnemyAttachments.PENDING_MOUNT, false);
        if (pendingMount) {
            boolean mounted = false;
            try {
                SpawnDirector.Plan plan = SpawnDirectorAttachments.get(mob);
                mounted = MountedEnemyService.createFormation(level, mob, profile,
                        plan == null ? SpawnDirector.Formation.ZOMBIE_SPIDER : plan.formation());
            } catch (RuntimeException exception) {
                BraritecRpgMod.LOGGER.error("Fallo el commit de una formacion zombi-arana.", exception);
            }
            // The flag is removed whether or not the formation was created, so a formation is
            // attempted at most once per mob.
            mob.removeAttached(EnemyAttachments.PENDING_MOUNT);
            if (!mounted) {
                // Sin su montura el candidato quedaría con un perfil parcial; se descarta.
                BraritecRpgMod.LOGGER.error(
                        "Se descarto un candidato montado para no aceptar un perfil parcial: {}", mob.getUUID());
                mob.discard();
            }
        }
    }

    /**
     * Carries a profile from a mob to the mob it converts into, or strips every RPG attachment
     * when the new type is not an eligible enemy. Conversions that split on death are skipped, and
     * so are mobs with no profile.
     */
    private static void transferConversion(Mob previous, Mob converted, ConversionParams params) {
        if (params.type() == ConversionType.SPLIT_ON_DEATH) {
            return;
        }
        EnemyProfile profile = EnemyAttachments.profile(previous);
        if (profile == null) {
            return;
        }
        if (!eligibleEnemyType(converted)) {
            // The previous mob's Legendary reservation is released, and the converted mob loses
            // its effects, its attachments and its formation, so it stays a plain mob.
            LegendaryService.release(previous);
            EnemyAbilityService.clearPersistentEffects(converted, profile);
            EnemyAttributeEffects.clear(converted);
            converted.removeAttached(EnemyAttachments.PROFILE);
            converted.removeAttached(EnemyAttachments.LOOT_STATE);
            converted.removeAttached(EnemyAttachments.RUNTIME_READY);
            converted.removeAttached(EnemyAttachments.PENDING_MOUNT);
            converted.removeAttached(EnemyAttachments.KIN_CALL_USED);
            converted.removeAttached(MobThreatAttachments.THREAT_SNAPSHOT);
            MountedEnemyService.discardFormationForPassiveConversion(previous, converted);
            return;
        }
        // Health keeps the previous fraction under the new maximum. For example, 10 of 20 gives
        // 0.5, so a converted maximum of 40 yields 20. A zero or negative maximum counts as full
        // health, and the result is clamped between 1 and the new maximum.
        float previousHealthRatio = previous.getMaxHealth() <= 0.0F ? 1.0F : previous.getHealth() / previous.getMaxHealth();
        converted.setAttached(EnemyAttachments.PROFILE, profile);
        EnemyLootState lootState = previous.getAttached(EnemyAttachments.LOOT_STATE);
        if (lootState != null) {
            converted.setAttached(EnemyAttachments.LOOT_STATE, lootState);
        }
        // La llamada de parientes ya usada se conserva tras la conversión.
        if (previous.getAttachedOrElse(EnemyAttachments.KIN_CALL_USED, false)) {
            converted.setAttached(EnemyAttachments.KIN_CALL_USED, true);
        }
        EnemyAttributeEffects.apply(converted, profile, false);
        converted.setHealth(Math.max(1.0F, Math.min(converted.getMaxHealth(), converted.getMaxHealth() * previousHealthRatio)));
        // The ready flag and the threat snapshot are removed before installRuntime and
        // freezeFinalSnapshot run, so neither rests on a value already present on the converted
        // mob.
        converted.removeAttached(EnemyAttachments.RUNTIME_READY);
        EnemyAbilityService.installRuntime(converted, profile);
        converted.removeAttached(MobThreatAttachments.THREAT_SNAPSHOT);
        // The snapshot is tagged RPG_CONVERSION, and its threat MMR is handed to the formation
        // transfer.
        MobThreatSnapshot convertedThreat = MobThreatAttachments.freezeFinalSnapshot(converted, "RPG_CONVERSION:" + profile.rarity().id());
        MountedEnemyService.transferFormation(previous, converted, convertedThreat.threatMmr());
        // The level is cast to ServerLevel because this listener is registered on a server-side
        // event.
        LegendaryService.transfer((ServerLevel) converted.level(), previous, converted, profile);
    }

    private static boolean eligible(Mob mob, EntitySpawnReason reason) {
        return eligibleEnemyType(mob) && isAlphaOrigin(reason);
    }

    /**
     * Accepts vanilla Monster types and this mod's ForestHostileCreature. It excludes WitherBoss,
     * EnderDragon, AbstractCubeMob subclasses and anything marked by Necromancy, and a null
     * registry key fails the check.
     */
    private static boolean eligibleEnemyType(Mob mob) {
        // Las criaturas marcadas por Nigromancia nunca reciben perfil RPG.
        if (Necromancy.marked(mob)) {
            return false;
        }
        Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return typeId != null
                && (typeId.getNamespace().equals("minecraft") || mob instanceof ForestHostileCreature)
                && (mob instanceof Monster || mob instanceof ForestHostileCreature)
                && !((Object) mob instanceof WitherBoss)
                && !((Object) mob instanceof EnderDragon)
                && !(mob instanceof AbstractCubeMob);
    }

    /**
     * A null reason is never an alpha origin.
     */
    public static boolean isAlphaOrigin(EntitySpawnReason reason) {
        return reason != null && ALPHA_ORIGINS.contains(reason);
    }
}
