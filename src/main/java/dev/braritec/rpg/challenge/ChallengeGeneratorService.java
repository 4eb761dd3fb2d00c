/*
 * Connects the challenge-generator runtime to the server and spawns its waves. initialize installs
 * a Platform adapter that feeds GeneralChallengeRuntime config, average MMR, participation and
 * placement checks, and wave spawning. It also registers the command, a tick job, a
 * chunk-generation hook and lifecycle hooks. Each tick runs every level's generators and then the
 * award outbox, whose deliveries pass through deliverAward. spawnWave fills one wave in order: an
 * optional special encounter, an optional regional boss, then ordinary structure mobs, and finally
 * it enters the room runtime.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.creature.bestiary.CanonicalEncounters;
import dev.braritec.rpg.endgame.EndgameService;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.dungeon.DungeonAwardOutbox;
import dev.braritec.rpg.industry.dungeon.DungeonMobLease;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.living.IdentityEncounterCatalog;
import dev.braritec.rpg.nether.NetherCampaignService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.spawn.EncounterMaterialization;
import dev.braritec.rpg.spawn.RegionalBossService;
import dev.braritec.rpg.spawn.SpawnDirector;
import dev.braritec.rpg.spawn.SpawnDirectorAttachments;
import dev.braritec.rpg.spawn.SpawnDirectorMetrics;
import dev.braritec.rpg.spawn.SpawnDirectorService;
import dev.braritec.rpg.spawn.SpecialEncounterService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public final class ChallengeGeneratorService extends GeneralChallengeRuntime {
    /**
     * Set on the first initialize call so every listener below is registered only once; later
     * calls return immediately.
     */
    private static boolean initialized;

    /**
     * All state and behaviour is static, so the class is never instantiated.
     */
    private ChallengeGeneratorService() {
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Each Platform callback maps straight onto one service call; spawnWave is routed to the
        // private static method of the same name in this class.
        configure(new Platform() {
            public RpgServerConfig config(MinecraftServer server) {
                return RpgServerConfigService.current(server);
            }
            public int averageMmr(ServerLevel level, BlockPos pos) {
                return SpawnDirectorService.nearbyAverageMmr(level, pos);
            }
            public boolean canParticipate(ServerPlayer player, String template) {
                return EndgameService.canParticipate(player, template);
            }
            public boolean canPlace(ServerLevel level, BlockPos pos) {
                // A generator may only be placed where the endgame platform reports the position
                // as unclaimed.
                return EndgameService.runtime().platform().unclaimed(level, pos);
            }
            public void started(ServerPlayer player) {
                ProgressiveHelpService.onMilestone(player, HelpMilestone.SPECIAL_ENCOUNTER_STARTED);
            }
            public List<UUID> spawnWave(ServerLevel level, ChallengeGenerator generator,
                                        List<UUID> participants, int wanted, int average, int wave,
                                        int waves, boolean boss) {
                return ChallengeGeneratorService.spawnWave(level, generator, participants, wanted, average, wave, waves, boss);
            }
        });
        // Registers the command path generador crear confirmar. getPlayerOrException throws for
        // non-player sources, so only players can run it, and create's return value becomes the
        // command result.
        CommandRegistrationCallback.EVENT.register((dispatcher, build, environment) ->
            dispatcher.register(Commands.literal("generador").then(Commands.literal("crear")
            .then(Commands.literal("confirmar").executes(context -> create(context.getSource().getPlayerOrException())))))
        );
        // Every pending award the outbox delivers is handed to deliverAward.
        DungeonAwardOutbox.install(ChallengeGeneratorService::deliverAward);
        RpgServerTickCoordinator.register("challenge_generators", 1, server -> {
            // Generators in every level are ticked first, and the award outbox is processed after
            // them within the same tick.
            server.getAllLevels().forEach(GeneralChallengeRuntime::tick);
            DungeonAwardOutbox.tick(server);
        });
        // Only chunks generated for the first time trigger onChunkGenerate. Chunks reloaded from
        // disk are ignored.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, created) -> { if (created) onChunkGenerate(level, chunk); });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The returned state is discarded, so this call exists only for its side effect of
            // loading the saved state at startup.
            ChallengeGeneratorState.get(server);
            DungeonAwardOutbox.load(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Per-server runtime data and the outbox are cleared on stop, so nothing carries over
            // to a later server started in the same process.
            GeneralChallengeRuntime.clear(server);
            DungeonAwardOutbox.clear(server);
        });
        BraritecRpgMod.LOGGER.info("Mazmorras variables, minibosses y reliquias de desafio registrados.");
    }

    private static List<UUID> spawnWave(ServerLevel level, ChallengeGenerator generator,
                                        List<UUID> participants, int wanted, int average,
                                        int wave, int waves, boolean boss) {
        // The order of the sites matters: index i is used below for species choice, seeds, and the
        // offset that keeps passes from reusing a site.
        List<BlockPos> points = SpatialDungeonPlan.sites(level, generator, wave);
        List<UUID> spawned = new ArrayList<>();
        String biome = SpawnDirectorService.biomeId(level, generator.pos());
        String id = ChallengeWorldgenPolicy.structureType(generator.structureId());
        // Wave 1 gets a shifted seed. With activation 1000, wave 1 uses 1001 and every other wave
        // uses 1000.
        long seed = generator.activation() + (wave == 1 ? 1L : 0L);
        // If structureType yields a blank id, the raw structure id is used for planning instead.
        DungeonRunPlanner.Plan layout = DungeonRunPlanner.plan(
            id.isBlank() ? generator.structureId() : id, seed, waves, average);
        DungeonRunPlanner.Room room = SpatialDungeonPlan.roomRule(generator, layout.room(wave), waves);
        // Room extras are capped by config. With maxMobsPerWave 8, wanted 6 and extraMobs 3, the
        // result is 8.
        wanted = Math.min(challengeConfig(level).maxMobsPerWave(), wanted + room.extraMobs());
        // Spatial generators are limited to four mobs on non-boss waves.
        if (generator.spatial().isPresent() && !boss) wanted = Math.min(wanted, 4);
        ChallengeStructureCatalog.Profile profile = ChallengeStructureCatalog.runtimeProfile(
            dimension(level), id, biome);
        // Sites taken by a special encounter or regional boss are skipped by the regular spawns.
        int offset = 0;
        // A special encounter is only tried on wave 1, when there is room for at least one mob, no
        // authored roles apply, and the service agrees for this seed. The first site that yields a
        // mob wins.
        if (wave == 1 && wanted > 0 && !IdentityEncounterCatalog.authoredRoles(generator, wave, waves)
            && SpecialEncounterService.shouldAttempt(level, seed)) {
            for (int i = 0; i < points.size(); i++) {
                BlockPos point = points.get(i);
                if (!safe(level, point) || !SpatialDungeonPlan.siteAllowed(level, generator, point, participants, wave)) continue;
                // The lease callback attaches the mob to this generator and wave as part of the
                // service's own spawn.
                Mob special = SpecialEncounterService.spawnForContext(level, point, id,
                    generator.activation() ^ point.asLong(), average,
                    enemy -> DungeonMobLease.attach(enemy, generator, wave));
                if (special == null) continue;
                // offset moves past the used site, so the later passes never place a mob on it.
                spawned.add(special.getUUID()); offset = i + 1;
                SpecialEncounterService.recordSpawn(level); break;
            }
        }
        // A regional boss is tried only on boss waves that still have room, starting after any
        // special encounter's site.
        if (boss && spawned.size() < wanted && RegionalBossService.shouldAttempt(level, seed)) {
            for (int i = offset; i < points.size(); i++) {
                BlockPos point = points.get(i);
                if (!safe(level, point) || !SpatialDungeonPlan.siteAllowed(level, generator, point, participants, wave)) continue;
                Mob regional = RegionalBossService.spawnForStructure(level, point, id,
                    seed ^ point.asLong() ^ wave, participants,
                    enemy -> DungeonMobLease.attach(enemy, generator, wave));
                if (regional == null) continue;
                spawned.add(regional.getUUID()); offset = i + 1;
                RegionalBossService.recordSpawn(level); break;
            }
        }
        // The loop ends when the quota is met or the sites run out, so a wave can end up with
        // fewer mobs than wanted. Mob-specific safety is checked later, once the entity exists.
        for (int i = offset; i < points.size() && spawned.size() < wanted; i++) {
            BlockPos point = points.get(i);
            if (!level.isLoaded(point) || !level.getWorldBorder().isWithinBounds(point)
                || !SpatialDungeonPlan.siteAllowed(level, generator, point, participants, wave)) continue;
            String species = SpatialDungeonPlan.species(generator, wave, i,
                profile.speciesFor(wave, i, generator.activation()));
            CanonicalEncounters.Choice canonical = CanonicalEncounters.choose(level, generator, point, wave, i, boss,
                spawned.isEmpty(), species);
            species = canonical.entity();
            // Activation, packed position, wave and site index are combined, so the seed changes
            // with each of them.
            long spawnSeed = generator.activation() ^ point.asLong() ^ wave * 7146057691288625177L ^ i * 0x9e3779b97f4a7c15L;
            SpawnDirector.Plan plan = SpawnDirectorService.profilePlan(level, point, spawnSeed,
                SpawnDirector.Context.STRUCTURE, species, average);
            // Because && binds tighter than ||, the formation is forced to SOLO with
            // replaceSpecies false when the generator is spatial on a non-boss wave, or when the
            // canonical choice has a profile.
            if (generator.spatial().isPresent() && !boss || !canonical.profile().isEmpty())
                plan = new SpawnDirector.Plan(plan.context(), plan.band(), plan.catalogId(), species,
                    SpawnDirector.Formation.SOLO, plan.rarityRollShift(), false);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(plan.speciesId()));
            Entity entity = type == null ? null : type.create(level, EntitySpawnReason.TRIGGERED);
            // If the species id yields no entity, or an entity that is not a Mob, the spawn is
            // counted as a structure rejection and the site is skipped.
            if (!(entity instanceof Mob enemy)) {
                if (entity != null) entity.discard();
                SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.STRUCTURE_REJECTED); continue;
            }
            // The mob is positioned first because the safety and obstruction checks depend on
            // where it stands.
            EncounterMaterialization.position(enemy, point);
            if (!safeForMob(level, point, enemy)
                || !enemy.checkSpawnObstruction(level)) {
                enemy.discard(); SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.STRUCTURE_REJECTED); continue;
            }
            // finalizeSpawn runs before canonical.apply, so the canonical setup comes last. If
            // apply fails, the mob is dropped without recording a metric.
            enemy.finalizeSpawn(level, level.getCurrentDifficultyAt(point),
                EntitySpawnReason.TRIGGERED, null);
            if (!canonical.apply(enemy)) {
                enemy.discard(); continue;
            }
            if (!canonical.profile().isEmpty())
                CanonicalEncounters.targetVisible(enemy, participants);
            DungeonMobLease.attach(enemy, generator, wave);
            // The attached plan always records SOLO and keeps the final species and the
            // replaceSpecies flag.
            plan = new SpawnDirector.Plan(plan.context(), plan.band(), plan.catalogId(),
                plan.speciesId(), SpawnDirector.Formation.SOLO, plan.rarityRollShift(),
                plan.replaceSpecies());
            enemy.setAttached(SpawnDirectorAttachments.PLAN, plan);
            // If the level refuses the entity, it is discarded and counted as a rejection.
            if (level.addFreshEntity(enemy)) {
                spawned.add(enemy.getUUID());
                SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.STRUCTURE_SPAWNED);
            } else {
                enemy.discard();
                SpawnDirectorMetrics.record(SpawnDirectorMetrics.Outcome.STRUCTURE_REJECTED);
            }
        }
        // The lease is attached again to every spawned mob still present in the level, including
        // the special and regional ones.
        for (UUID uuid : spawned)
            if (level.getEntity(uuid) instanceof Mob enemy) DungeonMobLease.attach(enemy, generator, wave);
        // The room is entered only if at least one mob spawned, using the wave's centre and the
        // current game time.
        if (!spawned.isEmpty())
            DungeonRoomRuntime.enter(level, generator.pos(), SpatialDungeonPlan.center(generator, wave),
                participants, room, waves, SpatialDungeonPlan.hazardAllowed(generator, wave, room),
                level.getGameTime(), true);
        return spawned;
    }

    /**
     * Claims the award through the journal by key and run. The grant lambda returns false for a
     * player who cannot take part in the structure. Otherwise it always grants XP and the
     * milestone, and it gives a relic only when neither the Nether nor the endgame campaign takes
     * the reward. Reward balance is recorded only when the result is DELIVERED.
     */
    private static DungeonRewardJournal.Result deliverAward(ServerPlayer player, DungeonAwardOutbox.Award award) {
        DungeonRewardJournal.Result result = DungeonRewardJournal.claim(player, award.key(), award.run(), () -> {
            String id = ChallengeWorldgenPolicy.structureType(award.structure());
            if (!EndgameService.canParticipate(player, id)) return false;
            player.giveExperiencePoints(award.xp());
            ProgressiveHelpService.onMilestone(player, HelpMilestone.SPECIAL_ENCOUNTER_COMPLETED);
            if (NetherCampaignService.rewardChallenge(player, id) || EndgameService.rewardChallenge(player, id)) return true;
            // The relic depends on the generator's activation value and the claiming player's
            // UUID.
            ItemStack relic = new ItemStack(DungeonRelicItems.rewardFor(award.activation(), player.getUUID()));
            DungeonRewardJournal.give(player, relic);
            DungeonRewardJournal.notice(player, Component.translatable("challenge.braritec_rpg.completed",
                award.xp(), relic.getHoverName()));
            return true;
        });
        if (result == DungeonRewardJournal.Result.DELIVERED)
            BalanceCampaignService.recordReward(player, "challenge_xp", award.xp());
        return result;
    }

    /**
     * The current server config is read on every call, so config changes apply to the next wave.
     */
    private static RpgServerConfig.ChallengeRuntime challengeConfig(ServerLevel level) {
        return RpgServerConfigService.current(level.getServer()).challenges();
    }
}
