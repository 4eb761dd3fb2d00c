/*
 * Bridges Fabric events to the spawn director and builds MMR-aware spawn plans from a level's
 * dimension, biome, nearby player ratings and config. initialize() wires the hooks once: new raid
 * raiders get a plan attached on load, and the armor director gets load, tick, player-death and
 * server-stop callbacks. The public plan methods compute context from the level, call
 * SpawnDirector.plan with fresh settings, and record every decision in SpawnDirectorMetrics. World
 * plans in the overworld may then swap in a seasonal species.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.living.CohortDifficulty;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.season.SeasonClimateService;
import dev.braritec.rpg.season.SeasonSpawnRules;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.raid.Raider;

/**
 * Puente Fabric del director de apariciones: adjunta el plan a los raiders
 * de una raid y registra los ganchos del director de armaduras.
 */
public final class SpawnDirectorService {
    private static boolean initialized;

    private SpawnDirectorService() {
    }

    /**
     * The flag makes repeat calls no-ops, so each listener is registered at most once. Both
     * server-stop hooks wipe cached director state so nothing carries into the next server.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerEntityEvents.ALLOW_LOAD.register(SpawnDirectorService::attachRaidPlan);
        ServerEntityEvents.ALLOW_LOAD.register(ArmorSpawnDirector::loaded);
        RpgServerTickCoordinator.register("armor_spawn_director", 1, ArmorSpawnDirector::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
            if (dead instanceof ServerPlayer player) {
                ArmorSpawnDirector.death(player);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(ArmorSpawnDirector::clear);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SpawnDirectorMetrics.clear());

        BraritecRpgMod.LOGGER.info("Director dinamico de apariciones Alpha 71 registrado.");
    }

    /**
     * Always returns true, so it never blocks an entity from loading. It only attaches a plan,
     * with RAID context, to raiders that are spawned fresh by an event inside an active raid.
     */
    private static boolean attachRaidPlan(
            Entity entity,
            ServerLevel level,
            EntitySpawnReason reason,
            boolean loadedFromDisk
    ) {
        // Entities read back from disk are skipped so a saved raider keeps its stored plan instead
        // of being re-planned on every reload.
        if (loadedFromDisk
                || reason != EntitySpawnReason.EVENT
                || !(entity instanceof Raider)
                || level.getRaidAt(entity.blockPosition()) == null) {
            return true;
        }
        int averageMmr = nearbyAverageMmr(level, entity);
        SpawnDirector.Plan plan = SpawnDirector.plan(
                seed(level, entity),
                SpawnDirector.Context.RAID,
                dimensionId(level),
                biomeId(level, entity.blockPosition()),
                averageMmr,
                speciesId(entity),
                settings(level)
        );
        ((AttachmentTarget) entity).setAttached(SpawnDirectorAttachments.PLAN, plan);
        SpawnDirectorMetrics.decision(plan, averageMmr);
        return true;
    }
    /** Plan MMR-aware; en el overworld aplica ademas la especie de temporada. */
    public static SpawnDirector.Plan plan(
            ServerLevel level,
            BlockPos position,
            long seed,
            SpawnDirector.Context context,
            String originalSpeciesId
    ) {
        int averageMmr = nearbyAverageMmr(level, position);
        SpawnDirector.Plan plan = SpawnDirector.plan(
                seed,
                context,
                dimensionId(level),
                biomeId(level, position),
                averageMmr,
                originalSpeciesId,
                settings(level)
        );
        if (context == SpawnDirector.Context.WORLD
                && SpawnDirector.DimensionGroup.fromId(dimensionId(level)) == SpawnDirector.DimensionGroup.OVERWORLD) {
            SpawnDirector.BiomeGroup biome = SpawnDirector.BiomeGroup.fromId(
                    SpawnDirector.DimensionGroup.OVERWORLD,
                    biomeId(level, position)
            );
            String seasonalSpecies = SeasonSpawnRules.species(
                    SeasonClimateService.snapshot(level).season(),
                    biome,
                    plan.speciesId(),
                    seed
            );
            if (!seasonalSpecies.equals(plan.speciesId())) {
                plan = new SpawnDirector.Plan(
                        plan.context(),
                        plan.band(),
                        plan.catalogId(),
                        seasonalSpecies,
                        SpawnDirector.Formation.SOLO,
                        plan.rarityRollShift(),
                        !seasonalSpecies.equals(originalSpeciesId)
                );
            }
        }
        SpawnDirectorMetrics.decision(plan, averageMmr);
        return plan;
    }

    /** Plan de perfil que conserva la especie original. */
    public static SpawnDirector.Plan profilePlan(
            ServerLevel level,
            BlockPos position,
            long seed,
            SpawnDirector.Context context,
            String originalSpeciesId,
            int averageMmr
    ) {
        SpawnDirector.Plan selected = SpawnDirector.plan(
                seed,
                context,
                dimensionId(level),
                biomeId(level, position),
                averageMmr,
                originalSpeciesId,
                settings(level)
        );
        SpawnDirector.Plan plan = SpawnDirector.profileOnly(selected, originalSpeciesId);
        SpawnDirectorMetrics.decision(plan, averageMmr);
        return plan;
    }
    /**
     * The reference player is the origin itself if it is a player, or else the player a mob is
     * targeting. Otherwise it is null, which matches the BlockPos overload.
     */
    public static int nearbyAverageMmr(ServerLevel level, Entity origin) {
        return cohortMmr(
                level,
                origin.blockPosition(),
                origin instanceof ServerPlayer player
                        ? player
                        : origin instanceof Mob mob && mob.getTarget() instanceof ServerPlayer targetPlayer
                        ? targetPlayer
                        : null
        );
    }
    public static int nearbyAverageMmr(ServerLevel level, BlockPos origin) {
        return cohortMmr(level, origin, null);
    }

    // Vecinos cercanos, no dimension completa.
    private static int cohortMmr(ServerLevel level, BlockPos origin, ServerPlayer reference) {
        return CohortDifficulty.average(
                level,
                origin,
                RpgServerConfigService.current(level.getServer()).spawnDirector().nearbyMmrRadius(),
                reference,
                player -> {
                    var view = PlayerMmrAttachments.get(player);
                    return view.synced() ? view.rating() : 0;
                },
                0
        );
    }

    public static String dimensionId(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    public static String biomeId(ServerLevel level, BlockPos pos) {
        // String.valueOf turns a missing registry key into the text "null" instead of throwing.
        return String.valueOf(level.registryAccess()
                .lookupOrThrow(Registries.BIOME)
                .getKey(level.getBiome(pos).value()));
    }

    public static String speciesId(Entity entity) {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * XOR of world seed, game time, both UUID halves and the packed block position. The value
     * changes every tick and for every entity, but repeats for the same entity at the same tick
     * and position.
     */
    public static long seed(ServerLevel level, Entity entity) {
        return level.getSeed()
                ^ level.getGameTime()
                ^ entity.getUUID().getMostSignificantBits()
                ^ entity.getUUID().getLeastSignificantBits()
                ^ entity.blockPosition().asLong();
    }

    public static boolean supportedWorldDimension(ServerLevel level) {
        return SpawnDirector.DimensionGroup.fromId(dimensionId(level))
                != SpawnDirector.DimensionGroup.OTHER;
    }

    /**
     * Dimensions other than the overworld always pass. The overworld passes only when the
     * sky-darken level is at least 8.
     */
    public static boolean worldDarkEnough(ServerLevel level) {
        return SpawnDirector.DimensionGroup.fromId(dimensionId(level))
                != SpawnDirector.DimensionGroup.OVERWORLD
                || level.getSkyDarken() >= 8;
    }

    /**
     * A new Settings is built from the live config on each call, so config changes take effect on
     * the next plan.
     */
    static SpawnDirector.Settings settings(ServerLevel level) {
        var config = RpgServerConfigService.current(level.getServer()).spawnDirector();
        return new SpawnDirector.Settings(
                config.lowRarityShift(),
                config.highRarityShift(),
                config.raidRarityShift(),
                config.structureRarityShift()
        );
    }
}
