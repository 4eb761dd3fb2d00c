/*
 * Places challenge generator cores in generated structures and runs their wave encounters. Chunk
 * generation queues one placement per approved structure start in a per-level PendingPlacements,
 * while End chunks register identity cores right away. Each level tick drains at most two queued
 * placements, each checking a bounded slice of candidate positions and requeueing a continuation
 * when the slice ends without a site. Every 20 game ticks the same tick walks the shared
 * ChallengeGeneratorState to retire, activate, advance or complete generators. Players can also
 * place a core by hand through create. configure supplies the Platform that every config,
 * placement and spawn call goes through, and tick and the End registration return early while it
 * is unset.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.industry.dungeon.DungeonAwardOutbox;
import dev.braritec.rpg.industry.living.IdentityEncounterCatalog;
import dev.braritec.rpg.industry.living.LivingEncounterCatalog;
import dev.braritec.rpg.industry.living.LivingSitePiece;
import dev.braritec.rpg.industry.living.LivingSiteStructure;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spirit.SpiritWorld;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GeneralChallengeRuntime {
    /**
     * The participant filter in tick compares squared distance against 256, which is this value
     * squared.
     */
    public static final int RADIUS = 16;
    /**
     * effectivePlacementsPerTick clamps the configured budget to this, so a level never processes
     * more than two queued placements in one tick.
     */
    static final int MAX_PENDING_PLACEMENTS_PER_TICK = 2;
    /**
     * Capacity used only by the one-argument offer; onChunkGenerate passes the configured backlog
     * cap instead.
     */
    static final int MAX_PENDING_PLACEMENTS_PER_LEVEL = 256;
    /**
     * Size of the candidate slice one placement attempt checks, so a large chunk interior is
     * searched across several attempts.
     */
    static final int MAX_SITE_CHECKS_PER_PLACEMENT_TICK = 16;
    /**
     * One queue per level, created on first use in onChunkGenerate and removed once drained or
     * when its server is cleared.
     */
    private static final Map<ServerLevel, PendingPlacements> PENDING_PLACEMENTS = new ConcurrentHashMap<>();
    private static Platform platform;

    protected GeneralChallengeRuntime() {
    }

    public static String structureType(String stable) {
        return ChallengeWorldgenPolicy.structureType(stable);
    }

    /**
     * requireNonNull means configure can never reset platform to null.
     */
    public static void configure(Platform value) { platform = Objects.requireNonNull(value); }

    /**
     * Only queues whose level belongs to the given server are dropped; queues of other servers
     * stay.
     */
    public static void clear(MinecraftServer server) {
        DungeonRoomRuntime.clear(server);
        PENDING_PLACEMENTS.keySet().removeIf(level -> level.getServer() == server);
    }
    private static RpgServerConfig.ChallengeRuntime challengeConfig(ServerLevel level) {
        return platform.config(level.getServer()).challenges();
    }

    /**
     * Called for each generated chunk; it only records work, and block placement for
     * overworld-style levels happens later in tick.
     */
    public static void onChunkGenerate(ServerLevel level, LevelChunk chunk) {
        // Spirit-managed levels get no generated challenge cores.
        if (SpiritWorld.managed(level)) {
            return;
        }
        // The End skips the queue completely, and its cores come only from the identity catalog.
        if (Level.END.equals(level.dimension())) {
            registerIdentityEndCores(level, chunk);
            return;
        }

        RpgServerConfig.ChallengeWorldgen config = platform.config(level.getServer()).challengeWorldgen();
        List<GeneratedStructure> approved = new ArrayList<>();
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (Map.Entry<Structure, net.minecraft.world.level.levelgen.structure.StructureStart> entry : chunk
                .getAllStarts().entrySet()) {
            net.minecraft.world.level.levelgen.structure.StructureStart start = entry.getValue();
            if (start == null || !start.isValid())
                continue;
            // String.valueOf turns a missing registry key into the text "null", so the policy
            // check always receives a non-null id.
            String structureId = String.valueOf(structures.getKey(entry.getKey()));
            if (!ChallengeWorldgenPolicy.approved(dimension(level), structureId))
                continue;
            approved.add(new GeneratedStructure(structureId, start.getBoundingBox()));
        }
        if (approved.isEmpty())
            return;

        // The exact-site search is deferred to the tick drain.
        ChunkPos chunkPos = chunk.getPos();
        // A queue refuses the offer when it is at the configured cap or when the stable id is
        // already tracked; the refused placement is not retried.
        PENDING_PLACEMENTS.compute(level, (ignored, existing) -> {
            PendingPlacements pending = existing != null ? existing : new PendingPlacements();
            for (GeneratedStructure structure : approved) {
                // The stable id comes from dimension, structure id and bounding box, so the same
                // start seen again from another chunk maps to the same id.
                String stable = ChallengeWorldgenPolicy.stableStructureId(dimension(level),
                        structure.structureId(), structure.box());
                pending.offer(new PendingPlacement(stable, chunkPos, structure),
                        config.backlogCapPerDimension());
            }
            return pending;
        });
    }

    /**
     * Registers End identity cores that the structure template has already placed as blocks; this
     * method never sets a block itself.
     */
    private static void registerIdentityEndCores(ServerLevel level, LevelChunk chunk) {
        if (platform == null)
            return;
        // An invalid generator state stops registration for the whole chunk.
        ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
        if (!state.valid())
            return;
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (IdentityEncounterCatalog.Spec spec : IdentityEncounterCatalog.ALL) {
            if (!spec.dimension().equals("the_end"))
                continue;
            String id = "braritec_rpg:living_" + spec.site();
            Structure structure = registry.getValue(Identifier.parse(id));
            if (!(structure instanceof LivingSiteStructure))
                continue;
            net.minecraft.world.level.levelgen.structure.StructureStart start = chunk
                    .getStartForStructure(structure);
            // Only a start with exactly one LivingSitePiece whose kind matches the spec site is
            // accepted.
            if (start == null || !start.isValid() || start.getPieces().size() != 1
                    || !(start.getPieces().getFirst() instanceof LivingSitePiece piece)
                    || !piece.kind().equals(spec.site()))
                continue;
            // The core sits at a fixed offset from the piece's template position, the same offset
            // used for living encounters in placeGenerated.
            BlockPos core = piece.templatePosition().offset(14, 1, 12);
            // The core must lie in this chunk, already be the generator block, and be allowed by
            // the platform; otherwise the spec is skipped.
            if (!ChallengeWorldgenPolicy.insideChunk(chunk.getPos(), core)
                    || !chunk.getBlockState(core).is(EndContent.generator())
                    || !platform.canPlace(level, core))
                continue;
            String stable = ChallengeWorldgenPolicy.stableStructureId(dimension(level), id,
                    start.getBoundingBox());
            // Skips a start that is already registered, or whose box already holds a generator in
            // this dimension.
            if (state.hasStructure(stable)
                    || state.hasGeneratorInside(dimension(level), start.getBoundingBox()))
                continue;
            state.register(dimension(level), core, stable);
        }
    }

    /**
     * Processes at most effectivePlacementsPerTick placements, each either finishing, being
     * dropped, or being requeued as a continuation.
     */
    private static void drainPendingPlacements(ServerLevel level) {
        PendingPlacements pending = PENDING_PLACEMENTS.get(level);
        if (pending == null)
            return;
        int placementsPerTick = effectivePlacementsPerTick(
                platform.config(level.getServer()).challengeWorldgen().placementsPerTick());
        for (int processed = 0; processed < placementsPerTick; processed++) {
            PendingPlacement placement = pending.poll();
            if (placement == null)
                break;
            boolean continued = false;
            try {
                ChunkPos chunkPos = placement.chunkPos();
                // getChunkNow does not load chunks; when it returns null, the continue still runs
                // the finally block, so the placement is completed and dropped, not retried.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z());
                if (chunk == null)
                    continue;
                // A non-null result is the same placement with an advanced cursor and its cached
                // search plan.
                PendingPlacement continuation = placeGenerated(level, chunk, placement);
                if (continuation != null) {
                    // Requeue without the capacity check; the stable id stays tracked.
                    pending.continueWith(continuation);
                    continued = true;
                }
            } catch (RuntimeException exception) {
                // A failing placement is logged and then completed in finally, so one bad entry
                // cannot block the queue.
                org.slf4j.LoggerFactory.getLogger("ForestDungeons").error(
                        "Se omitio un generador de desafio al fallar su colocacion segura en {} {}.",
                        dimension(level), placement.chunkPos(), exception);
            } finally {
                // Completing releases the stable id; a continuation keeps it so a duplicate offer
                // stays refused while the search resumes.
                if (!continued)
                    pending.complete(placement);
            }
        }
        // Only this exact instance is unmapped, and only while it is drained; the check and the
        // removal run atomically against offers made in onChunkGenerate.
        PENDING_PLACEMENTS.computeIfPresent(level,
                (ignored, current) -> current == pending && current.isDrained() ? null : current);
    }

    /** Caps the configured drain budget per tick. */
    static int effectivePlacementsPerTick(int configured) {
        // For example, a configured 5 becomes 2, 1 stays 1, and 0 or below throws before any
        // placement is polled.
        if (configured < 1)
            throw new IllegalArgumentException("placementsPerTick must be positive");
        return Math.min(configured, MAX_PENDING_PLACEMENTS_PER_TICK);
    }

    /**
     * Returns null when the placement is finished, whether placed, skipped or exhausted, and a
     * continuation when the candidate slice ran out before the search did.
     */
    private static PendingPlacement placeGenerated(ServerLevel level, LevelChunk chunk, PendingPlacement placement) {
        GeneratedStructure structure = placement.structure();
        String stable = ChallengeWorldgenPolicy.stableStructureId(dimension(level), structure.structureId(),
                structure.box());
        ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
        // Checked on every attempt, continuations included, so a structure that gained a generator
        // meanwhile stops its search here.
        if (state.hasStructure(stable)
                || state.hasGeneratorInside(dimension(level), structure.box()))
            return null;

        // Living encounter structures never use the position search: their core block comes from
        // the template, and only combat entries whose id matches are registered, after which the
        // placement always ends.
        if (structure.structureId().startsWith("braritec_rpg:living_encounter_")) {
            for (net.minecraft.world.level.levelgen.structure.StructureStart start : chunk.getAllStarts().values()) {
                if (start == null || !start.isValid())
                    continue;
                for (net.minecraft.world.level.levelgen.structure.StructurePiece piece : start.getPieces()) {
                    if (!(piece instanceof LivingSitePiece own))
                        continue;
                    LivingEncounterCatalog.Entry definition = LivingEncounterCatalog.get(own.kind());
                    if (definition == null || !definition.combat()
                            || !structure.structureId().equals("braritec_rpg:living_" + definition.id()))
                        continue;
                    BlockPos core = own.templatePosition().offset(14, 1, 12);
                    if (!ChallengeWorldgenPolicy.insideChunk(chunk.getPos(), core)
                            || !chunk.getBlockState(core).is(EndContent.generator())
                            || !platform.canPlace(level, core))
                        continue;
                    state.register(dimension(level), core, stable);
                }
            }
            return null;
        }

        // The first attempt builds the plan from the chunk; continuations reuse the cached plan so
        // the cursor keeps pointing into the same ordering.
        SiteSearchPlan searchPlan = placement.searchPlan();
        if (searchPlan == null) {
            searchPlan = siteSearchPlan(chunk.getPos(), structure.box(), chunk.getMinY(), chunk.getMaxY());
        }
        // A structure box that leaves no interior in this chunk yields an empty plan and ends the
        // placement.
        if (searchPlan.totalCandidates() == 0)
            return null; // No candidate sites inside this chunk.
        // Only monuments allow the candidate and the block above it to be water instead of air.
        boolean water = structure.structureId().equals("minecraft:monument");
        SiteSearchResult search = findGeneratedSite(level, chunk, searchPlan,
                placement.nextCandidateIndex(), water);
        // With no site in the slice, the placement ends when every candidate has been checked, and
        // otherwise resumes next time at the slice end.
        if (search.site() == null) {
            return search.exhausted() ? null
                    : placement.resumeAt(search.nextCandidateIndex(), searchPlan);
        }
        BlockPos site = search.site();
        // register returning false means the position or stable id is already taken, and no block
        // is placed.
        if (!state.register(dimension(level), site, stable))
            return null;
        // If the block cannot be set, the registration is removed again so state and world agree.
        if (!level.setBlockAndUpdate(site, EndContent.generator().defaultBlockState()))
            state.removeAt(dimension(level), site);
        return null;
    }

    /**
     * Evaluates a bounded slice of the deterministic ordered candidate space.
     * The caller's cursor makes the search resumable.
     */
    private static SiteSearchResult findGeneratedSite(ServerLevel level, LevelChunk chunk,
            SiteSearchPlan plan, int nextCandidateIndex, boolean water) {
        // Candidates run column by column, all heights of one column bottom-up before the next.
        // For example, with yCount 10 the index 23 maps to column 2 at height minY + 3.
        int endCandidateIndex = cappedSiteSearchEnd(nextCandidateIndex, plan.totalCandidates());
        for (int candidateIndex = nextCandidateIndex; candidateIndex < endCandidateIndex; candidateIndex++) {
            SiteColumn column = plan.columns().get(candidateIndex / plan.yCount());
            int y = plan.minY() + Math.floorMod(candidateIndex, plan.yCount());
            BlockPos candidate = new BlockPos(column.x(), y, column.z());
            if (safeGeneratedSite(level, chunk, candidate, water))
                return new SiteSearchResult(candidate, endCandidateIndex, true);
        }
        // The returned cursor is the slice end, and exhausted is true once that end reaches
        // totalCandidates.
        return new SiteSearchResult(null, endCandidateIndex, endCandidateIndex >= plan.totalCandidates());
    }

    /** Builds the complete deterministic candidate set once; a placement continuation reuses it. */
    static SiteSearchPlan siteSearchPlan(ChunkPos chunkPos, BoundingBox box,
            int chunkMinY, int chunkMaxY) {
        int minX = ChallengeWorldgenPolicy.minInteriorX(chunkPos, box);
        int maxX = ChallengeWorldgenPolicy.maxInteriorX(chunkPos, box);
        int minZ = ChallengeWorldgenPolicy.minInteriorZ(chunkPos, box);
        int maxZ = ChallengeWorldgenPolicy.maxInteriorZ(chunkPos, box);
        // The range starts one above the box bottom and the chunk floor and ends two below the box
        // top and the chunk ceiling, so the block below and the block above a candidate stay
        // inside both.
        int minY = Math.max(box.minY() + 1, chunkMinY + 1);
        int maxY = Math.min(box.maxY() - 2, chunkMaxY - 2);
        if (minX > maxX || minZ > maxZ || minY > maxY)
            return SiteSearchPlan.empty();

        // The box center is clamped into the interior, so a box centered outside this chunk starts
        // its search at the nearest interior edge.
        int centerX = Math.clamp(box.getCenter().getX(), minX, maxX);
        int centerZ = Math.clamp(box.getCenter().getZ(), minZ, maxZ);
        List<SiteColumn> columns = orderedColumns(minX, maxX, minZ, maxZ, centerX, centerZ);
        int yCount = maxY - minY + 1;
        // multiplyExact throws on int overflow instead of producing a wrong candidate count.
        return new SiteSearchPlan(columns, minY, yCount, Math.multiplyExact(columns.size(), yCount));
    }

    /**
     * A cursor equal to the total is allowed and gives an empty slice. For example, cursor 0 with
     * total 100 ends at 16, and cursor 32 with total 40 ends at 40.
     */
    static int cappedSiteSearchEnd(int nextCandidateIndex, int totalCandidates) {
        if (nextCandidateIndex < 0 || totalCandidates < 0
                || nextCandidateIndex > totalCandidates) {
            throw new IllegalArgumentException("Invalid generated-site search cursor");
        }
        return Math.min(totalCandidates, Math.addExact(
                nextCandidateIndex, MAX_SITE_CHECKS_PER_PLACEMENT_TICK));
    }

    /**
     * Columns are ordered by ring distance from the center (the larger of the x and z offsets),
     * with ties broken by x and then z, so the order is the same on every run.
     */
    static List<SiteColumn> orderedColumns(int minX, int maxX, int minZ, int maxZ, int centerX, int centerZ) {
        if (minX > maxX || minZ > maxZ)
            return List.of();
        List<SiteColumn> columns = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++)
                columns.add(new SiteColumn(x, z));
        }
        // With center (5,5), column (5,5) comes first, then ring 1 as (4,4), (4,5), (4,6), (5,4),
        // (5,6), (6,4) and so on.
        columns.sort(Comparator
                .comparingInt((SiteColumn column) -> Math.max(Math.abs(column.x() - centerX),
                        Math.abs(column.z() - centerZ)))
                .thenComparingInt(SiteColumn::x)
                .thenComparingInt(SiteColumn::z));
        // The immutable copy lets a plan share this list safely across continuations.
        return List.copyOf(columns);
    }

    /**
     * Returns 1 after placing a core and 0 on any refusal, and each refusal sends the player a
     * message.
     */
    public static int create(ServerPlayer player) {
        ServerLevel level = player.level();
        // The core goes into the block next to the hit face, at most 6 blocks away, not into the
        // hit block itself.
        HitResult hit = player.pick(6.0, 0.0f, false);
        if (!(hit instanceof BlockHitResult blockHit))
            return fail(player, "Debes mirar una superficie dentro de una estructura.");
        BlockPos pos = blockHit.getBlockPos().relative(blockHit.getDirection());
        // The always-true predicate accepts a piece of any structure type.
        net.minecraft.world.level.levelgen.structure.StructureStart start = level.structureManager()
                .getStructureWithPieceAt(pos, holder -> true);
        if (start == null || !start.isValid())
            return fail(player, "La posición no pertenece a una estructura reconocida.");
        Identifier structureKey = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getKey(start.getStructure());
        if (structureKey == null)
            return fail(player, "La estructura no tiene un identificador válido.");
        String structure = structureKey.toString();
        // Villages are excluded both by a structure id containing "village" and by the level's own
        // village check at the position.
        if (structure.contains("village") || level.isVillage(pos))
            return fail(player, "Las aldeas están excluidas.");
        if (!LivingTools.access(player, pos, true))
            return fail(player, "No tienes permiso para preparar este núcleo aquí.");
        if (!safe(level, pos))
            return fail(player, "La posición necesita suelo firme y dos bloques libres.");
        String stableStructure = ChallengeWorldgenPolicy.stableManualStructureId(dimension(level), structure,
                start.getBoundingBox());
        ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
        // An invalid state only shows the recovery overlay; no block or registration is changed.
        if (!state.valid()) {
            player.sendOverlayMessage(Component.translatable("dungeon.braritec_rpg.core.recovery"));
            return 0;
        }
        if (state.hasGeneratorInside(dimension(level), start.getBoundingBox()))
            return fail(player, "Esta estructura ya tiene un generador.");
        // The entry held before this call is kept so a failed block placement can restore it
        // through rollbackRegistration.
        ChallengeGenerator before = state.structure(stableStructure);
        if (!state.register(dimension(level), pos, stableStructure))
            return fail(player, "Esta estructura ya tiene un generador.");
        // The registration happens before the block is set, so a failed set must undo it.
        if (!level.setBlockAndUpdate(pos, EndContent.generator().defaultBlockState())) {
            state.rollbackRegistration(state.at(dimension(level), pos), before);
            return fail(player, "No se pudo colocar el generador sin alterar la estructura.");
        }
        player.sendSystemMessage(Component.literal("Generador de desafío básico creado."));
        return 1;
    }

    /**
     * Room runtime ticks every tick in every dimension; the relic service runs every 20 ticks
     * outside the End, placements drain every tick, and the generator walk runs every 20 ticks.
     */
    public static void tick(ServerLevel level) {
        DungeonRoomRuntime.tick(level);
        if (platform == null || Level.END.equals(level.dimension()))
            return;
        if (level.getGameTime() % 20L == 0L)
            DungeonRelicService.tick(level);
        // Spirit-managed levels skip generated challenge cores.
        if (SpiritWorld.managed(level))
            return;
        drainPendingPlacements(level);
        if (level.getGameTime() % 20L != 0L)
            return;

        // An invalid state skips the generator walk but not the placement drain above it.
        ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
        if (!state.valid())
            return;
        // Each branch below ends with continue, so a generator changes state in at most one way
        // per 20-tick cycle.
        for (ChallengeGenerator generator : state.entries()) {
            if (!generator.dimensionId().equals(dimension(level)) || generator.retired())
                continue;
            // Spatial holds are only observed in loaded chunks.
            if (generator.spatial().isPresent() && level.hasChunkAt(generator.pos())) {
                SpatialDungeonPlan observed = generator.spatial().get().observeHold(level, generator);
                // The plan objects are compared by identity: any new plan is stored and the
                // generator waits for the next cycle.
                if (observed != generator.spatial().get()) {
                    state.observeSpatial(generator, observed);
                    continue;
                }
            }
            // This branch comes before the loaded check, so a cleared final wave can be rewarded
            // while its chunk is unloaded. complete runs only when the outbox accepts the reward,
            // and otherwise the attempt repeats next cycle.
            if (generator.active() && generator.currentWave() == generator.totalWaves()
                    && generator.activeMobs().isEmpty()) {
                // Final wave cleared: queue the reward, then complete the encounter.
                if ((generator.spatial().isEmpty()
                        || generator.spatial().get().ready(level, generator, generator.currentWave()))
                        && DungeonAwardOutbox.enqueue(level.getServer(), generator,
                        ChallengeScaling.rewardXp(generator.totalWaves(), challengeConfig(level))))
                    state.complete(generator, level.getGameTime()
                            + challengeConfig(level).cooldownTicks());
                continue;
            }
            // From here on the generator's chunk must be loaded, since its block and mobs are
            // checked.
            if (!level.isLoaded(generator.pos()))
                continue;
            // A core whose block is gone is retired with the same cooldown a completion uses.
            if (!level.getBlockState(generator.pos()).is(EndContent.generator())) {
                state.retire(generator, level.getGameTime() + challengeConfig(level).cooldownTicks());
                continue;
            }
            if (generator.active()) {
                DungeonRoomRuntime.resume(level, generator);
                if (generator.spatial().isPresent()) {
                    String choice = generator.spatial().get().observedChoice(level, generator);
                    // A changed route choice is stored, and no wave advances in that cycle.
                    if (!choice.equals(generator.spatial().get().chosen())) {
                        state.chooseRoute(generator, choice);
                        continue;
                    }
                }
                // A new wave starts only when no mobs remain and the generator's next available
                // tick has passed.
                if (generator.activeMobs().isEmpty()
                        && level.getGameTime() >= generator.nextAvailableTick()) {
                    // Below the total a new wave is spawned; the else branch completes the
                    // encounter through the reward outbox.
                    if (generator.currentWave() < generator.totalWaves()) {
                        int averageMmr = platform.averageMmr(level, generator.pos());
                        // Scaling counts at least one participant, so an empty participant list
                        // still plans waves.
                        ChallengeScaling.Plan scaling = ChallengeScaling.plan(
                                Math.max(1, generator.participants().size()), averageMmr, challengeConfig(level));
                        int nextWave = generator.currentWave() + 1;
                        // A spatial plan that is not ready for the next wave delays it to a later
                        // cycle.
                        if (generator.spatial().isPresent() && !generator.spatial().get()
                                .ready(level, generator, nextWave))
                            continue;
                        state.advanceWave(generator, level.getGameTime(), platform.spawnWave(
                                level, generator, generator.participants(), scaling.mobsForWave(nextWave),
                                averageMmr, nextWave, generator.totalWaves(), nextWave == generator.totalWaves()));
                    } else if (DungeonAwardOutbox.enqueue(level.getServer(), generator,
                            ChallengeScaling.rewardXp(generator.totalWaves(), challengeConfig(level)))) {
                        // Completion waits for the outbox to accept the reward, and the cooldown
                        // starts from the current game time.
                        state.complete(generator, level.getGameTime()
                                + challengeConfig(level).cooldownTicks());
                    }
                }
                continue;
            }
            // An idle generator stays idle until its cooldown tick.
            if (level.getGameTime() < generator.nextAvailableTick())
                continue;
            // Eligible players are realm players who are not spectators, are within 16 blocks of
            // the core center (256 squared), have access and pass the platform check, capped at
            // 64.
            List<UUID> participants = level.players().stream()
                    .filter(player -> EconomyRealm.player(player) && !player.isSpectator()
                            && player.distanceToSqr(Vec3.atCenterOf(generator.pos())) <= 256D)
                    .filter(player -> LivingTools.access(player, generator.pos(), false))
                    .filter(player -> platform.canParticipate(player,
                            ChallengeWorldgenPolicy.structureType(generator.structureId())))
                    .limit(64L)
                    .map(net.minecraft.world.entity.Entity::getUUID).toList();
            if (participants.isEmpty())
                continue;
            int averageMmr = platform.averageMmr(level, generator.pos());
            ChallengeScaling.Plan scaling = ChallengeScaling.plan(participants.size(), averageMmr,
                    challengeConfig(level));
            // The first participant found acts as the actor for spatial planning and layout
            // messages.
            ServerPlayer actor = level.getServer().getPlayerList().getPlayer(participants.getFirst());
            java.util.Optional<SpatialDungeonPlan> spatial = SpatialDungeonPlan.observe(
                    level, generator, scaling.totalWaves(), actor);
            if (spatial.isEmpty()) {
                SpatialDungeonPlan.notice(actor, "unavailable", generator);
                // Identity sites stay inactive without a spatial plan; other generators activate
                // with no admitted mobs.
                String structure = structureType(generator.structureId());
                // Identity sites are recognized by comparing the structure type with each catalog
                // site id.
                boolean identity = IdentityEncounterCatalog.ALL.stream()
                        .anyMatch(s -> structure.equals("braritec_rpg:living_" + s.site()));
                // A non-identity generator becomes active with an empty admitted list and no
                // spatial plan.
                if (!identity)
                    state.activate(generator, level.getGameTime(), participants, List.of(), scaling.totalWaves());
                continue;
            }
            // The spatial plan is attached before spawning so the first wave spawns against the
            // prepared generator.
            ChallengeGenerator prepared = generator.withSpatial(spatial);
            List<UUID> admitted = platform.spawnWave(level, prepared, participants,
                    scaling.mobsForWave(1), averageMmr, 1, scaling.totalWaves(),
                    scaling.totalWaves() == 1);
            // Activation happens even when no mob was admitted, and then the layout message and
            // start callbacks are skipped.
            state.activate(prepared, level.getGameTime(), participants, admitted, scaling.totalWaves());
            if (admitted.isEmpty())
                continue;
            actor.sendSystemMessage(SpatialDungeonPlan.text("layout." + spatial.get().layout()));
            for (UUID id : participants) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
                if (player != null)
                    platform.started(player);
            }
        }
    }

    /**
     * Accepts any position that safe accepts, and also a two-block water column without block
     * entities for aquatic mobs.
     */
    public static boolean safeForMob(ServerLevel level, BlockPos pos, net.minecraft.world.entity.Mob mob) {
        if (safe(level, pos))
            return true;
        // Aquatic mobs may also use a two-block water column.
        String species = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        // A mob counts as aquatic by its guardian, elder guardian or drowned type, or by
        // water-bound navigation.
        boolean aquatic = species.equals("minecraft:guardian") || species.equals("minecraft:elder_guardian")
                || species.equals("minecraft:drowned")
                || mob.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
        return aquatic && level.isLoaded(pos) && level.getWorldBorder().isWithinBounds(pos)
                && level.getFluidState(pos).is(FluidTags.WATER)
                && level.getFluidState(pos.above()).is(FluidTags.WATER)
                && level.getBlockEntity(pos) == null && level.getBlockEntity(pos.above()) == null;
    }

    /**
     * A position needs a loaded chunk, two empty blocks, a sturdy top face below with no block
     * entity, a support block the vanilla policy does not protect, and a place inside the world
     * border.
     */
    public static boolean safe(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.isEmptyBlock(pos) && level.isEmptyBlock(pos.above())
                && level.getBlockEntity(pos.below()) == null
                && !ChallengeVanillaSafetyPolicy.protectedSupport(String.valueOf(
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos.below()).getBlock())))
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && level.getWorldBorder().isWithinBounds(pos);
    }

    /**
     * Mirrors safe but reads blocks from the given chunk, requires the position inside that chunk
     * and build height, asks the platform, and lets water stand in for air when allowed.
     */
    private static boolean safeGeneratedSite(ServerLevel level, LevelChunk chunk, BlockPos pos,
            boolean water) {
        if (!level.isInsideBuildHeight(pos) || !ChallengeWorldgenPolicy.insideChunk(chunk.getPos(), pos))
            return false;
        return platform.canPlace(level, pos)
                && (chunk.getBlockState(pos).isAir()
                        || (water && chunk.getFluidState(pos).is(FluidTags.WATER)))
                && (chunk.getBlockState(pos.above()).isAir()
                        || (water && chunk.getFluidState(pos.above()).is(FluidTags.WATER)))
                && chunk.getBlockEntity(pos.below()) == null
                && !ChallengeVanillaSafetyPolicy.protectedSupport(String.valueOf(
                BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(pos.below()).getBlock())))
                && chunk.getBlockState(pos.below()).isFaceSturdy(chunk, pos.below(), Direction.UP)
                && level.getWorldBorder().isWithinBounds(pos);
    }

    /**
     * This dimension string is the key used by the generator state and the stable structure ids.
     */
    public static String dimension(ServerLevel level) { return level.dimension().identifier().toString(); }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message));
        return 0;
    }

    /**
     * Everything the runtime needs from outside: config, matchmaking rating, permission checks, a
     * start callback and wave spawning, which returns the ids of the admitted mobs.
     */
    public interface Platform {
        RpgServerConfig config(MinecraftServer server);

        int averageMmr(ServerLevel level, BlockPos pos);

        boolean canParticipate(ServerPlayer player, String structureType);

        boolean canPlace(ServerLevel level, BlockPos pos);

        void started(ServerPlayer player);

        List<UUID> spawnWave(ServerLevel level, ChallengeGenerator generator, List<UUID> participants,
                int mobs, int averageMmr, int wave, int totalWaves, boolean finalWave);
    }

    record GeneratedStructure(String structureId, BoundingBox box) {
    }

    /** Immutable resume point for one chunk's generated-site search. */
    record PendingPlacement(String stableId, ChunkPos chunkPos, GeneratedStructure structure,
            int nextCandidateIndex, SiteSearchPlan searchPlan) {
        /**
         * A fresh placement starts at cursor 0 with no plan; placeGenerated builds the plan on the
         * first attempt.
         */
        PendingPlacement(String stableId, ChunkPos chunkPos, GeneratedStructure structure) {
            this(stableId, chunkPos, structure, 0, null);
        }

        PendingPlacement {
            if (nextCandidateIndex < 0)
                throw new IllegalArgumentException("Negative site-search cursor");
        }

        /**
         * A continuation must have at least one unchecked candidate, so an exhausted search can
         * never be requeued.
         */
        PendingPlacement resumeAt(int candidateIndex, SiteSearchPlan plan) {
            if (plan == null || plan.totalCandidates() <= candidateIndex)
                throw new IllegalArgumentException("Continuation requires remaining planned candidates");
            return new PendingPlacement(
                    stableId, chunkPos, structure, candidateIndex, plan);
        }
    }

    record SiteColumn(int x, int z) {}

    /** Deterministically ordered horizontal-by-vertical search domain. */
    record SiteSearchPlan(List<SiteColumn> columns, int minY, int yCount, int totalCandidates) {
        SiteSearchPlan {
            // Copy defensively and reject invalid or inconsistent plans.
            columns = List.copyOf(columns);
            // Only Integer.MIN_VALUE fails the minY check.
            if (minY < -Integer.MAX_VALUE || yCount < 0 || totalCandidates < 0)
                throw new IllegalArgumentException("Invalid generated-site search plan");
            // The total must equal columns times heights, and an empty height range must have no
            // candidates.
            if (yCount == 0 ? totalCandidates != 0 : totalCandidates != columns.size() * yCount)
                throw new IllegalArgumentException("Inconsistent generated-site search plan");
        }

        /**
         * An empty plan has no candidates, so placeGenerated ends the placement at once.
         */
        private static SiteSearchPlan empty() {
            return new SiteSearchPlan(List.of(), 0, 0, 0);
        }
    }

    private record SiteSearchResult(BlockPos site, int nextCandidateIndex, boolean exhausted) {
    }

    /**
     * A stable id is tracked from a successful offer until complete, including while a
     * continuation waits in the queue, so isDrained needs both the queue and the id set empty.
     */
    static final class PendingPlacements {
        private final java.util.concurrent.ConcurrentLinkedQueue<PendingPlacement> queue =
                new java.util.concurrent.ConcurrentLinkedQueue<>();
        private final java.util.Set<String> stableIds = ConcurrentHashMap.newKeySet();

        boolean offer(PendingPlacement placement) {
            return offer(placement, MAX_PENDING_PLACEMENTS_PER_LEVEL);
        }

        boolean offer(PendingPlacement placement, int capacity) {
            if (capacity < 1)
                throw new IllegalArgumentException("Pending placement capacity must be positive");
            // Locking the queue makes the capacity check, the id registration and the add one step
            // against other offers and continuations.
            synchronized (queue) {
                if (queue.size() >= capacity || !stableIds.add(placement.stableId()))
                    return false;
                queue.add(placement);
                return true;
            }
        }

        PendingPlacement poll() {
            return queue.poll();
        }

        /**
         * Continuations skip the capacity check, so a full queue still lets an in-progress search
         * go on; an untracked id throws.
         */
        void continueWith(PendingPlacement placement) {
            synchronized (queue) {
                if (!stableIds.contains(placement.stableId()))
                    throw new IllegalStateException("Cannot continue an untracked placement");
                queue.add(placement);
            }
        }

        void complete(PendingPlacement placement) {
            // Removing the id lets a later chunk offer the same structure again.
            stableIds.remove(placement.stableId());
        }

        boolean isDrained() {
            return queue.isEmpty() && stableIds.isEmpty();
        }

        int size() {
            return queue.size();
        }
    }
}
