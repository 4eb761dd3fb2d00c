/*
 * Replaces some naturally spawned hostile mobs with a species picked by SpawnDirector, in two
 * phases. The entity-load callback vets each candidate and attaches a plan to mobs it lets
 * through; for mobs it rejects, it queues a SpawnPlan for that level. The end-of-level-tick
 * callback drains each queue under a per-tick budget and spawns the chosen species at the saved
 * spot. QUEUES and BYPASS are shared by both phases and are emptied when the server stops.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Enemy;

public final class NightSpawnRandomizer {
    /**
     * Only NightSpawnSelector.eligibleOrigin uses this limit; intercept checks the configured
     * per-dimension cap instead.
     */
    public static final int DEFAULT_MAX_QUEUED_PER_LEVEL = 256;
    public static final int MAX_REPLACEMENTS_PER_LEVEL_TICK = 16;
    /**
     * Only these origin species are intercepted; any other mob loads unchanged.
     */
    private static final Set<String> REPLACEABLE_ORIGINS = Set.of(
            "minecraft:zombie",
            "minecraft:husk",
            "minecraft:drowned",
            "minecraft:skeleton",
            "minecraft:stray",
            "minecraft:bogged",
            "minecraft:spider",
            "minecraft:creeper",
            "minecraft:slime",
            "minecraft:witch",
            "minecraft:enderman",
            "minecraft:magma_cube",
            "minecraft:piglin",
            "minecraft:zombified_piglin");
    /**
     * Only these species may start from, or be spawned into, a block holding fluid; every other
     * species needs an empty fluid state.
     */
    private static final Set<String> AQUATIC_SPECIES = Set.of(
            "minecraft:drowned",
            "minecraft:guardian",
            "minecraft:elder_guardian");
    /**
     * Keyed by level identity, so each dimension drains its own queue.
     */
    private static final Map<ServerLevel, ArrayDeque<SpawnPlan>> QUEUES = new IdentityHashMap<>();
    // Entidades creadas por el propio randomizer; su primera carga no se vuelve a interceptar.
    private static final Set<UUID> BYPASS = Collections.newSetFromMap(new HashMap<>());
    private static boolean initialized;

    private NightSpawnRandomizer() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerEntityEvents.ALLOW_LOAD.register(NightSpawnRandomizer::intercept);
        ServerTickEvents.END_LEVEL_TICK.register(NightSpawnRandomizer::flush);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearRuntimeState());
        BraritecRpgMod.LOGGER.info("Randomizer nocturno basico Alpha 28 registrado.");
    }

    static void clearRuntimeState() {
        QUEUES.clear();
        BYPASS.clear();
    }

    /**
     * Returns false only when a replacement plan was queued, so the vanilla mob is dropped. Every
     * other outcome returns true and lets the entity load as it is.
     */
    private static boolean intercept(
            Entity entity,
            net.minecraft.server.level.ServerLevel level,
            EntitySpawnReason reason,
            boolean loadedFromDisk
    ) {
        // A one-shot pass for mobs spawned by this class: the UUID is removed, so any later load
        // of the same entity is vetted normally.
        if (BYPASS.remove(entity.getUUID())) {
            return true;
        }
        if (reason != EntitySpawnReason.NATURAL
                || loadedFromDisk
                || !(entity instanceof Mob)
                || !(entity instanceof Enemy)) {
            return true;
        }

        String originalSpecies = SpawnDirectorService.speciesId(entity);
        // The fluid at the mob's block decides this: a zombie standing in water is refused, while
        // a drowned in water is accepted.
        if (!replaceableOrigin(originalSpecies, level.getFluidState(entity.blockPosition()).isEmpty())) {
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_NON_TERRESTRIAL);
            return true;
        }
        if (!SpawnDirectorService.supportedWorldDimension(level)) {
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_UNSUPPORTED_DIMENSION);
            return true;
        }
        if (!SpawnDirectorService.worldDarkEnough(level)) {
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT);
            return true;
        }
        // This creates the level's queue even if nothing ends up queued; the next flush removes it
        // once it is empty.
        ArrayDeque<SpawnPlan> queue = QUEUES.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        var config = RpgServerConfigService.current(level.getServer()).spawnDirector();
        // One seed feeds both the plan and the replacement roll below.
        long seed = SpawnDirectorService.seed(level, entity);
        SpawnDirector.Plan plan = SpawnDirectorService.plan(
                level,
                entity.blockPosition(),
                seed,
                SpawnDirector.Context.WORLD,
                originalSpecies);
        // When the queue is full, the mob loads as itself but still carries a profile-only plan
        // for its original species.
        if (queue.size() >= config.queueCapPerDimension()) {
            entity.setAttached(SpawnDirectorAttachments.PLAN, SpawnDirector.profileOnly(plan, originalSpecies));
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_CAP);
            return true;
        }
        SpawnDirector.DimensionGroup dimension = SpawnDirector.DimensionGroup.fromId(
                SpawnDirectorService.dimensionId(level));
        int replacementPercent = SpawnDirector.worldReplacementPercent(
                config.worldReplacementPercent(), dimension);
        // The configured percentage is first adjusted for the dimension group, then rolled against
        // the seed.
        if (!SpawnDirector.choosesWorldReplacement(seed, replacementPercent)) {
            entity.setAttached(SpawnDirectorAttachments.PLAN, SpawnDirector.profileOnly(plan, originalSpecies));
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_VANILLA);
            return true;
        }
        if (!plan.replaceSpecies()) {
            entity.setAttached(SpawnDirectorAttachments.PLAN, plan);
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_SAME_SPECIES);
            return true;
        }
        // Checked against the replacement species' placement and spawn rules now; spawn checks
        // again because the world can change before the flush.
        if (!eligiblePosition(level, plan.speciesId(), entity.blockPosition())) {
            entity.setAttached(SpawnDirectorAttachments.PLAN, SpawnDirector.profileOnly(plan, originalSpecies));
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
            return true;
        }
        // Position and rotation are copied here because the original entity never loads once false
        // is returned.
        queue.addLast(new SpawnPlan(plan, entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()));
        SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_QUEUED);
        return false;
    }

    /**
     * Spawns plans in FIFO order, at most MAX_REPLACEMENTS_PER_LEVEL_TICK per call, so 40 queued
     * plans drain as 16, 16 and 8 over three ticks.
     */
    private static void flush(net.minecraft.server.level.ServerLevel level) {
        ArrayDeque<SpawnPlan> plans = QUEUES.get(level);
        if (plans == null) {
            return;
        }
        int remainingBudget = MAX_REPLACEMENTS_PER_LEVEL_TICK;
        while (!plans.isEmpty() && remainingBudget-- > 0) {
            spawn(level, plans.removeFirst());
        }
        if (plans.isEmpty()) {
            QUEUES.remove(level);
        }
    }

    /**
     * Every failure path discards any created mob and records WORLD_REJECT_INVALID, so one plan
     * yields at most one entity.
     */
    private static void spawn(net.minecraft.server.level.ServerLevel level, SpawnPlan plan) {
        String speciesId = plan.directive().speciesId();
        // A ghast is raised 6 blocks, so a plan at y 64.0 spawns it at 70.0.
        double spawnY = plan.y() + ("minecraft:ghast".equals(speciesId) ? 6.0D : 0.0D);
        BlockPos pos = BlockPos.containing(plan.x(), spawnY, plan.z());
        // These chunk, border and build-height checks run before any entity is created.
        if (!level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.isInsideBuildHeight(pos)) {
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
            return;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(speciesId));
        Entity created = type == null ? null : type.create(level, EntitySpawnReason.NATURAL);
        // The id must resolve to a hostile Mob; anything else is discarded before it reaches the
        // world.
        if (!(created instanceof Mob mob) || !(created instanceof Enemy)) {
            if (created != null) {
                created.discard();
            }
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
            return;
        }
        mob.snapTo(plan.x(), spawnY, plan.z(), plan.yRot(), plan.xRot());
        boolean aquatic = AQUATIC_SPECIES.contains(speciesId);
        boolean fluidEmpty = level.getFluidState(pos).isEmpty();
        // This is true for every species except a ghast in the Overworld group, which must see the
        // sky from its raised position.
        boolean openSkyForForeignGhast = !"minecraft:ghast".equals(speciesId)
                || SpawnDirector.DimensionGroup.fromId(SpawnDirectorService.dimensionId(level))
                != SpawnDirector.DimensionGroup.OVERWORLD
                || level.canSeeSky(pos);
        // Aquatic species need fluid at the spawn block and all others need none, mirroring
        // replaceableOrigin. Placement and spawn rules are checked at the plan's own spot, as in
        // intercept, since a raised ghast has only air below it.
        boolean valid = mob.checkSpawnObstruction(level)
                && openSkyForForeignGhast
                && (aquatic ? !fluidEmpty : fluidEmpty)
                && eligiblePosition(level, speciesId, BlockPos.containing(plan.x(), plan.y(), plan.z()));
        if (!valid) {
            mob.discard();
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
            return;
        }
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
        mob.setAttached(SpawnDirectorAttachments.PLAN, plan.directive());
        // The UUID must be in BYPASS before addFreshEntity, or intercept would vet and possibly
        // queue the mob again when it loads. If adding fails, the UUID is withdrawn so no stale
        // entry lingers.
        BYPASS.add(mob.getUUID());
        if (!level.addFreshEntity(mob)) {
            BYPASS.remove(mob.getUUID());
            mob.discard();
            SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
            return;
        }
        SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.WORLD_SPAWNED);
    }

    static int nearbyAverageMmr(net.minecraft.server.level.ServerLevel level, Entity origin) {
        return SpawnDirectorService.nearbyAverageMmr(level, origin);
    }

    /**
     * Counts pending plans across all levels; empty queues left by intercept add zero.
     */
    public static int queuedTotal() {
        return QUEUES.values().stream().mapToInt(ArrayDeque::size).sum();
    }

    /**
     * Null ids are refused. An empty fluid state admits any listed species, while a filled one
     * admits only ids in both sets, which here means only drowned.
     */
    static boolean replaceableOrigin(String speciesId, boolean fluidEmpty) {
        return speciesId != null
                && REPLACEABLE_ORIGINS.contains(speciesId)
                && (fluidEmpty || AQUATIC_SPECIES.contains(speciesId));
    }

    /**
     * An unknown id gives false before any world query. The last check draws on the level's random
     * source, so repeated calls for the same position can disagree.
     */
    public static boolean eligiblePosition(net.minecraft.server.level.ServerLevel level, String speciesId, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(speciesId));
        return type != null
                && level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && SpawnPlacements.isSpawnPositionOk(type, level, pos)
                && SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, level.getRandom());
    }

    /**
     * Adds an empty-fluid requirement, so a drowned in water passes replaceableOrigin but fails
     * here.
     */
    static boolean terrestrialOrigin(String speciesId, boolean fluidEmpty) {
        return replaceableOrigin(speciesId, fluidEmpty) && fluidEmpty;
    }

    private record SpawnPlan(SpawnDirector.Plan directive, double x, double y, double z, float yRot, float xRot) {
    }
}
