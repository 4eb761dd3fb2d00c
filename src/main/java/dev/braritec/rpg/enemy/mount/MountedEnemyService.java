/*
 * Turns a naturally spawned hostile mob into a mounted pair and keeps the two entities bound
 * together for their lifetime. Spawn code asks shouldCreateZombieSpider or supportsFormation, then
 * createFormation builds the mount. For a hostile mount it also gives it a derived common-rarity
 * profile. The mount is added to the level, and reciprocal MountedFormationData is written on both
 * entities. installRuntime queues the actual ride in a per-server pending list, which
 * processPendingLinks must be called with repeatedly as server ticks advance. Links that cannot be
 * made before their timeout are torn down. transferFormation, discardFormationForPassiveConversion
 * and unlink keep or clear a pair when a member converts or dies.
 */
package dev.braritec.rpg.enemy.mount;

import dev.braritec.rpg.enemy.EnemyAbilityService;
import dev.braritec.rpg.enemy.EnemyAttributeEffects;
import dev.braritec.rpg.enemy.EnemyLootState;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.mmr.MobThreatSnapshot;
import dev.braritec.rpg.mobai.life.SquireState;
import dev.braritec.rpg.spawn.SpawnDirector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.slf4j.LoggerFactory;

public final class MountedEnemyService {
    /**
     * Chance out of 10,000, so 200 means 2% of qualifying natural spawns.
     */
    private static final int DEFAULT_MOUNT_ROLLS = 200;
    /**
     * A link queued at server tick 100 is first tried at tick 102, and with LINK_TIMEOUT_TICKS it
     * is abandoned from tick 140.
     */
    private static final int CLIENT_TRACKING_DELAY_TICKS = 2;
    private static final int LINK_TIMEOUT_TICKS = 40;
    /**
     * Keyed by server reference identity. queuePhysicalLink creates each list lazily, and
     * processPendingLinks or clearRuntime removes it.
     */
    private static final Map<MinecraftServer, List<PendingPhysicalLink>> PENDING_LINKS = new IdentityHashMap<>();
    private static boolean initialized;

    /** Descarta los enlaces en cola del servidor. Nunca borra mobs. */
    public static void clearRuntime(MinecraftServer server) { PENDING_LINKS.remove(server); }

    private MountedEnemyService() {}

    /**
     * Uses the default 200-in-10,000 chance.
     */
    public static boolean shouldCreateZombieSpider(Mob mob, EntitySpawnReason reason, long mobSeed) {
        return shouldCreateZombieSpider(mob, reason, mobSeed, DEFAULT_MOUNT_ROLLS);
    }

    public static boolean shouldCreateZombieSpider(Mob mob,
                                                   EntitySpawnReason reason,
                                                   long mobSeed,
                                                   int mountChancePerTenThousand) {
        // The range check runs first, so a bad chance throws even for mobs that could never ride.
        if (mountChancePerTenThousand < 0 || mountChancePerTenThousand > 10_000) {
            throw new IllegalArgumentException("Mounted formation chance outside supported range");
        }
        // The roll is deterministic: the same mobSeed always gives the same answer. The seed is
        // XORed with a fixed salt rather than used raw. nextInt yields 0 to 9999, so a chance of 0
        // never passes and 10,000 always does. With 200, only results 0 to 199 pass. Because of
        // short-circuiting, the random generator is only built once every other condition holds.
        return supportsSpiderRider(mob)
                && reason == EntitySpawnReason.NATURAL
                && mob.getVehicle() == null
                && mob.getPassengers().isEmpty()
                && new SplittableRandom(mobSeed ^ 0x6D6F756E745250_47L)
                .nextInt(10_000) < mountChancePerTenThousand;
    }

    /**
     * Accepts zombies and every skeleton kind, including their subclasses.
     */
    public static boolean supportsSpiderRider(Mob mob) {
        return mob instanceof Zombie || mob instanceof AbstractSkeleton;
    }

    /**
     * Squires never join a formation. Both spider formations accept any spider-capable rider.
     * Every other formation needs a catalog pairing whose rider species id equals the full
     * registry key string of the mob's type.
     */
    public static boolean supportsFormation(Mob mob, SpawnDirector.Formation formation) {
        if (SquireState.isSquire(mob)) return false;
        if (formation == null || formation == SpawnDirector.Formation.SOLO) return false;
        if (formation == SpawnDirector.Formation.ZOMBIE_SPIDER
                || formation == SpawnDirector.Formation.SKELETON_SPIDER) return supportsSpiderRider(mob);
        String pairingId = pairingId(formation);
        MountedEncounterCatalog.Pairing pairing = pairingId == null ? null
            : MountedEncounterCatalog.byId(pairingId);
        // A formation with no pairing id, or an id the catalog cannot resolve, yields false.
        return pairing != null && pairing.riderSpeciesId().equals(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
    }

    /** Variante para jinetes zombi; delega en createSpiderRider. */
    public static boolean createZombieSpider(ServerLevel level, Zombie rider, EnemyProfile riderProfile) {
        return createSpiderRider(level, rider, riderProfile);
    }

    /**
     * Spider formations skip the catalog and rely on createSpiderRider's own species check.
     * Formations without a pairing id return false without creating anything.
     */
    public static boolean createFormation(ServerLevel level, Mob rider, EnemyProfile riderProfile, SpawnDirector.Formation formation) {
        if (SquireState.isSquire(rider)) return false;
        if (formation == SpawnDirector.Formation.ZOMBIE_SPIDER
                || formation == SpawnDirector.Formation.SKELETON_SPIDER) return createSpiderRider(level, rider, riderProfile);
        String pairingId = pairingId(formation);
        return pairingId != null && createCatalogFormation(level, rider, riderProfile, MountedEncounterCatalog.byId(pairingId));
    }

    /**
     * SOLO, the spider formations and any other unlisted formation map to null.
     */
    private static String pairingId(SpawnDirector.Formation formation) {
        return switch (formation) {
            case ZOMBIE_HORSE -> "zombie_horse";
            case SKELETON_HORSE -> "skeleton_horse";
            case HUSK_CAMEL -> "husk_camel";
            case STRAY_POLAR_BEAR -> "stray_polar_bear";
            case PILLAGER_LLAMA -> "pillager_llama";
            case PIGLIN_STRIDER -> "piglin_strider";
            case DROWNED_NAUTILUS -> "drowned_nautilus";
            case VINDICATOR_RAVAGER -> "vindicator_ravager";
            default -> null;
        };
    }

    /**
     * Refuses riders that already ride something or already carry formation data, and riders whose
     * species does not match the pairing. The mount type is resolved from the catalog's mount id.
     * A created entity that is not a Mob is discarded at once.
     */
    private static boolean createCatalogFormation(ServerLevel level, Mob rider, EnemyProfile riderProfile, MountedEncounterCatalog.Pairing pairing) {
        if (pairing == null || rider.getVehicle() != null || EnemyRuntime.formation(rider) != null) return false;
        String riderSpecies = BuiltInRegistries.ENTITY_TYPE.getKey(rider.getType()).toString();
        if (!pairing.riderSpeciesId().equals(riderSpecies)) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(pairing.mountSpeciesId()));
        Entity created = type == null ? null : type.create(level, EntitySpawnReason.JOCKEY);
        if (!(created instanceof Mob mount)) {
            if (created != null) created.discard();
            return false;
        }
        try {
            mount.snapTo(rider.position(), rider.getYRot(), 0f);
            mount.finalizeSpawn(level, level.getCurrentDifficultyAt(mount.blockPosition()), EntitySpawnReason.JOCKEY, null);
            for (Entity vanillaPassenger : List.copyOf(mount.getPassengers())) {
                vanillaPassenger.stopRiding();
                vanillaPassenger.discard();
            }
            if (!pairing.neutralMount()) {
                // Seeded from the rider's generation seed XOR the pairing id hash, so the same
                // rider and pairing always derive the same mount profile. Neutral mounts skip
                // profile, loot and ability setup entirely.
                long seed = riderProfile.generationSeed() ^ pairing.id().hashCode();
                EnemyProfile profile = EnemyProfileGenerator.generateFixedRarityForMob(seed,
                        "JOCKEY_DERIVED_NO_EXTRA_LOOT",
                        EnemyRarity.COMMON,
                        false,
                        mount);
                EnemyRuntime.profile(mount, profile);
                EnemyRuntime.loot(mount, EnemyLootState.generated(0, false));
                EnemyAttributeEffects.apply(mount, profile, true);
                EnemyAbilityService.installRuntime(mount, profile);
            }
            // If the level refuses the mount, cleanup discards it and the rider is left unmounted
            // without formation data.
            if (!level.addFreshEntity(mount)) { cleanupFailedCatalogMount(rider, mount); return false; }
            MobThreatSnapshot riderThreat = EnemyRuntime.threat(rider);
            // Here the mount's threat is frozen after it joins the level, with a tag that depends
            // on whether it is neutral.
            MobThreatSnapshot mountThreat = EnemyRuntime.freeze(mount, pairing.neutralMount() ? "RPG_FINAL:controlled_neutral_mount" : "RPG_FINAL:mounted_hostile");
            // An existing rider snapshot is kept; one is frozen only when none exists yet.
            if (riderThreat == null) riderThreat = EnemyRuntime.freeze(rider, "RPG_FINAL:mounted_rider");
            int combined = MountedThreatRating.combine(riderThreat.threatMmr(), mountThreat.threatMmr());
            // A name-based UUID over "riderUUID:mountUUID", so the same pair in the same order
            // always yields the same formation id. The spider path and linkCreative use the same
            // scheme.
            UUID formationId = UUID.nameUUIDFromBytes((rider.getUUID() + ":" + mount.getUUID()).getBytes(StandardCharsets.UTF_8));
            // Each side stores the other's UUID as companion and its own role, while sharing the
            // formation id and combined threat. The reciprocity checks elsewhere depend on this
            // mirroring.
            EnemyRuntime.formation(rider, new MountedFormationData(1, formationId, mount.getUUID(),
                    pairing.id(), FormationRole.RIDER, pairing.neutralMount(), combined));
            EnemyRuntime.formation(mount, new MountedFormationData(1, formationId, rider.getUUID(),
                    pairing.id(), FormationRole.MOUNT, pairing.neutralMount(), combined));
            // Passing true means the mount is discarded if the physical ride cannot be made before
            // the link times out.
            installRuntime(rider, true); installRuntime(mount, true);
            return true;
        } catch (RuntimeException exception) { cleanupFailedCatalogMount(rider, mount); throw exception; }
    }

    /**
     * Only the mount is discarded; the rider survives with its formation data cleared.
     */
    private static void cleanupFailedCatalogMount(Mob rider, Mob mount) {
        if (rider.getVehicle() == mount) rider.stopRiding();
        EnemyRuntime.formation(rider, null);
        EnemyRuntime.formation(mount, null);
        mount.discard();
    }

    public static boolean createSpiderRider(ServerLevel level, Mob rider, EnemyProfile riderProfile) {
        if (!supportsSpiderRider(rider)) return false;
        if (rider.getVehicle() != null || EnemyRuntime.formation(rider) != null) return false;
        Spider mount = EntityTypes.SPIDER.create(level, EntitySpawnReason.JOCKEY);
        if (mount == null) return false;
        try {
            mount.snapTo(rider.position(), rider.getYRot(), 0f);
            mount.finalizeSpawn(level, level.getCurrentDifficultyAt(mount.blockPosition()),
                    EntitySpawnReason.JOCKEY, null);
            // Descarta los jinetes que vanilla haya puesto a la araña antes de añadirla al nivel.
            for (Entity vanillaPassenger : List.copyOf(mount.getPassengers())) {
                vanillaPassenger.stopRiding();
                vanillaPassenger.discard();
            }
            // A fixed salt XORed with the rider's seed makes the spider's profile reproducible for
            // a given rider.
            long mountSeed = riderProfile.generationSeed() ^ 0x5350_4944_4552_5250L;
            EnemyProfile mountProfile = EnemyProfileGenerator.generateFixedRarityForMob(mountSeed,
                    "JOCKEY_DERIVED_NO_EXTRA_LOOT",
                    EnemyRarity.COMMON,
                    false,
                    mount);
            EnemyRuntime.profile(mount, mountProfile);
            EnemyRuntime.loot(mount, EnemyLootState.generated(0, false));
            EnemyAttributeEffects.apply(mount, mountProfile, true);
            EnemyAbilityService.installRuntime(mount, mountProfile);
            // Unlike the catalog path, the spider's threat is frozen before it is added to the
            // level.
            MobThreatSnapshot mountThreat = EnemyRuntime.freeze(mount, "RPG_FINAL:mounted_spider");
            if (!level.addFreshEntity(mount)) {
                cleanupFailedMount(rider, mount);
                return false;
            }
            MobThreatSnapshot riderThreat = EnemyRuntime.threat(rider);
            if (riderThreat == null) {
                riderThreat = EnemyRuntime.freeze(rider, "RPG_FINAL:mounted_rider");
            }
            int combined = MountedThreatRating.combine(riderThreat.threatMmr(), mountThreat.threatMmr());
            UUID formationId = UUID.nameUUIDFromBytes((rider.getUUID() + ":" + mount.getUUID())
                    .getBytes(StandardCharsets.UTF_8));
            // The stored profile id comes from compatibilityProfile rather than a catalog pairing,
            // and the mount is never marked neutral.
            EnemyRuntime.formation(rider, new MountedFormationData(1, formationId, mount.getUUID(),
                    compatibilityProfile(rider), FormationRole.RIDER, false, combined));
            EnemyRuntime.formation(mount, new MountedFormationData(1, formationId, rider.getUUID(),
                    compatibilityProfile(rider), FormationRole.MOUNT, false, combined));
            installRuntime(rider, true);
            installRuntime(mount, true);
            return true;
        } catch (RuntimeException exception) {
            cleanupFailedMount(rider, mount);
            throw exception;
        }
    }

    /**
     * Any rider that is not a skeleton, which here means a zombie, gets the zombie profile id.
     */
    private static String compatibilityProfile(Mob rider) {
        return rider instanceof AbstractSkeleton
                ? "skeleton_spider_alpha"
                : "zombie_archer_spider_alpha";
    }

    /**
     * Iterates over a copy because stopRiding changes the passenger list. The rider is only
     * dismounted, while every other passenger is discarded along with the spider.
     */
    private static void cleanupFailedMount(Mob rider, Spider mount) {
        if (rider.getVehicle() == mount) rider.stopRiding();
        EnemyRuntime.formation(rider, null);
        EnemyRuntime.formation(mount, null);
        for (Entity passenger : List.copyOf(mount.getPassengers())) {
            passenger.stopRiding();
            if (passenger != rider) passenger.discard();
        }
        mount.discard();
    }

    /**
     * Public entry point passes false, so if the link later times out the formation data is
     * cleared but the mount is kept.
     */
    public static void installRuntime(Entity entity) {
        installRuntime(entity, false);
    }

    /**
     * Both mobs must be in the same level and pass CreativeMobContexts.test. They must have equal
     * owners, and two null owners count as equal. Neither may already be in a formation. The first
     * catalog pairing matching both species exactly wins. Combined threat is stored as 0. Because
     * installRuntime gets true, the mount is discarded if the ride is not established before the
     * timeout.
     */
    public static boolean linkCreative(Mob rider, Mob mount) {
        if (rider.level() != mount.level()
                || !CreativeMobContexts.test(rider)
                || !CreativeMobContexts.test(mount)
                || !Objects.equals(CreativeMobContexts.owner(rider),
                    CreativeMobContexts.owner(mount))
                || EnemyRuntime.formation(rider) != null
                || EnemyRuntime.formation(mount) != null) return false;
        String r = BuiltInRegistries.ENTITY_TYPE.getKey(rider.getType()).toString();
        String m = BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType()).toString();
        MountedEncounterCatalog.Pairing pairing = MountedEncounterCatalog.pairings().stream()
                .filter(p -> p.riderSpeciesId().equals(r) && p.mountSpeciesId().equals(m))
                .findFirst().orElse(null);
        if (pairing == null) return false;
        UUID id = UUID.nameUUIDFromBytes((rider.getUUID() + ":" + mount.getUUID()).getBytes(StandardCharsets.UTF_8));
        EnemyRuntime.formation(rider, new MountedFormationData(1, id, mount.getUUID(), pairing.id(), FormationRole.RIDER, pairing.neutralMount(), 0));
        EnemyRuntime.formation(mount, new MountedFormationData(1, id, rider.getUUID(), pairing.id(), FormationRole.MOUNT, pairing.neutralMount(), 0));
        installRuntime(rider, true); installRuntime(mount, true);
        return true;
    }

    /**
     * The "mount_runtime" flag makes this run once per entity. The flag is set even when
     * queuePhysicalLink then returns early, for example because the companion is not loaded. A
     * later call therefore does nothing until transferFormation or a cleanup clears the flag.
     * Mounts get MountedNavigationGoal at priority 0, the highest goal-selector priority.
     */
    private static void installRuntime(Entity entity, boolean discardMountOnFailure) {
        MountedFormationData formation = EnemyRuntime.formation(entity);
        if (formation == null || EnemyRuntime.flag(entity, "mount_runtime")) return;
        if (formation.role() == FormationRole.MOUNT && entity instanceof Mob mount) {
            mount.getGoalSelector().addGoal(0, new MountedNavigationGoal(mount));
        }
        EnemyRuntime.flag(entity, "mount_runtime", true);
        queuePhysicalLink(entity, formation, discardMountOnFailure);
    }

    /**
     * Carries a formation from an entity to the one it converted into. Nothing changes if the old
     * entity has no formation or is not on a server level. Nothing changes either if a loaded
     * companion's records are not reciprocal.
     */
    public static void transferFormation(Mob previous,
                                         Mob converted,
                                         int convertedThreatMmr) {
        MountedFormationData previousFormation = EnemyRuntime.formation(previous);
        if (previousFormation == null
                || !(previous.level() instanceof ServerLevel level)) {
            return;
        }
        Entity companion = level.getEntityInAnyDimension(previousFormation.companionId());
        MountedFormationData companionFormation = companion == null
                ? null
                : EnemyRuntime.formation(companion);
        if (companion != null
                && !MountedFormationPairValidator.reciprocal(previous.getUUID(),
                previousFormation,
                companion.getUUID(),
                companionFormation)) {
            return;
        }
        // With no loaded companion or no companion snapshot, the previously stored combined threat
        // is kept unchanged.
        int combinedThreat = previousFormation.combinedThreatMmr();
        if (companion != null) {
            MobThreatSnapshot companionThreat = EnemyRuntime.threat(companion);
            if (companionThreat != null) {
                combinedThreat = MountedThreatRating.combine(
                        convertedThreatMmr,
                        companionThreat.threatMmr());
            }
        }
        // The formation id, companion, profile, role and neutral flag are copied, so the pair
        // keeps the id built from the old UUIDs.
        MountedFormationData convertedFormation = new MountedFormationData(
                1,
                previousFormation.formationId(),
                previousFormation.companionId(),
                previousFormation.compatibilityProfileId(),
                previousFormation.role(),
                previousFormation.neutralMount(),
                combinedThreat);
        EnemyRuntime.formation(converted, convertedFormation);
        // Clearing the flag lets installRuntime run again for the new entity, which has not
        // installed any goal or link yet.
        EnemyRuntime.flag(converted, "mount_runtime", false);
        if (companion != null && companionFormation != null) {
            // The companion is repointed at the converted entity's UUID; otherwise reciprocity
            // would fail and the pair would read as broken.
            EnemyRuntime.formation(companion, new MountedFormationData(
                    1,
                    companionFormation.formationId(),
                    converted.getUUID(),
                    companionFormation.compatibilityProfileId(),
                    companionFormation.role(),
                    companionFormation.neutralMount(),
                    combinedThreat));
        }
        installRuntime(converted);
        if (companion != null) {
            if (companionFormation != null && EnemyRuntime.flag(companion, "mount_runtime")) {
                queuePhysicalLink(companion, EnemyRuntime.formation(companion), false);
            } else {
                installRuntime(companion);
            }
        }
    }

    /**
     * Used when a member converts into something that should not stay paired. unlink clears the
     * old entity's data and its companion's. The converted entity is then dismounted, emptied of
     * passengers and stripped of formation data.
     */
    public static void discardFormationForPassiveConversion(Mob previous,
                                                            Mob converted) {
        if (EnemyRuntime.formation(previous) == null) return;
        unlink(previous);
        converted.stopRiding();
        converted.ejectPassengers();
        EnemyRuntime.formation(converted, null);
        EnemyRuntime.flag(converted, "mount_runtime", false);
    }

    private static void queuePhysicalLink(Entity entity,
                                          MountedFormationData ownFormation,
                                          boolean discardMountOnFailure) {
        // Every failed precondition returns silently and queues nothing. This covers a non-server
        // level, a dead entity, a missing, dead or cross-level companion, and non-reciprocal data.
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()) return;
        Entity companion = level.getEntityInAnyDimension(ownFormation.companionId());
        MountedFormationData companionFormation = companion == null
                ? null
                : EnemyRuntime.formation(companion);
        if (companion == null
                || companion.level() != entity.level()
                || !companion.isAlive()
                || !MountedFormationPairValidator.reciprocal(entity.getUUID(), ownFormation,
                companion.getUUID(), companionFormation)) return;
        Entity rider = ownFormation.role() == FormationRole.RIDER ? entity : companion;
        Entity mount = ownFormation.role() == FormationRole.MOUNT ? entity : companion;
        // Already riding the right mount means no link is needed.
        if (rider.getVehicle() == mount) return;
        MinecraftServer server = level.getServer();
        List<PendingPhysicalLink> pending = PENDING_LINKS.computeIfAbsent(server, ignored -> new ArrayList<>());
        // Rider and mount each call installRuntime, so the second call finds the first entry by
        // formation id. It can only upgrade discardMountOnFailure to true, never downgrade it.
        for (int index = 0; index < pending.size(); index++) {
            PendingPhysicalLink existing = pending.get(index);
            if (!existing.formationId().equals(ownFormation.formationId())) continue;
            if (discardMountOnFailure && !existing.discardMountOnFailure()) {
                pending.set(index, existing.withDiscardMountOnFailure());
            }
            return;
        }
        long now = server.getTickCount();
        pending.add(new PendingPhysicalLink(level, ownFormation.formationId(), rider.getUUID(),
                mount.getUUID(), now + CLIENT_TRACKING_DELAY_TICKS,
                now + LINK_TIMEOUT_TICKS, discardMountOnFailure));
    }

    /**
     * Entries not yet ready are skipped. A successful forced ride removes the entry. A failed
     * attempt stays queued while both entities still resolve and the entry has not expired. If
     * either entity is missing, the entry is cleaned up immediately even before expiry. Otherwise
     * it is cleaned up at expiry.
     */
    public static void processPendingLinks(MinecraftServer server) {
        List<PendingPhysicalLink> pending = PENDING_LINKS.get(server);
        if (pending == null || pending.isEmpty()) return;
        long now = server.getTickCount();
        Iterator<PendingPhysicalLink> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingPhysicalLink link = iterator.next();
            if (now < link.readyAtTick()) continue;
            Entity rider = link.level().getEntityInAnyDimension(link.riderId());
            Entity mount = link.level().getEntityInAnyDimension(link.mountId());
            if (validPendingPair(link, rider, mount)
                    && rider.startRiding(mount, true, true)) {
                iterator.remove();
                continue;
            }
            if (now < link.expiresAtTick() && rider != null && mount != null) continue;
            cleanupExpiredLink(link, rider, mount);
            iterator.remove();
        }
        // Drops the empty list so idle servers leave no map entry.
        if (pending.isEmpty()) PENDING_LINKS.remove(server);
    }

    private static boolean validPendingPair(PendingPhysicalLink link,
                                            Entity rider,
                                            Entity mount) {
        // The rider must not already be riding anything, even the right mount. That case is
        // filtered out earlier in queuePhysicalLink.
        if (rider == null || mount == null
                || !rider.isAlive()
                || !mount.isAlive()
                || rider.level() != mount.level()
                || rider.getVehicle() != null) return false;
        MountedFormationData riderData = EnemyRuntime.formation(rider);
        MountedFormationData mountData = EnemyRuntime.formation(mount);
        // The rider's formation id must still equal the queued one, which rejects entries left
        // over after a re-pairing.
        return riderData != null
                && mountData != null
                && riderData.formationId().equals(link.formationId())
                && MountedFormationPairValidator.reciprocal(rider.getUUID(), riderData,
                mount.getUUID(), mountData);
    }

    /**
     * The rider is never discarded, only unlinked. The mount is discarded only when the entry
     * asked for it.
     */
    private static void cleanupExpiredLink(PendingPhysicalLink link,
                                           Entity rider,
                                           Entity mount) {
        if (rider != null) {
            if (rider.getVehicle() == mount) rider.stopRiding();
            EnemyRuntime.formation(rider, null);
            EnemyRuntime.flag(rider, "mount_runtime", false);
        }
        if (mount != null) {
            EnemyRuntime.formation(mount, null);
            EnemyRuntime.flag(mount, "mount_runtime", false);
            if (link.discardMountOnFailure()) mount.discard();
        }
        LoggerFactory.getLogger("ForestEnemyFormation")
                .warn("Se limpio una formacion cuyo enlace fisico no pudo sincronizarse: {}",
                        link.formationId());
    }

    /**
     * The companion's data is cleared only if it still names the same formation id, so a companion
     * that joined another formation is left alone. Nobody is dismounted here.
     */
    public static void unlink(Entity dead) {
        MountedFormationData formation = EnemyRuntime.formation(dead);
        if (formation == null || !(dead.level() instanceof ServerLevel level)) return;
        Entity companion = level.getEntityInAnyDimension(formation.companionId());
        if (companion != null) {
            MountedFormationData companionFormation = EnemyRuntime.formation(companion);
            if (companionFormation != null
                    && companionFormation.formationId().equals(formation.formationId())) {
                EnemyRuntime.formation(companion, null);
            }
        }
        EnemyRuntime.formation(dead, null);
    }

    private record PendingPhysicalLink(ServerLevel level, UUID formationId, UUID riderId,
                                       UUID mountId, long readyAtTick, long expiresAtTick,
                                       boolean discardMountOnFailure) {
        /**
         * Keeps the original ready and expiry ticks, so upgrading the flag does not extend the
         * timeout.
         */
        private PendingPhysicalLink withDiscardMountOnFailure() {
            return new PendingPhysicalLink(level, formationId, riderId, mountId,
                    readyAtTick, expiresAtTick, true);
        }
    }
}
