/*
 * Routes players between survival worlds, the official lobby dimension and a 1v1 duel arena
 * dimension, and decides who may take damage or die there. configure must run first, then prepare
 * builds the layout and sets ready; after that, tick drives everything once per server tick:
 * delayed admissions, delayed lobby returns, duel matchmaking into arena slots, countdowns,
 * timeouts and forfeits. Shared runtime state lives in static maps keyed by player or match UUID,
 * and MATCHES and PLAYER_MATCHES must change together, with finishMatch as the only path that
 * removes a match and frees its slot. Survival return points are persisted in OfficialLobbyState,
 * so leaving the lobby puts a player back where they entered it. Damage hooks record recent combat
 * to block lobby escapes, and turn arena deaths into pending results that are settled on the next
 * tick.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ArenaHostPolicy;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.ModeSkill;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.PrivateRooms;
import dev.braritec.rpg.classarena.SupporterAdmission;
import dev.braritec.rpg.classarena.SupporterService;
import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRuntime;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.thirst.PlayerThirstData;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Realm-restricted Arena 1v1, matchmaking and auditable lobby route authority. */
public final class OfficialLobbyService {
    /**
     * Stored in OfficialLobbyState once prepare has built the layout; a stored version below 2
     * forces every arena slot to be rebuilt, and any version below this value is raised to it
     * afterwards.
     */
    private static final int LAYOUT_VERSION = 4;
    private static final int LOBBY_Y = 64;
    /**
     * Z of the lobby portal row; the particle columns for the survival and duel portals (X 0 and
     * 24) are drawn at this Z plus 0.5.
     */
    private static final int LOBBY_PORTAL_Z = 32;
    private static final int SURVIVAL_PORTAL_X = 0;
    private static final int DUEL_PORTAL_X = 24;
    /**
     * Period in ticks between queue status broadcasts; it is also stored as refreshAtTick in
     * LobbyHintState.
     */
    private static final long HINT_REFRESH_TICKS = 40L;
    /**
     * Slot n is centred at x = n * 96, and its walls reach 15 blocks either side, so slot 2 spans
     * x 177 to 207 and neighbouring slots never overlap.
     */
    private static final int ARENA_SPACING = 96;
    private static final int ARENA_Y = 64;
    /**
     * Resolved once when the class loads; an unparsable catalog id makes levelKey throw during
     * static initialisation.
     */
    private static final ResourceKey<Level> LOBBY_LEVEL = levelKey(OfficialGameModeCatalog.LOBBY.dimensionId());
    private static final ResourceKey<Level> ARENA_LEVEL = levelKey(OfficialGameModeCatalog.ARENA_DUEL.dimensionId());

    /**
     * Tick until which a player counts as in combat outside managed levels; afterDamage writes it
     * 600 ticks ahead, and tick prunes expired entries every 200 ticks.
     */
    private static final Map<UUID, Long> COMBAT_UNTIL = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered admissions, each with the tick after which it may complete; tick iterates
     * over a copy of the keys because it removes entries while looping.
     */
    private static final Map<UUID, Long> PENDING_ADMISSIONS = new LinkedHashMap<>();
    /**
     * Tick before which a lobby player's portal checks are skipped; each portal use sets it 40
     * ticks ahead, so standing inside a portal does not retrigger it every tick.
     */
    private static final Map<UUID, Long> PORTAL_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Last action-bar hint sent to each lobby player, used to avoid resending the same hint while
     * they stay in one zone.
     */
    private static final Map<UUID, LobbyHintState> LOBBY_HINTS = new ConcurrentHashMap<>();
    /**
     * Match id to match; PLAYER_MATCHES below maps each duelist to that id. startMatch adds all
     * three entries and finishMatch removes them, so a player has a mapping exactly while their
     * match exists.
     */
    private static final Map<UUID, DuelMatch> MATCHES = new LinkedHashMap<>();
    private static final Map<UUID, UUID> PLAYER_MATCHES = new ConcurrentHashMap<>();
    /**
     * Death outcomes captured by allowDeath, settled by processPendingResults on the next tick
     * rather than inside the damage callback.
     */
    private static final Map<UUID, PendingResult> PENDING_RESULTS = new LinkedHashMap<>();
    /**
     * Keyed by player UUID and holding the player object itself; scheduleLobbyReturn uses
     * putIfAbsent, so the first reason scheduled is the one kept.
     */
    private static final Map<UUID, PendingLobbyReturn> PENDING_LOBBY_RETURNS = new LinkedHashMap<>();

    /**
     * config, duelQueue and arenaPool are set by configure; the queue and pool stay null when the
     * lobby is disabled, so callers reach them only after an enabled check.
     */
    private static OfficialLobbyConfig config;
    private static OfficialDuelQueue duelQueue;
    private static OfficialArenaPool arenaPool;
    private static boolean enabled;
    /**
     * Becomes true only at the end of prepare, and clearRuntime resets it; tick, admissions and
     * requestLobby do nothing official until then.
     */
    private static boolean ready;
    /**
     * Makes configure one-shot, even when the first call left the lobby disabled.
     */
    private static boolean initialized;
    private static OfficialHubPlatform platform;

    private OfficialLobbyService() {
    }

    /** Called once by composition; later calls are ignored. */
    public static void configure(final OfficialHubPlatform bridge) {
        // A repeated call returns before touching any state, so platform, config and enabled can
        // never be swapped at runtime.
        if (initialized) return;
        initialized = true;
        platform = Objects.requireNonNull(bridge);
        // Read once here; system properties changed later have no effect on this run.
        config = OfficialLobbyConfig.fromSystemProperties();
        // Four inputs go to OfficialLobbyAccessPolicy: the config flag, platform strictness,
        // whether the realm property is "primary" (a missing property counts as primary) and the
        // private pilot flag.
        enabled = OfficialLobbyAccessPolicy.enabled(
                config.enabled(),
                platform.strict(),
                "primary".equals(System.getProperty("braritec.official.realm", "primary")),
                Boolean.getBoolean("braritec.official.lobby.privatePilot"));
        // The warning is logged only when the config asked for a lobby that the policy refused; a
        // config that is simply off stays quiet.
        if (!enabled) {
            if (config.enabled()) {
                LoggerFactory.getLogger("ForestOfficialHub")
                        .warn("Lobby solicitado sin acceso estricto o piloto privado explícito del realm primario; queda desactivado");
            }
            // Returning here leaves duelQueue and arenaPool null.
            return;
        }
        // The queue is bounded by the configured capacity and ordered with
        // SupporterService.priority.
        duelQueue = new OfficialDuelQueue(
                config.queueCapacity(), SupporterService::priority);
        arenaPool = new OfficialArenaPool(config.arenaSlots());
    }

    /** One-way upgrade for a single account made before explicit return routes. */
    public static boolean migrateLegacyRoute(
            final ServerPlayer player,
            final CompoundTag old) {
        // A route already saved takes precedence, and true tells the caller the account needs no
        // further migration.
        if (hasSurvivalRoute(player)) return true;
        try {
            // A legacy entry without a dimension is treated as the overworld.
            final var dimension =
                    old.getStringOr("dimension", "minecraft:overworld");
            // A legacy route pointing into the lobby, arena or market, or into a dimension this
            // server does not load, is refused with false and nothing is written.
            if (isManagedDimension(dimension)
                    || player.level().getServer().getLevel(
                            levelKey(dimension)) == null) return false;
            // Health is clamped to at least 0.01 so restoring these vitals can never leave the
            // player at zero health; absent fields fall back to 20 health, 20 food, 5 saturation,
            // 100 energy and 20 thirst.
            final var vitals = new OfficialLobbyVitals(
                    Math.max(0.01F, old.getFloatOr("health", 20.0F)),
                    old.getIntOr("food", 20),
                    old.getFloatOr("saturation", 5.0F), 0.0F, 0, 
                    new PlayerEnergyData(
                            1, old.getIntOr("energy", 100), false, 0L), 
                    new PlayerThirstData(
                            2, old.getIntOr("thirst", 20), 0, 0, 0L));
            // Persists the rebuilt route together with the vitals, so later survival returns and
            // lobby ticks use these values as if the route had been saved natively.
            OfficialLobbyState.get(player.level().getServer()).remember(
                    new OfficialLobbyRoute(
                            player.getUUID(), dimension,
                            old.getDoubleOr("x", 0.5),
                            old.getDoubleOr("y", 65.0),
                            old.getDoubleOr("z", 0.5),
                            old.getFloatOr("yaw", 0.0F),
                            old.getFloatOr("pitch", 0.0F),
                            old.getIntOr("gamemode", 0),
                            old.getBooleanOr("invulnerable", false),
                            Optional.of(vitals)));
            return true;
        } catch (final IllegalArgumentException invalid) {
            LoggerFactory.getLogger("ForestOfficialHub")
                    .error("Invalid legacy hub return for {}: preserved",
                            player.getUUID());
            return false;
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    static OfficialHubPlatform platform() {
        return platform;
    }

    public static void afterDamage(final LivingEntity living,
            final DamageSource source, final float damage) {
        // The negated comparison also rejects NaN damage; damage inside the lobby, arena or market
        // never marks combat.
        if (!(damage > 0.0F) || !(living.level() instanceof ServerLevel level)
                || isManagedLevel(level)) {
            return;
        }
        // A hit at tick 1000 marks both sides until tick 1600, and recentlyInCombat blocks lobby
        // entry until then.
        final var until = level.getServer().getTickCount() + 600L;
        if (living instanceof ServerPlayer victim) {
            COMBAT_UNTIL.put(victim.getUUID(), until);
        }
        // The attacker is resolved through ownership, so an arrow or a tamed animal marks the
        // player behind it as well.
        final var attacker = responsiblePlayer(source);
        if (attacker != null) {
            COMBAT_UNTIL.put(attacker.getUUID(), until);
        }
    }

    static boolean authorized(final ServerPlayer player) {
        // Before configure has set a platform, nobody counts as authorized.
        return platform != null && platform.authorized(player);
    }

    static void record(final String event, final Map<String, ?> fields) {
        // Assumes configure has set the platform; it is called only from paths that run after
        // that.
        platform.record(event, fields);
    }

    public static InteractionResult useBlock(final ServerPlayer player,
            final InteractionHand hand, final BlockHitResult hit) {
        // Handlers are tried in a fixed order and the first result that is not PASS wins: progress
        // guides, then the market, then the cobblestone portal ignition.
        final var guide = ProgressLobby.use(player, hit.getBlockPos());
        if (guide != InteractionResult.PASS) return guide;
        final var market = OfficialMarket.use(player, hit.getBlockPos());
        if (market != InteractionResult.PASS) return market;
        final var portal = CobblestoneLobbyPortal.ignite(player, hand, hit);
        if (portal != InteractionResult.PASS) return portal;
        // A player whom CityProtection lets build is passed through to vanilla handling even in
        // managed levels.
        if (CityProtection.city(player.level())
                && CityProtection.build(player, hit.getBlockPos())) {
            return InteractionResult.PASS;
        }
        // Inside managed levels every other interaction fails, so lobby and arena blocks cannot be
        // used; elsewhere vanilla handling proceeds.
        return isManagedLevel(player.level()) ? InteractionResult.FAIL : InteractionResult.PASS;
    }

    public static boolean mayBreak(final ServerPlayer player, final BlockPos pos) {
        // Outside managed levels breaking is always allowed; inside them only in a city level
        // where CityProtection allows building at that position.
        return !isManagedLevel(player.level())
                || (CityProtection.city(player.level())
                && CityProtection.build(player, pos));
    }

    public static int requestSurvival(final ServerPlayer player) {
        // Returns a command result: 1 when a lobby player not isolated by ClassArena was sent to
        // survival, otherwise 0.
        if (isLobbyPlayer(player) && !ClassArena.isolated(player)) { returnToSurvival(player); return 1; }
        return 0;
    }

    public static void onAdmitted(final ServerPlayer player) {
        if (!enabled || !ready) return;
        // Completion is deferred two ticks after admission; a second admission for the same player
        // replaces the earlier due tick.
        PENDING_ADMISSIONS.put(player.getUUID(),
                player.level().getServer().getTickCount() + 2L);
    }

    private static void completeAdmission(final ServerPlayer player) {
        // Guards run in order: account blocks, supporter waiting, borrowed season play and
        // activity locks all leave the player where they are without a message. Only tutorial
        // borrowers get past the activity lock.
        if (AccountRuntime.blocked(player)) return;
        if (SupporterAdmission.waiting(player)) return;
        if (SeasonService.borrowed(player)) return;
        if (ClassArena.activityLocked(player) && !TutorialService.borrowed(player)) return;
        // The access policy is checked again per player, so an unauthorized player on a non-strict
        // host is never pulled into the lobby.
        if (!enabled || !ready
                || !OfficialLobbyAccessPolicy.admissionAllowed(
                        platform.strict(), authorized(player)))
            return;
        // On a non-strict host whose pilot checks fail, the player is disconnected with an
        // explanation instead of being left in place.
        if (!platform.strict() && !pilotHostAllowed(player.level().getServer())) {
            player.connection.disconnect(Component.literal(
                    "El piloto privado requiere autenticación y lista blanca."));
            return;
        }
        if (!player.isAlive()) return;
        // A true result means the tutorial took over this player, so lobby entry is skipped.
        if (TutorialService.admit(player)) return;
        // A player outside the managed levels who already has a saved route stays where they are
        // instead of being pulled into the lobby on every login.
        if (!isManagedLevel(player.level())
                && OfficialLobbyState.get(player.level().getServer())
                .route(player.getUUID()).isPresent()) return;
        // Players standing in the shop or on ground they may build on in a city are left in place.
        if (OfficialMarket.inShop(player)
                || (CityProtection.city(player.level())
                    && CityProtection.build(player, player.blockPosition()))) {
            return;
        }
        // A player still in survival combat is not moved, so joining cannot be used to escape a
        // fight.
        if (!isManagedLevel(player.level()) && recentlyInCombat(player)) return;
        enterLobby(player, "ADMISSION");
        // LivingLobby is told only after enterLobby, which itself can return early when the player
        // cannot be routed.
        LivingLobby.admitted(player);
    }

    public static boolean hasSurvivalRoute(final ServerPlayer player) {
        // True as soon as any route is stored, including one that points into a managed dimension.
        return OfficialLobbyState.get(player.level().getServer())
                .route(player.getUUID()).isPresent();
    }

    public static boolean isLobbyPlayer(final ServerPlayer player) {
        // Always false while the lobby is disabled, whatever dimension the player is in.
        return enabled && player != null && LOBBY_LEVEL.equals(player.level().dimension());
    }

    public static boolean isPersonalDuelPlayer(final ServerPlayer player) {
        // Also true during the countdown, before the match has started.
        return PLAYER_MATCHES.containsKey(player.getUUID());
    }

    /** Removes the player from the personal duel queue, if queued. */
    public static void leavePersonalDuelQueue(final ServerPlayer player) {
        // Safe before configure has run because a null queue is skipped.
        if (duelQueue != null) duelQueue.leave(player.getUUID());
    }

    public static boolean isArenaPlayer(final ServerPlayer player) {
        // Class-arena worlds count as arena too, so allowDamage and allowDeath treat those players
        // as duelists.
        return enabled && player != null
                && (ARENA_LEVEL.equals(player.level().dimension())
                    || ClassArena.inClassWorld(player));
    }

    public static boolean isActiveDuelPair(final ServerPlayer first, final ServerPlayer second) {
        // ClassArena pairs are checked first, even with the official lobby disabled.
        if (first != null && second != null
                && ClassArena.activePair(first, second)) return true;
        // An official pair needs both players mapped to the same match id, and that match must
        // have started, so hits during the countdown are refused.
        if (!enabled || first == null || second == null || first == second) return false;
        final var matchId = PLAYER_MATCHES.get(first.getUUID());
        if (matchId == null || !matchId.equals(PLAYER_MATCHES.get(second.getUUID()))) return false;
        final var match = MATCHES.get(matchId);
        return match != null && match.started && match.contains(first.getUUID())
                && match.contains(second.getUUID());
    }

    public static void prepare(final MinecraftServer server) {
        // Must run after configure has enabled the lobby, because it uses platform and config;
        // failing host checks or missing dimensions throw here.
        if (!platform.strict() && !pilotHostAllowed(server)) {
            throw new IllegalStateException(
                    "Private lobby pilot requires online-mode and whitelist; QA requires disposable loopback");
        }
        final var lobby = server.getLevel(LOBBY_LEVEL);
        final var arena = server.getLevel(ARENA_LEVEL);
        if (lobby == null || arena == null) {
            throw new IllegalStateException("Official lobby datapack must provide official_lobby and official_arena dimensions");
        }
        final var state = OfficialLobbyState.get(server);
        // With layout building off, nothing is placed, yet the market is still prepared and ready
        // is still set.
        if (config.buildLayout()) {
            final var lobbyMissing = !OfficialLobbyBuilder.isCurrent(lobby);
            // The courtyard is built only for a fresh state (stored version 0) with no current
            // layout, and only on an empty court; otherwise it is left alone and a warning is
            // logged.
            if (state.layoutVersion() == 0 && lobbyMissing) {
                if (OfficialLobbyBuilder.emptyOwnedCourt(lobby)) {
                    OfficialLobbyBuilder.build(lobby);
                } else {
                    LoggerFactory.getLogger("ForestOfficialHub")
                            .warn("Existing courtyard changes retained; no automatic clearing");
                }
            }
            ProgressLobby.prepare(server, lobby);
            LivingLobby.decorate(lobby);
            // Each slot is tested by its centre floor block, for example (96, 64, 0) for slot 1;
            // air there, or a stored version below 2, rebuilds that slot.
            for (var slot = 0; slot < config.arenaSlots(); slot++) {
                final var arenaMissing = arena.getBlockState(
                        new BlockPos(arenaCenterX(slot), ARENA_Y, 0)).isAir();
                if (state.layoutVersion() < 2 || arenaMissing) buildArena(arena, slot);
            }
            // The version is only ever raised, never lowered.
            if (state.layoutVersion() < LAYOUT_VERSION) {
                state.markLayoutBuilt(LAYOUT_VERSION);
            }
        }
        OfficialMarket.prepare(server);
        // Set only after the market is ready, which is what lets tick and admissions start
        // running.
        ready = true;
        // The logged layoutVersion is read after markLayoutBuilt, so it shows the version just
        // recorded.
        record("official_modes_ready", Map.of(
                "modes", OfficialGameModeCatalog.modes().size(),
                "duelQueueCapacity", config.queueCapacity(),
                "arenaSlots", config.arenaSlots(),
                "rated", config.rated(), "layoutVersion", state.layoutVersion()));
    }

    /**
     * Order matters: returns scheduled on an earlier tick run first; pending death results are
     * settled before updateMatches, so a death ends as DEFEAT rather than as an escape; new
     * matches start only after players have been routed.
     */
    public static void tick(final MinecraftServer server) {
        if (!enabled || !ready) return;
        final var tick = server.getTickCount();
        processLobbyReturns(server, tick);
        SurvivalArrival.tick(server);
        OfficialMarket.tick(server);
        CobblestoneLobbyPortal.tick(server);
        // Offline players are dropped from the pending map, as are players whose due tick has
        // passed; supporter-waiting players stay pending until admission can go ahead.
        for (final var id : List.copyOf(PENDING_ADMISSIONS.keySet())) {
            if (PENDING_ADMISSIONS.get(id) > tick
                    || SupporterAdmission.waiting(server.getPlayerList().getPlayer(id))) {
                continue;
            }
            PENDING_ADMISSIONS.remove(id);
            final var arriving = server.getPlayerList().getPlayer(id);
            if (arriving != null) completeAdmission(arriving);
        }
        // Pruning every 200 ticks keeps the map small; entries still in force are kept.
        if (tick % 200L == 0L) COMBAT_UNTIL.values().removeIf(until -> until <= tick);
        processPendingResults(server);
        updateMatches(server, tick);
        // Iterates over a copy because routing can teleport or disconnect players during the loop.
        for (final var player : List.copyOf(server.getPlayerList().getPlayers())) {
            if (!canRoute(player, server) || !authorized(player)) continue;
            if (isLobbyPlayer(player)) { tickLobbyPlayer(player, tick); continue; }
            // An arena-dimension player with no match and outside class worlds is scheduled back
            // to the lobby, for example after a match record was cleared.
            if (isArenaPlayer(player) && !ClassArena.inClassWorld(player)
                    && !PLAYER_MATCHES.containsKey(player.getUUID())) {
                scheduleLobbyReturn(player, "ARENA_RECOVERY");
            }
        }
        startAvailableMatches(server, tick);
        if (tick % HINT_REFRESH_TICKS == 0L) notifyQueuedPlayers(server);
        if (tick % 20L == 0L) renderPortalParticles(server);
    }

    private static void tickLobbyPlayer(
            final ServerPlayer player, final long tick) {
        // Prison, city and tutorial handling take precedence; a true result from any of them skips
        // the lobby rules for this tick.
        if (PrisonService.isolated(player)) return;
        if (CityRuntime.tickPlayer(player)) return;
        if (TutorialService.tickWelcome(player)) return;
        // Saved survival vitals are reapplied every tick, so health, food, energy and thirst in
        // the lobby stay frozen at their survival values.
        OfficialLobbyState.get(player.level().getServer())
                .route(player.getUUID()).flatMap(OfficialLobbyRoute::vitals)
                .ifPresent(vitals -> vitals.restore(player));
        player.setGameMode(GameType.ADVENTURE);
        player.setPermanentlyInvulnerable(true);
        player.clearFire();
        player.resetFallDistance();
        // A player outside the lobby bounds is put back at the lobby spawn (0.5, 65, -18.5) with
        // motion cleared, and no portal is checked this tick.
        if (!insideLobbyBounds(player)) {
            player.teleportTo(player.level(), 0.5, LOBBY_Y + 1.0, -18.5, Set.of(), 0.0F, 0.0F, false);
            player.setDeltaMovement(Vec3.ZERO);
            return;
        }
        updateLobbyHint(player, tick);
        // Portals are checked in the order market, survival, duel; each use starts a 40-tick
        // cooldown.
        if (PORTAL_COOLDOWNS.getOrDefault(player.getUUID(), 0L) > tick) return;
        if (OfficialMarket.atLobbyPortal(player)) {
            PORTAL_COOLDOWNS.put(player.getUUID(), tick + 40L);
            OfficialMarket.enter(player);
        } else if (insidePortal(player, SURVIVAL_PORTAL_X)) {
            PORTAL_COOLDOWNS.put(player.getUUID(), tick + 40L);
            returnToSurvival(player);
        } else if (insidePortal(player, DUEL_PORTAL_X)) {
            PORTAL_COOLDOWNS.put(player.getUUID(), tick + 40L);
            toggleDuelQueue(player);
            // The player is moved 3.5 blocks in front of the duel portal to z 28.5, so they leave
            // its volume and do not toggle the queue again when the cooldown ends.
            player.teleportTo(player.level(), 24.5, LOBBY_Y + 1.0, LOBBY_PORTAL_Z - 3.5, Set.of(), 0.0F, 0.0F, false);
        }
    }

    private static void updateLobbyHint(final ServerPlayer player, final long tick) {
        // A progress hint takes precedence; the position-based hint is used only when progress has
        // none.
        var hint = ProgressLobby.hint(player);
        if (hint == OfficialLobbyLayout.Hint.NONE) {
            hint = OfficialLobbyLayout.hintAt(player.getX(), player.getY(), player.getZ());
        }
        // FUTURE_MODES is never shown from here and leaves any stored hint as it was.
        if (hint == OfficialLobbyLayout.Hint.FUTURE_MODES) return;
        final var playerId = player.getUUID();
        // Clearing the stored hint means the same zone shows its hint again when the player walks
        // back in.
        if (hint == OfficialLobbyLayout.Hint.NONE) {
            LOBBY_HINTS.remove(playerId);
            return;
        }
        final var previous = LOBBY_HINTS.get(playerId);
        // Only the hint kind is compared, so refreshAtTick does not cause a resend.
        if (previous != null && previous.hint() == hint) return;
        final Component component = switch (hint) {
            case SURVIVAL -> Component.translatable("official_mode.braritec_rpg.portal.survival");
            case DUEL -> Component.translatable("official_mode.braritec_rpg.portal.duel");
            case SHOP -> Component.translatable("official_mode.braritec_rpg.lobby.shop");
            case FUTURE_MODES ->
                    Component.literal("Arena por clases · equipo endgame provisional · /clases");
            // The key is built from the lowercase enum name, so WORKSHOP becomes
            // "progress_lobby.braritec_rpg.hint.workshop".
            case WORKSHOP, LIBRARY, STATION, HELP, PRACTICE -> Component.translatable(
                    "progress_lobby.braritec_rpg.hint."
                            + hint.name().toLowerCase(Locale.ROOT));
            case NONE -> Component.empty();
        };
        // The true flag sends the message to the action bar rather than to chat.
        player.sendSystemMessage(component, true);
        LOBBY_HINTS.put(playerId, new LobbyHintState(hint, tick + HINT_REFRESH_TICKS));
    }

    private static void toggleDuelQueue(final ServerPlayer player) {
        // Players with a reserved private room are ignored entirely.
        if (PrivateRooms.reserved(player)) return;
        // Leaving the class-arena queue first keeps a player from waiting in both queues at once.
        ClassArena.leaveQueue(player);
        if (PLAYER_MATCHES.containsKey(player.getUUID())) return;
        // A player already queued is taken out of the queue, so the duel portal acts as a toggle.
        if (duelQueue.leave(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.queue_left"));
            record("duel_queue_left", Map.of("player", player.getUUID())); return;
        }
        final var decision = duelQueue.join(player.getUUID());
        if (decision == OfficialDuelQueue.Decision.FULL) {
            player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.queue_full")); return;
        }
        // Position and size are read after the join, so the message shows the player's place
        // including themself.
        final var position = duelQueue.position(player.getUUID());
        player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.queue_joined", position, duelQueue.size()));
        player.sendSystemMessage(SupporterService.queueRule());
        record("duel_queue_joined", Map.of("player", player.getUUID(), "position", position, "waiting", duelQueue.size()));
    }

    private static void startAvailableMatches(final MinecraftServer server, final long tick) {
        // Needs at least two waiting players; each round reserves an arena slot before polling a
        // pair, so a pair is never taken without an arena to send it to.
        while (duelQueue.size() >= 2) {
            final var slot = arenaPool.allocate();
            if (slot.isEmpty()) return;
            // The pair poll filters on eligibility and lets ModeSkill pick two ids from the
            // "duels" pool; a null selection becomes an empty list, meaning no pair can be formed.
            final var pair = duelQueue.pollPair(id -> eligibleForMatch(server.getPlayerList().getPlayer(id)),
                    ids -> { final var chosen = ModeSkill.select("duels", ids, 2, 2, false); return chosen == null ? List.of() : chosen.ids(); });
            // When no pair comes back, the reserved slot is released and matchmaking stops for
            // this tick.
            if (pair.isEmpty()) { arenaPool.release(slot.getAsInt()); return; }
            final var first = server.getPlayerList().getPlayer(pair.get().first());
            final var second = server.getPlayerList().getPlayer(pair.get().second());
            // Players are checked again after polling; if either has dropped out, the slot is
            // freed and whoever is still eligible is queued again before the next round.
            if (!eligibleForMatch(first) || !eligibleForMatch(second)) {
                arenaPool.release(slot.getAsInt());
                if (eligibleForMatch(first)) duelQueue.join(first.getUUID());
                if (eligibleForMatch(second)) duelQueue.join(second.getUUID());
                continue;
            }
            // Both players are taken out of ModeSkill's waiting pool before the match starts.
            ModeSkill.removed(first.getUUID());
            ModeSkill.removed(second.getUUID());
            startMatch(first, second, slot.getAsInt(), tick);
        }
    }

    private static boolean eligibleForMatch(final ServerPlayer player) {
        // A player must be alive, in the lobby, authorized, not activity-locked, accepted by
        // ArenaJournal.canCapture and not already in a match.
        return player != null && player.isAlive() && isLobbyPlayer(player)
                && authorized(player) && !ClassArena.activityLocked(player)
                && ArenaJournal.canCapture(player)
                && !PLAYER_MATCHES.containsKey(player.getUUID());
    }

    /** Starts an unrated private duel between two eligible lobby players. */
    public static boolean privateStart(
            final ServerPlayer first, final ServerPlayer second) {
        // Fails for the same player twice, before prepare has run, or while disabled.
        if (!enabled || !ready || first == second) return false;
        if (!eligibleForMatch(first) || !eligibleForMatch(second)
                || first.level().getServer().getLevel(ARENA_LEVEL) == null) {
            return false;
        }
        final var slot = arenaPool.allocate();
        if (slot.isEmpty()) return false;
        startMatch(first, second, slot.getAsInt(),
                first.level().getServer().getTickCount(), true);
        // True only when both players now map to a match, which is how success is reported to the
        // caller.
        return isPersonalDuelPlayer(first) && isPersonalDuelPlayer(second);
    }

    private static void startMatch(final ServerPlayer first, final ServerPlayer second, final int slot, final long tick) {
        startMatch(first, second, slot, tick, false);
    }

    private static void startMatch(
            final ServerPlayer first, final ServerPlayer second,
            final int slot, final long tick, final boolean privateGame) {
        final var matchId = UUID.randomUUID();
        // startTick = tick + countdown and deadline = startTick + duration; at tick 1000 with a
        // 100-tick countdown and a 6000-tick duration the fight starts at 1100 and times out at
        // 7100.
        final var match = new DuelMatch(matchId, slot, first.getUUID(), second.getUUID(),
                tick + config.countdownTicks(), tick + config.countdownTicks() + config.matchDurationTicks());
        match.privateGame = privateGame;
        // The match is registered before teleporting, so damage checks and updateMatches already
        // see both players as duelists.
        MATCHES.put(matchId, match);
        PLAYER_MATCHES.put(first.getUUID(), matchId);
        PLAYER_MATCHES.put(second.getUUID(), matchId);

        final var arena = first.level().getServer().getLevel(ARENA_LEVEL);
        if (arena == null) throw new IllegalStateException("Official arena dimension disappeared during matchmaking");
        // Non-player entities left in the slot are discarded before the players arrive.
        clearArenaEntities(arena, slot);
        prepareDuelist(first, arena, slot, true);
        prepareDuelist(second, arena, slot, false);
        first.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.matched", second.getDisplayName()));
        second.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.matched", first.getDisplayName()));
        record("duel_match_created", Map.of("match", matchId, "first", first.getUUID(),
                "second", second.getUUID(), "slot", slot, "rated", config.rated() && !match.privateGame));
    }

    private static void prepareDuelist(final ServerPlayer player, final ServerLevel arena, final int slot, final boolean first) {
        final var centerX = arenaCenterX(slot);
        // The first duelist stands 6 blocks west of the centre and faces east (yaw -90), the
        // second 6 blocks east facing west; in slot 0 that is x -5.5 and 6.5 after the +0.5
        // centring.
        final var x = centerX + (first ? -6.0 : 6.0);
        final var yaw = first ? -90.0F : 90.0F;
        player.setGameMode(GameType.ADVENTURE);
        // Players stay invulnerable through the countdown; updateMatches removes this when the
        // fight starts.
        player.setPermanentlyInvulnerable(true);
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5.0F);
        player.clearFire();
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(arena, x + 0.5, ARENA_Y + 1.0, 0.5, Set.of(), yaw, 0.0F, false);
    }

    private static void updateMatches(final MinecraftServer server, final long tick) {
        for (final var match : List.copyOf(MATCHES.values())) {
            final var first = server.getPlayerList().getPlayer(match.first);
            final var second = server.getPlayerList().getPlayer(match.second);
            // Matches with an offline player are skipped here; disconnect forfeits those.
            if (first == null || second == null) continue;
            final var firstInside = insideArenaSlot(first, match.slot);
            final var secondInside = insideArenaSlot(second, match.slot);
            // A player who leaves the slot bounds loses by escape forfeit; if both are outside,
            // the match ends with no winner as a route failure.
            if (!firstInside || !secondInside) {
                if (firstInside != secondInside) {
                    finishMatch(server, match, firstInside ? match.first : match.second,
                            firstInside ? match.second : match.first, "ARENA_ESCAPE_FORFEIT");
                } else finishMatch(server, match, null, null, "ARENA_ROUTE_FAILURE");
                continue;
            }
            // At startTick both players lose invulnerability, and "fight" is shown once because
            // started is set first.
            if (!match.started && tick >= match.startTick) {
                match.started = true;
                first.setPermanentlyInvulnerable(false);
                second.setPermanentlyInvulnerable(false);
                first.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.fight"), true);
                second.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.fight"), true);
            } else if (!match.started) {
                // Ceiling division into seconds with a minimum of 1, so 45 ticks left gives (45 +
                // 19) / 20 = 3.
                final var seconds = (int) Math.max(1L,
                        (match.startTick - tick + 19L) / 20L);
                // The countdown is resent only when the whole-second value changes.
                if (seconds != match.lastCountdownSecond) {
                    match.lastCountdownSecond = seconds;
                    first.sendSystemMessage(Component.translatable(
                            "official_mode.braritec_rpg.duel.countdown", seconds),
                            true);
                    second.sendSystemMessage(Component.translatable(
                            "official_mode.braritec_rpg.duel.countdown", seconds),
                            true);
                }
            }
            // Reaching the deadline ends the match as a draw; this check also runs on the tick the
            // fight starts.
            if (tick >= match.deadlineTick) finishMatch(server, match, null, null, "TIMEOUT");
        }
    }

    public static boolean allowDamage(final LivingEntity living, final DamageSource source, final float amount) {
        // Class-world players are judged entirely by ClassArena, even when the official lobby is
        // disabled.
        if (living instanceof ServerPlayer classPlayer
                && ClassArena.inClassWorld(classPlayer)) {
            return ClassArena.damageAllowed(classPlayer, source);
        }
        if (!enabled || !(living instanceof ServerPlayer victim)) return true;
        // Lobby players that ClassArena does not see as in its own lobby are judged by ClassArena
        // as well.
        if (isLobbyPlayer(victim) && !ClassArena.lobby(victim)) {
            return ClassArena.damageAllowed(victim, source);
        }
        // Other lobby players and players in the shop take no damage at all.
        if (isLobbyPlayer(victim) || OfficialMarket.inShop(victim)) return false;
        if (!isArenaPlayer(victim)) return true;
        final var attacker = responsiblePlayer(source);
        // In the arena, only a hit traced to the opponent of a started match counts; every other
        // source, including the environment, is refused.
        return attacker != null && isActiveDuelPair(attacker, victim);
    }

    public static boolean allowDeath(final LivingEntity living, final DamageSource source, final float amount) {
        // preventDeath's answer is inverted because this hook returns whether the death may
        // proceed.
        if (living instanceof ServerPlayer classPlayer
                && ClassArena.inClassWorld(classPlayer)) {
            return !ClassArena.preventDeath(classPlayer, source);
        }
        if (!enabled || !(living instanceof ServerPlayer loser) || !isArenaPlayer(loser)) return true;
        final var matchId = PLAYER_MATCHES.get(loser.getUUID());
        final var match = matchId == null ? null : MATCHES.get(matchId);
        // An arena player with no match record is kept alive anyway.
        if (match == null) return false;
        final var winner = loser.level().getServer().getPlayerList().getPlayer(match.opponent(loser.getUUID()));
        // The loser is kept at 1 health and made invulnerable; putIfAbsent keeps the first defeat
        // if both players die on the same tick.
        loser.setHealth(1.0F);
        loser.setPermanentlyInvulnerable(true);
        PENDING_RESULTS.putIfAbsent(matchId, new PendingResult(winner == null ? null : winner.getUUID(), loser.getUUID(), "DEFEAT"));
        return false;
    }

    private static void processPendingResults(final MinecraftServer server) {
        // Each result is removed before it is applied; results whose match already ended are
        // simply dropped.
        for (final var entry : List.copyOf(PENDING_RESULTS.entrySet())) {
            final var match = MATCHES.get(entry.getKey());
            final var result = entry.getValue();
            PENDING_RESULTS.remove(entry.getKey());
            if (match != null) finishMatch(server, match, result.winner, result.loser, result.reason);
        }
    }

    private static void finishMatch(final MinecraftServer server, final DuelMatch match,
                                    final UUID winnerId, final UUID loserId, final String reason) {
        finishMatch(server, match, winnerId, loserId, reason, null, null);
    }

    private static void finishMatch(final MinecraftServer server, final DuelMatch match,
                                    final UUID winnerId, final UUID loserId,
                                    final String reason, final ServerPlayer fallbackWinner, final ServerPlayer fallbackLoser) {
        // Removing from MATCHES first makes this idempotent, so a second finish for the same match
        // (a pending death plus an escape, say) does nothing.
        if (MATCHES.remove(match.id) == null) return;
        PENDING_RESULTS.remove(match.id);
        // The two-argument remove deletes a mapping only if it still points at this match, so a
        // newer match for the same player is kept.
        PLAYER_MATCHES.remove(match.first, match.id);
        PLAYER_MATCHES.remove(match.second, match.id);
        arenaPool.release(match.slot);
        final var first = server.getPlayerList().getPlayer(match.first);
        final var second = server.getPlayerList().getPlayer(match.second);
        final var winner = participant(server, winnerId, fallbackWinner);
        final var loser = participant(server, loserId, fallbackLoser);
        // Rated matches must be rated in config, public, started and not a route failure. The
        // winner index is 0 for first, 1 for second and -1 for a draw; when the second player
        // wins, the index is 1.
        if (config.rated() && !match.privateGame && match.started
                && !reason.equals("ARENA_ROUTE_FAILURE")) {
            ModeSkill.result(match.id, "duels", Map.of(
                    match.first, 0, match.second, 1),
                    winnerId == null ? -1 : winnerId.equals(match.first) ? 0 : 1);
        }
        // The platform is told the result only when both sides resolve to player objects, online
        // or supplied as fallbacks.
        if (config.rated() && !match.privateGame && match.started
                && !reason.equals("ARENA_ROUTE_FAILURE")
                && winner != null && loser != null) {
            platform.resolveDuel(winner, loser);
        }
        if (winner != null) winner.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.win"));
        if (loser != null) loser.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.loss"));
        // With no winner, both online players get the draw message instead.
        if (winner == null) {
            if (first != null) first.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.draw"));
            if (second != null) second.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.draw"));
        }
        // Returns go through the delayed queue, two ticks later, instead of teleporting from
        // inside damage or disconnect handling.
        if (canRoute(first, server)) scheduleLobbyReturn(first, "DUEL_END");
        if (canRoute(second, server)) scheduleLobbyReturn(second, "DUEL_END");
        final var arena = server.getLevel(ARENA_LEVEL);
        if (arena != null) clearArenaEntities(arena, match.slot);
        record("duel_match_finished", Map.of("match", match.id, "first", match.first,
                "second", match.second, "winner", winnerId == null ? "DRAW" : winnerId,
                "loser", loserId == null ? "DRAW" : loserId, "reason", reason, "rated", config.rated() && !match.privateGame));
    }

    public static void disconnect(final ServerPlayer player, final MinecraftServer server) {
        // Pending admissions and returns are dropped even when the lobby is disabled.
        PENDING_ADMISSIONS.remove(player.getUUID());
        PENDING_LOBBY_RETURNS.remove(player.getUUID());
        if (!enabled) return;
        SurvivalArrival.cancel(player.getUUID());
        // A live player leaving from survival has their position saved, so their next lobby trip
        // can return them there.
        if (player.isAlive() && SurvivalCombat.survival(player))
            rememberReturnPoint(player);
        duelQueue.leave(player.getUUID());
        PORTAL_COOLDOWNS.remove(player.getUUID());
        LOBBY_HINTS.remove(player.getUUID());
        final var matchId = PLAYER_MATCHES.get(player.getUUID());
        final var match = matchId == null ? null : MATCHES.get(matchId);
        if (match == null) return;
        final var opponentId = match.opponent(player.getUUID());
        final var opponent = server.getPlayerList().getPlayer(opponentId);
        // A disconnect in a match forfeits to the opponent; the two player objects are passed as
        // fallbacks because the leaving player may no longer resolve through the player list.
        finishMatch(server, match, opponentId, player.getUUID(), "DISCONNECT_FORFEIT", opponent, player);
    }

    private static ServerPlayer participant(final MinecraftServer server, final UUID playerId, final ServerPlayer fallback) {
        // A null id, as in a draw, gives null; an online lookup wins over the fallback, and the
        // fallback is used only if its UUID matches.
        if (playerId == null) return null;
        final var online = server.getPlayerList().getPlayer(playerId);
        if (online != null) return online;
        return fallback != null && playerId.equals(fallback.getUUID()) ? fallback : null;
    }

    public static int requestLobby(final ServerPlayer player) {
        // Aurora, season, tutorial and class-arena exits take precedence in that order, each
        // returning its own command result.
        if (AuroraService.world(player.level().getServer()))
            return AuroraService.returnLobby(player);
        if (SeasonService.borrowed(player))
            return SeasonService.leave(player);
        if (TutorialService.borrowed(player) || TutorialService.welcome(player))
            return TutorialService.exit(player, true);
        if (ClassArena.participant(player)) return ClassArena.leave(player);
        if (!enabled || !ready || !authorized(player)) return 0;
        final var matchId = PLAYER_MATCHES.get(player.getUUID());
        final var match = matchId == null ? null : MATCHES.get(matchId);
        // Asking for the lobby during a duel forfeits it to the opponent, and finishMatch
        // schedules the return to the lobby.
        if (match != null) {
            finishMatch(player.level().getServer(), match, match.opponent(player.getUUID()),
                    player.getUUID(), "COMMAND_FORFEIT");
            return 1;
        }
        if (isLobbyPlayer(player)) {
            player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.lobby.already_here")); return 1;
        }
        // Combat blocks the command only outside managed levels.
        if (!isManagedLevel(player.level()) && recentlyInCombat(player)) {
            player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.lobby.combat")); return 0;
        }
        // The return point is saved only from outside managed levels, so market or arena positions
        // never overwrite the survival route.
        if (!isManagedLevel(player.level())) rememberReturnPoint(player);
        enterLobby(player, "COMMAND"); return 1;
    }

    private static void rememberReturnPoint(final ServerPlayer player) {
        // Saves the dimension id as a string along with position, rotation, game mode id,
        // invulnerability and captured vitals; the stored route replaces any earlier one.
        OfficialLobbyState.get(player.level().getServer()).remember(new OfficialLobbyRoute(player.getUUID(),
                player.level().dimension().identifier().toString(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.gameMode().getId(),
                player.isPermanentlyInvulnerable(),
                Optional.of(OfficialLobbyVitals.capture(player))));
    }

    private static void enterLobby(final ServerPlayer player, final String reason) {
        final var server = player.level().getServer();
        // Stale or disconnecting player objects are not moved.
        if (!canRoute(player, server)) return;
        final var lobby = server.getLevel(LOBBY_LEVEL);
        // A missing lobby dimension disconnects the player instead of leaving them in an unmanaged
        // state.
        if (lobby == null) { player.connection.disconnect(Component.literal("El lobby oficial no está disponible; avisa a administración.")); return; }
        // Entering the lobby always drops the player from the duel queue.
        duelQueue.leave(player.getUUID());
        player.setGameMode(GameType.ADVENTURE);
        player.setPermanentlyInvulnerable(true);
        OfficialLobbyState.get(server).route(player.getUUID()).flatMap(
                OfficialLobbyRoute::vitals).ifPresent(vitals -> vitals.restore(player));
        player.clearFire();
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        // Clearing the hint means the first zone hint shows right after arrival.
        LOBBY_HINTS.remove(player.getUUID());
        player.teleportTo(lobby, 0.5, LOBBY_Y + 1.0, -18.5, Set.of(), 0.0F, 0.0F, false);
        player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.lobby.welcome"));
        record("lobby_entered", Map.of("player", player.getUUID(), "reason", reason));
    }

    private static boolean canRoute(final ServerPlayer player, final MinecraftServer server) {
        // The identity check against the player list rejects an old ServerPlayer object left
        // behind after a reconnect.
        return player != null && !player.isRemoved()
                && player.connection.isAcceptingMessages()
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static void scheduleLobbyReturn(final ServerPlayer player, final String reason) {
        // Two ticks later; if a return is already pending for this player, it is kept unchanged.
        PENDING_LOBBY_RETURNS.putIfAbsent(player.getUUID(), new PendingLobbyReturn(
                player, player.level().getServer().getTickCount() + 2L, reason));
    }

    private static void processLobbyReturns(final MinecraftServer server, final long tick) {
        for (final var entry : List.copyOf(PENDING_LOBBY_RETURNS.entrySet())) {
            final var pending = entry.getValue();
            // A due entry is removed whether or not it is carried out; only players still routable
            // and still in the arena are moved.
            if (pending.afterTick > tick) continue;
            PENDING_LOBBY_RETURNS.remove(entry.getKey());
            if (canRoute(pending.player, server) && isArenaPlayer(pending.player)) {
                enterLobby(pending.player, pending.reason);
            }
        }
    }

    private static void returnToSurvival(final ServerPlayer player) {
        duelQueue.leave(player.getUUID());
        LOBBY_HINTS.remove(player.getUUID());
        final var server = player.level().getServer();
        // A saved route pointing into a managed dimension is treated as missing.
        var route = OfficialLobbyState.get(server).route(player.getUUID())
                .filter(candidate -> !isManagedDimension(candidate.dimensionId()))
                .orElse(null);
        if (route == null) {
            // With no usable route, SurvivalArrival handles the first arrival, which later ends in
            // finishFirstArrival.
            SurvivalArrival.request(player);
            return;
        }
        var target = route == null ? server.getLevel(Level.OVERWORLD) : server.getLevel(levelKey(route.dimensionId()));
        // If the saved dimension is no longer loaded, the overworld is used instead.
        if (target == null) target = server.getLevel(Level.OVERWORLD);
        if (target == null) throw new IllegalStateException("Official Survival has no Overworld");
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final GameType gameType;
        final boolean invulnerable;
        // Saved coordinates are used only when the resolved dimension is the saved one; otherwise
        // the player lands on the level's respawn point, centred and one block up, in survival and
        // vulnerable.
        if (route != null && target.dimension().identifier().toString().equals(route.dimensionId())) {
            x = route.x();
            y = route.y();
            z = route.z();
            yaw = route.yaw();
            pitch = route.pitch();
            gameType = route.gameType();
            invulnerable = route.invulnerable();
        } else {
            final var spawn = target.getRespawnData();
            x = spawn.pos().getX() + 0.5;
            y = spawn.pos().getY() + 1.0;
            z = spawn.pos().getZ() + 0.5;
            yaw = spawn.yaw();
            pitch = spawn.pitch();
            gameType = GameType.SURVIVAL;
            invulnerable = false;
        }
        // Keep the player protected until the teleport has succeeded.
        player.setPermanentlyInvulnerable(true);
        final var teleported = player.teleportTo(target, x, y, z, Set.of(), yaw, pitch, false);
        // On failure the game mode is left unchanged and the player stays invulnerable where they
        // are.
        if (!teleported) { player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.survival.failed")); return; }
        player.setGameMode(gameType);
        player.setPermanentlyInvulnerable(invulnerable);
        // Vitals are restored after the teleport so the survival values apply in the survival
        // world.
        if (route != null) route.vitals().ifPresent(vitals -> vitals.restore(player));
        player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.survival.entered"));
        record("survival_entered", Map.of("player", player.getUUID(), "dimension", target.dimension().identifier()));
    }

    static boolean finishFirstArrival(final ServerPlayer player, final ServerLevel target, final BlockPos pos) {
        // The block position is centred on X and Z and used as-is on Y; nothing changes if the
        // teleport fails.
        if (!player.teleportTo(target, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(), 0.0F, 0.0F, false)) return false;
        player.setGameMode(GameType.SURVIVAL);
        player.setPermanentlyInvulnerable(false);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        // Saving the arrival point means later lobby trips return the player here.
        rememberReturnPoint(player);
        player.sendSystemMessage(Component.literal("Tu aventura comienza aquí. Un marco de roca encendido te permite volver al lobby."));
        record("survival_first_arrival", Map.of("player", player.getUUID(), "x", pos.getX(), "y", pos.getY(), "z", pos.getZ()));
        return true;
    }

    private static void notifyQueuedPlayers(final MinecraftServer server) {
        for (final var player : server.getPlayerList().getPlayers()) {
            final var position = duelQueue.position(player.getUUID());
            // Only players with a positive queue position are queued, and they get their status on
            // the action bar.
            if (position > 0) {
                player.sendSystemMessage(Component.translatable("official_mode.braritec_rpg.duel.queue_status", position, duelQueue.size()), true);
            }
        }
    }

    private static void renderPortalParticles(final MinecraftServer server) {
        final var lobby = server.getLevel(LOBBY_LEVEL);
        if (lobby == null) return;
        // Every 20 ticks, four particles rise at each portal, from y 66 to 69.
        for (var y = LOBBY_Y + 2; y <= LOBBY_Y + 5; y++) {
            lobby.sendParticles(ParticleTypes.HAPPY_VILLAGER, SURVIVAL_PORTAL_X + 0.5, y + 0.2, LOBBY_PORTAL_Z + 0.5, 1, 1.1, 0.35, 0.25, 0.01);
            lobby.sendParticles(ParticleTypes.PORTAL, DUEL_PORTAL_X + 0.5, y + 0.2, LOBBY_PORTAL_Z + 0.5, 1, 1.1, 0.35, 0.25, 0.05);
        }
    }

    private static boolean insidePortal(final ServerPlayer player, final int centerX) {
        return OfficialLobbyLayout.insidePortal(player.getX(), player.getY(), player.getZ(), centerX);
    }

    private static boolean insideLobbyBounds(final ServerPlayer player) {
        // Requires the lobby dimension as well as the layout bounds, so it is false whenever the
        // lobby is disabled.
        return isLobbyPlayer(player)
            && OfficialLobbyLayout.insideBounds(player.getX(), player.getY(), player.getZ());
    }

    private static boolean insideArenaSlot(final ServerPlayer player, final int slot) {
        final var centerX = arenaCenterX(slot);
        // The slot box is 14.5 blocks either side of the centre and y 64.5 to 74.5; slot 1 covers
        // x 81.5 to 110.5. Players outside the arena dimension are never inside.
        return isArenaPlayer(player) && player.getX() >= centerX - 14.5 && player.getX() <= centerX + 14.5
                && player.getZ() >= -14.5 && player.getZ() <= 14.5 && player.getY() >= ARENA_Y + 0.5 && player.getY() <= ARENA_Y + 10.5;
    }

    private static void buildArena(final ServerLevel level, final int slot) {
        final var centerX = arenaCenterX(slot);
        // A 31x31 polished deepslate floor is laid first, then its inner 29x29 is overwritten with
        // smooth stone, leaving a one-block border.
        fill(level, centerX - 15, ARENA_Y, -15, centerX + 15, ARENA_Y, 15, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        fill(level, centerX - 14, ARENA_Y, -14, centerX + 14, ARENA_Y, 14, Blocks.SMOOTH_STONE.defaultBlockState());
        for (var y = ARENA_Y + 1; y <= ARENA_Y + 5; y++) {
            // Five-high tinted glass walls go on the perimeter; the east and west walls run only
            // from z -14 to 14 because the corners are already placed.
            fill(level, centerX - 15, y, -15, centerX + 15, y, -15, Blocks.TINTED_GLASS.defaultBlockState());
            fill(level, centerX - 15, y, 15, centerX + 15, y, 15, Blocks.TINTED_GLASS.defaultBlockState());
            fill(level, centerX - 15, y, -14, centerX - 15, y, 14, Blocks.TINTED_GLASS.defaultBlockState());
            fill(level, centerX + 15, y, -14, centerX + 15, y, 14, Blocks.TINTED_GLASS.defaultBlockState());
        }
        // The centre block is the one prepare tests for air to decide whether a slot needs
        // rebuilding.
        level.setBlockAndUpdate(new BlockPos(centerX, ARENA_Y, 0), Blocks.GILDED_BLACKSTONE.defaultBlockState());
    }

    private static void fill(final ServerLevel level, final int minX, final int minY, final int minZ,
                             final int maxX, final int maxY, final int maxZ, final BlockState state) {
        // Bounds are inclusive on every axis, and each block is placed with a full update.
        for (var x = minX; x <= maxX; x++) {
            for (var y = minY; y <= maxY; y++) {
                for (var z = minZ; z <= maxZ; z++) level.setBlockAndUpdate(new BlockPos(x, y, z), state);
            }
        }
    }

    private static void clearArenaEntities(final ServerLevel level, final int slot) {
        final var centerX = arenaCenterX(slot);
        // The box covers x from centre-14 to centre+15, y 65 to 74 and z -14 to 15; every entity
        // in it that is not a player is discarded.
        final var bounds = new AABB(centerX - 14, ARENA_Y + 1.0, -14.0, centerX + 15, ARENA_Y + 10.0, 15.0);
        for (final var entity : level.getEntities((Entity) null, bounds, other -> !(other instanceof ServerPlayer))) entity.discard();
    }

    private static ServerPlayer responsiblePlayer(final DamageSource source) {
        // The causing entity is tried first, then the direct one.
        final var player = responsiblePlayer(source.getEntity());
        return player != null ? player : responsiblePlayer(source.getDirectEntity());
    }
    private static ServerPlayer responsiblePlayer(final Entity origin) {
        // Follows the ownership chain for at most 8 steps, with an identity set to stop loops; an
        // arrow fired by a player yields the shooter.
        final Set<Entity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        var current = origin; var depth = 0;
        while (current != null && depth < 8 && visited.add(current)) {
            if (current instanceof ServerPlayer player) return player;
            Entity next = null;
            if (current instanceof OwnableEntity ownable) next = ownable.getRootOwner();
            // The traceable owner is used only when there is no ownable root owner or the root is
            // the entity itself.
            if ((next == null || next == current) && current instanceof TraceableEntity traceable) next = traceable.getOwner();
            if (next == current) break;
            current = next;
            depth++;
        }
        return null;
    }

    public static boolean isManagedLevel(final ServerLevel level) {
        // Always false while the lobby is disabled.
        return enabled && (LOBBY_LEVEL.equals(level.dimension()) || ARENA_LEVEL.equals(level.dimension())
                || OfficialMarket.DIMENSION.equals(level.dimension()));
    }

    private static boolean isManagedDimension(final String dimensionId) {
        // Plain string comparison that does not depend on enabled, so saved routes are filtered
        // the same way whether or not the lobby is running.
        return OfficialMarket.DIMENSION.identifier().toString().equals(dimensionId)
                || OfficialGameModeCatalog.LOBBY.dimensionId().equals(dimensionId)
                || OfficialGameModeCatalog.ARENA_DUEL.dimensionId().equals(dimensionId);
    }

    private static ResourceKey<Level> levelKey(final String value) {
        final var id = Identifier.tryParse(value);
        // migrateLegacyRoute relies on this exception for malformed legacy dimensions.
        if (id == null) throw new IllegalArgumentException("Invalid official dimension: " + value);
        return ResourceKey.create(Registries.DIMENSION, id);
    }

    private static boolean recentlyInCombat(final ServerPlayer player) {
        // True when SurvivalCombat reports combat or when the afterDamage window has not yet
        // passed.
        return SurvivalCombat.active(player)
                || COMBAT_UNTIL.getOrDefault(player.getUUID(), 0L)
                > player.level().getServer().getTickCount();
    }

    private static boolean pilotHostAllowed(final MinecraftServer server) {
        final var path = server.getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize().toString().replace('\\', '/');
        // The QA exemption needs the system property, a dedicated server, a fixed port, the
        // loopback address and a world inside the build run directory.
        final var qa = Boolean.getBoolean("braritec.lobby.qa") && server.isDedicatedServer()
                && server.getPort() == 25576 && "127.0.0.1".equals(server.getLocalIp())
                && path.contains("/build/run/multiplayer/server/");
        // Either the pilot policy or ArenaHostPolicy's private host rule is enough.
        return OfficialLobbyAccessPolicy.pilotHostAllowed(server.usesAuthentication(), server.isUsingWhitelist(), qa)
                || ArenaHostPolicy.privateHostAllowed(server);
    }

    private static int arenaCenterX(final int slot) {
        return slot * ARENA_SPACING;
    }

    public static void clearRuntime() {
        // ready becomes false, so tick does nothing until prepare runs again; configuration,
        // enabled and initialized are kept.
        SurvivalArrival.clear(); OfficialMarket.clear(); ready = false; COMBAT_UNTIL.clear();
        PENDING_ADMISSIONS.clear();
        PENDING_LOBBY_RETURNS.clear(); PORTAL_COOLDOWNS.clear();
        LOBBY_HINTS.clear(); MATCHES.clear(); PLAYER_MATCHES.clear(); PENDING_RESULTS.clear();
        if (duelQueue != null) duelQueue.clear();
        // A fresh pool frees every slot, which matches MATCHES having just been cleared.
        if (config != null) arenaPool = new OfficialArenaPool(config.arenaSlots());
    }

    /**
     * A single duel's fixed identity and timing plus a little mutable progress; only updateMatches
     * and the start and finish paths touch it.
     */
    private static final class DuelMatch {
        private final UUID id; private final int slot; private final UUID first; private final UUID second;
        private final long startTick; private final long deadlineTick;
        private boolean started;
        private boolean privateGame;
        /**
         * The start value matches no real second, so the first countdown message is always sent.
         */
        private int lastCountdownSecond = Integer.MIN_VALUE;

        private DuelMatch(final UUID id, final int slot, final UUID first, final UUID second, final long startTick, final long deadlineTick) {
            this.id = id; this.slot = slot; this.first = first; this.second = second;
            this.startTick = startTick; this.deadlineTick = deadlineTick;
        }
        private boolean contains(final UUID playerId) { return first.equals(playerId) || second.equals(playerId); }
        private UUID opponent(final UUID playerId) {
            if (first.equals(playerId)) return second;
            if (second.equals(playerId)) return first;
            // Asking for the opponent of a player who is not in this duel throws.
            throw new IllegalArgumentException("Player does not belong to duel");
        }
    }

    /**
     * winner is null when the opponent was offline as the death was recorded.
     */
    private record PendingResult(UUID winner, UUID loser, String reason) {}
    private record PendingLobbyReturn(ServerPlayer player, long afterTick, String reason) {}
    private record LobbyHintState(OfficialLobbyLayout.Hint hint, long refreshAtTick) {}

}
