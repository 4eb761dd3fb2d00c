/*
 * Runs one-against-one duels with fixed class builds and also serves as the hub that forwards
 * start, stop, tick, join, disconnect and command registration to the other game-mode services.
 * Players queue from the lobby with a build id. Each tick prunes the queue, checks every live
 * match for disconnects, escapes, countdown, timeout and log flushes, then fills free arena slots
 * through skill matching. Each duelist's real profile is captured in the journal before equipping
 * and restored by recover, which is scheduled through RECOVER deadlines. QUEUE, MATCHES, PLAYERS
 * and the ready and failed flags are shared by all entry points, and configure must run before
 * start, which must run before tick.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.turret.TurretRuntime;
import dev.braritec.rpg.official.OfficialLobbyLayout;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.PlayerExchange;
import dev.braritec.rpg.tutorial.TutorialService;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Authoritative queue, isolated instance, journal recovery, and combat log. */
public final class ClassArena {
    /**
     * Adapter set by configure. While it is null, tick stops after the global services and lobby
     * and authorized return false.
     */
    private static ArenaPlatform platform;
    /**
     * Server captured by start. tick only runs the arena part when called with this same instance.
     */
    private static MinecraftServer server;
    /**
     * Null until start opens it. A null journal means no captured profiles, so recovery and
     * isolation checks treat every player as having no entry.
     */
    private static ArenaJournal journal;
    /**
     * Loaded only when both feature properties allow the arena, and otherwise stays null. Code
     * that reads builds.slots or builds.get sits behind ready or a null check.
     */
    private static ArenaBuilds builds;
    /**
     * True only after start has passed every configuration step. tick skips match handling and
     * matchmaking until then.
     */
    private static boolean ready;
    /**
     * Once set, new admissions are refused (enqueue, privateStart, the matchmaking loop), but
     * existing matches still run to their end. Only start clears it.
     */
    private static boolean failed;
    /**
     * Environment JSON captured at start. tick compares it every 20 ticks to detect game-rule,
     * tick-rate or difficulty changes.
     */
    private static String configuration;
    /**
     * Player to requested build id, kept in insertion order. enqueue caps new entries at 24, and
     * re-enqueueing replaces the build id.
     */
    private static final LinkedHashMap<UUID, String> QUEUE = new LinkedHashMap<>();
    /**
     * Live matches by match id. PLAYERS maps both participants to the same Match object, so
     * activePair can compare by identity.
     */
    private static final Map<UUID, Match> MATCHES = new LinkedHashMap<>();
    private static final Map<UUID, Match> PLAYERS = new HashMap<>();
    /**
     * Player to the tick at or after which tick calls recover. Players without an entry are never
     * recovered from the tick loop, because the default of tick + 1 is never due.
     */
    private static final Map<UUID, Long> RECOVER = new HashMap<>();
    /**
     * Players already shown the pedestal hint while standing near it. The entry is dropped when
     * they walk away, so the hint repeats on their next approach.
     */
    private static final Map<UUID, Long> HINTS = new HashMap<>();
    /**
     * Players whose inventory equip or recover is rewriting right now. While a player is listed,
     * their journal entry does not count as isolation and logActive is false.
     */
    private static final Set<UUID> MUTATING = new HashSet<>();

    private static final Logger LOGGER = LoggerFactory.getLogger("ForestClassArena");

    private ClassArena() {
    }

    /**
     * Hands the adapter to every service that needs it. Must run before start and tick, because
     * tick returns early while platform is null.
     */
    public static void configure(ArenaPlatform adapter) {
        platform = adapter;
        PrivateRooms.configure(adapter);
        SeasonService.configure(adapter);
        PrisonService.configure(adapter);
        AdventureGames.configure(adapter);
        TutorialService.configure(adapter);
        TntRun.configure(adapter);
        WaveDefense.configure(adapter);
    }

    /**
     * Starts the other services first, then wipes all arena state so nothing carries over from a
     * previous server instance. Then it opens the journal and schedules recovery of any profiles
     * left captured. If either feature property disables the arena, it returns with ready false
     * but keeps the journal, so leftover profiles are still restored. Any exception sets failed
     * and leaves ready false.
     */
    public static void start(MinecraftServer value) {
        ElectricService.start(value);
        TurretRuntime.start(value);
        AccountRuntime.start(value);
        PlayerExchange.start(value);
        SeasonService.start(value);
        SupporterService.start(value);
        CosmeticService.start(value);
        AuroraService.start(value);
        PrivateRooms.start(value);
        ModeSkill.start(value);
        AdventureGames.start(value);
        TutorialService.start(value);
        TntRun.start(value);
        WaveDefense.start(value);
        server = value;
        journal = null;
        MUTATING.clear();
        ready = false;
        failed = false;
        QUEUE.clear();
        MATCHES.clear();
        PLAYERS.clear();
        RECOVER.clear();
        HINTS.clear();
        PrisonService.start(value);
        try {
            journal = new ArenaJournal(server);
            // Recovery for captured profiles is set three ticks ahead. Players who are offline are
            // restored later, when join schedules them again.
            for (ArenaJournal.Entry e : journal.pending())
                RECOVER.put(e.player(), server.getTickCount() + 3L);
            // Each match has two journal entries, so distinct marks every interrupted combat log
            // as recovered only once.
            for (UUID match : journal.pending().stream().map(ArenaJournal.Entry::match).distinct().toList())
                dev.braritec.rpg.classarena.ArenaCombatLog.recovered(server, match);
            // Classes default to enabled. Boolean.getBoolean is true only when the lobby property
            // is set to "true", so the lobby switch is off unless set explicitly.
            if (!java.lang.Boolean.parseBoolean(System.getProperty("braritec.official.classes.enabled", "true"))
                    || !java.lang.Boolean.getBoolean("braritec.official.lobby.enabled"))
                return;
            if (server.getLevel(ArenaWorld.LEVEL) == null)
                throw new IllegalStateException("Falta la dimensión official_class_arena en el datapack de modos oficiales");
            if (!ArenaHostPolicy.allowed(server))
                throw new IllegalStateException("Arena requires primary realm with strict admission or an authenticated private host");
            builds = ArenaBuilds.load(server);
            configuration = environment().toString();
            // Every slot is reset at startup so arena blocks left by interrupted matches are
            // cleared before any new fight.
            for (int slot = 0; slot < builds.slots; slot++)
                ArenaWorld.reset(server.getLevel(ArenaWorld.LEVEL), slot);
            ServerLevel lobby = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:official_lobby")));
            if (lobby != null) ArenaWorld.pedestal(lobby);
            ready = true;
            LOGGER.info("Arena por clases: {} / {}. Combatlog: {}", builds.version, builds.hash, server.getWorldPath(LevelResource.ROOT).resolve("class-arena/combatlog"));
        } catch (Exception e) {
            failed = true;
            LOGGER.error("Arena por clases cerrada: configuración o recuperación inválida", e);
        }
    }

    /**
     * True while any service holds the player's real profile aside, including an open arena
     * journal entry.
     */
    public static boolean borrowedProfile(ServerPlayer p) {
        return p != null && (AccountRuntime.reception(p) || SeasonService.borrowed(p) || PrisonService.borrowed(p) || journal != null && journal.get(p.getUUID()) != null
                || AdventureGames.borrowed(p) || TntRun.borrowed(p)
                || TutorialService.borrowed(p));
    }

    public static boolean isolated(ServerPlayer p) {
        return isolationBlocked(p, true);
    }

    /**
     * A journal entry isolates the player except while equip or recover is rewriting them. That
     * lets those steps run without this check blocking them.
     */
    private static boolean isolationBlocked(ServerPlayer p, boolean includeEconomicCheckpoint) {
        return AuroraService.blocked(p) || AccountRuntime.blocked(p)
                || includeEconomicCheckpoint && EconomyJournal.locked(p)
                || PrisonService.isolated(p)
                || p != null && journal != null && journal.get(p.getUUID()) != null && !MUTATING.contains(p.getUUID())
                || AdventureGames.isolated(p)
                || TntRun.isolated(p)
                || TutorialService.isolated(p);
    }

    public static boolean activityLocked(ServerPlayer p) {
        return activityBlocked(p, true);
    }

    /**
     * Adds room reservations, pending season actions, supporter admission and wave-defense
     * engagement on top of isolation.
     */
    private static boolean activityBlocked(ServerPlayer p, boolean includeEconomicCheckpoint) {
        return PrivateRooms.reserved(p) || SeasonService.pending(p) || SupporterAdmission.waiting(p)
                || isolationBlocked(p, includeEconomicCheckpoint)
                || WaveDefense.engaged(p) || WaveDefense.course(p);
    }

    /** Activity lock without the economic checkpoint. */
    public static boolean economicViewLocked(ServerPlayer p) {
        return activityBlocked(p, false);
    }

    /**
     * True for anyone in a class match or taking part in adventure, TNT run or wave defense.
     */
    public static boolean participant(ServerPlayer p) {
        return p != null && (PLAYERS.containsKey(p.getUUID()) || AdventureGames.participant(p)
                || TntRun.participant(p) || WaveDefense.participant(p));
    }

    /**
     * The class-match part holds only when both players map to the same Match object, its
     * countdown has finished and it is not ending.
     */
    public static boolean activePair(ServerPlayer a, ServerPlayer b) {
        Match m = a == null ? null : PLAYERS.get(a.getUUID());
        return SeasonService.pair(a, b) || AdventureGames.enemy(a, b)
                || m != null && m == PLAYERS.get(b.getUUID()) && m.started && !m.ending;
    }

    /**
     * True when the player is in any world or course owned by a managed mode, the class arena
     * included.
     */
    public static boolean inClassWorld(ServerPlayer p) {
        return AdventureGames.managed(p.level()) || ArenaWorld.managed(p.level()) || TntRun.course(p)
                || WaveDefense.course(p);
    }

    public static boolean lobby(ServerPlayer p) {
        // Requires both the platform's lobby check and the lobby layout's bounding box.
        return platform != null && platform.inLobby(p) && OfficialLobbyLayout.insideBounds(p.getX(), p.getY(), p.getZ());
    }

    public static boolean authorized(ServerPlayer p) {
        return p != null && platform != null && platform.authorized(p);
    }

    /**
     * Cosmetics are limited to authorized, living players standing in the lobby who are not
     * locked, taking part in a mode, or restricted by the prison service.
     */
    public static boolean cosmeticsAllowed(ServerPlayer p) {
        return p != null && platform != null && platform.authorized(p) && lobby(p)
                && !activityLocked(p) && !participant(p) && !PrisonService.restricted(p) && p.isAlive();
    }

    /**
     * Each service in turn may replace the profile to be saved. The journal override is applied
     * innermost, then TntRun, TutorialService, AdventureGames, PrisonService, and SeasonService
     * last.
     */
    public static CompoundTag savedProfile(ServerPlayer p, CompoundTag live) {
        return SeasonService.saved(p, PrisonService.saved(p, AdventureGames.saved(p,
                TutorialService.savedProfile(p, TntRun.savedProfile(p, journal == null ? live : journal.saveOverride(p, live))))));
    }

    /**
     * Order matters. Account loading comes first, and the rest is skipped when accounts are
     * unavailable, economic recovery is pending (the player is disconnected) or supporter
     * admission refuses the player. A captured arena profile gets its restore scheduled three
     * ticks after joining.
     */
    public static void join(ServerPlayer p) {
        AccountRuntime.join(p);
        if (AccountRuntime.unavailable()) return;
        if (EconomyJournal.blocked(p)) {
            p.connection.disconnect(Component.literal(
                    "Recuperación económica pendiente; tu personaje está protegido"));
            return;
        }
        if (!SupporterAdmission.join(p)) return;
        SeasonService.join(p);
        PrisonService.join(p);
        AdventureGames.join(p);
        TutorialService.join(p);
        TntRun.join(p);
        WaveDefense.join(p);
        if (journal != null && journal.get(p.getUUID()) != null) RECOVER.put(p.getUUID(), server.getTickCount() + 3L);
    }

    /**
     * Tells every service about the departure, drops queue and hint state, and forfeits any
     * running match to the opponent.
     */
    public static void disconnect(ServerPlayer p) {
        AuroraService.disconnect(p);
        AccountRuntime.disconnect(p);
        PrivateRooms.disconnect(p);
        PlayerExchange.disconnect(p);
        SeasonService.disconnect(p);
        CosmeticService.disconnect(p);
        SupporterAdmission.disconnect(p);
        PrisonService.disconnect(p);
        AdventureGames.disconnect(p);
        TutorialService.disconnect(p);
        TntRun.disconnect(p);
        WaveDefense.disconnect(p);
        QUEUE.remove(p.getUUID());
        HINTS.remove(p.getUUID());
        Match m = PLAYERS.get(p.getUUID());
        if (m != null) end(m, m.other(p.getUUID()), "DISCONNECT_FORFEIT");
    }

    /**
     * Ends every match with SERVER_STOP, which records no skill result, then restores every online
     * player's captured profile before shutdown. Copies are iterated because end and recover
     * change the live collections.
     */
    public static void stop(MinecraftServer value) {
        TurretRuntime.clear(value);
        ElectricService.stop();
        PlayerExchange.stop();
        SeasonService.stop(value);
        AuroraService.stop();
        CosmeticService.stop();
        SupporterService.stop(value);
        AccountRuntime.stop();
        PrisonService.stop(value);
        AdventureGames.stop(value);
        TutorialService.stop(value);
        TntRun.stop(value);
        WaveDefense.stop(value);
        for (Match m : List.copyOf(MATCHES.values())) end(m, null, "SERVER_STOP");
        for (ServerPlayer p : List.copyOf(value.getPlayerList().getPlayers())) recover(p);
        PrivateRooms.stop();
        ModeSkill.stop();
        ready = false;
    }

    /**
     * Global services tick for any server. Everything after the guard runs only for the server
     * passed to start, and only after configure.
     */
    public static void tick(MinecraftServer value) {
        ElectricService.tick(value);
        TurretRuntime.globalTick(value);
        PlayerExchange.tick(value);
        SupporterAdmission.tick(value);
        CosmeticService.tick(value);
        AccountRuntime.tick(value);
        AuroraService.tick(value);
        if (server != value || platform == null) return;
        long tick = value.getTickCount();
        SeasonService.tick(value);
        TutorialService.tick(value);
        platform.hubTick(value);
        AdventureGames.tick(value);
        TntRun.tick(value);
        WaveDefense.tick(value);
        PrivateRooms.tick(value);
        IntrigueLobby.tick(value);
        for (ServerPlayer p : List.copyOf(value.getPlayerList().getPlayers())) {
            // Restores captured players who are no longer in a match once their scheduled tick
            // arrives.
            if (journal != null && journal.get(p.getUUID()) != null && !PLAYERS.containsKey(p.getUUID())
                    && tick >= RECOVER.getOrDefault(p.getUUID(), tick + 1)) recover(p);
            // The hint needs a ready arena and a player in the lobby near the classes pedestal.
            if (ready && lobby(p)
                    && OfficialLobbyLayout.nearPedestal(p.getX(), p.getY(), p.getZ(), OfficialLobbyLayout.CLASSES)) {
                if (!HINTS.containsKey(p.getUUID())) {
                    HINTS.put(p.getUUID(), tick);
                    p.sendSystemMessage(Component.literal("Arena por clases · usa el yunque"), true);
                }
            } else HINTS.remove(p.getUUID());
        }
        PrisonService.tick(value);
        if (!ready) return;
        // A changed environment ends all matches as draws and closes admission. ready stays true,
        // so live matches still pass through the loop below.
        if (tick % 20L == 0L && !configuration.equals(environment().toString())) {
            failed = true;
            for (Match m : List.copyOf(MATCHES.values())) end(m, null, "CONFIGURATION_CHANGED");
        }
        // Queued players who went offline or became ineligible are dropped and also removed from
        // skill matching.
        QUEUE.keySet().removeIf(id -> {
            ServerPlayer p = value.getPlayerList().getPlayer(id);
            boolean remove = !eligible(p);
            if (remove) ModeSkill.removed(id);
            return remove;
        });
        for (Match m : List.copyOf(MATCHES.values())) {
            // A missing participant forfeits. The winner is whoever is still online.
            ServerPlayer a = player(m.a), b = player(m.b);
            if (a == null || b == null) {
                end(m, a == null ? m.b : m.a, "DISCONNECT_FORFEIT");
                continue;
            }
            // preventDeath and fail only set ending, winner and reason. The match is finished here
            // on the following tick.
            if (m.ending) {
                end(m, m.winner, m.reason);
                continue;
            }
            // Leaving the slot's bounds loses. If both players are outside, the result is a draw.
            if (!ArenaWorld.inside(a, m.slot) || !ArenaWorld.inside(b, m.slot)) {
                end(m, ArenaWorld.inside(a, m.slot) ? m.a : ArenaWorld.inside(b, m.slot) ? m.b : null, "ARENA_ESCAPE");
                continue;
            }
            // The countdown is over. Invulnerability granted by equip is lifted and the start time
            // is recorded for the log.
            if (!m.started && tick >= m.start) {
                m.started = true;
                m.startNano = System.nanoTime();
                a.setPermanentlyInvulnerable(false);
                b.setPermanentlyInvulnerable(false);
                log(m, "fight_started", dev.braritec.rpg.classarena.ArenaCombatLog.fields("first", state(a), "second", state(b)));
                say(a, "¡Combate!"); say(b, "¡Combate!");
            }
            if (!m.started && tick % 20L == 0L) {
                // Remaining seconds are rounded up. For example, with 41 ticks left, (41 + 19) /
                // 20 = 3. Math.max keeps the display at 1 or more.
                say(a, "Combate en " + Math.max(1L, (m.start - tick + 19L) / 20L) + "…");
                say(b, "Combate en " + Math.max(1L, (m.start - tick + 19L) / 20L) + "…");
            }
            // During the countdown both players are pinned to their spawn points.
            if (!m.started) {
                hold(a, m.slot, true);
                hold(b, m.slot, false);
            }
            // deadline is start plus the build duration, so a fight that reaches it without a
            // result ends as a draw.
            if (tick >= m.deadline) {
                end(m, null, "TIMEOUT_DRAW");
                continue;
            }
            // Every 10 ticks, a state snapshot is written, and each inventory is written only if
            // it changed.
            if (tick % 10L == 0L) {
                log(m, "state", dev.braritec.rpg.classarena.ArenaCombatLog.fields("first", state(a), "second", state(b)));
                inventoryChange(m, a);
                inventoryChange(m, b);
            }
            // A flush failure does not throw. fail marks the match ending with COMBATLOG_FAILURE.
            if (tick % 20L == 0L) {
                try { m.log.flush(); } catch (IOException e) { fail(m, e); }
            }
        }
        if (failed) return;
        // Pairs are formed while two players wait and a slot is free. A null selection means no
        // acceptable pair this tick. The chosen players leave the queue before the eligibility
        // check, so an ineligible pair is simply dropped.
        while (!failed && QUEUE.size() >= 2 && MATCHES.size() < builds.slots) {
            SkillMatching.Match chosen = ModeSkill.select("classes", QUEUE.keySet(), 2, 2, false);
            if (chosen == null) return;
            UUID a = chosen.ids().get(0), b = chosen.ids().get(1);
            String ac = QUEUE.remove(a), bc = QUEUE.remove(b);
            ServerPlayer pa = player(a), pb = player(b);
            if (!eligible(pa) || !eligible(pb)) continue;
            // Takes the lowest free slot index. Because fewer matches exist than slots, one below
            // builds.slots is free.
            int slot = 0;
            while (occupied(slot)) slot++;
            begin(pa, pb, builds.get(ac), builds.get(bc), slot, true);
            // begin can fail without registering the match, so rating and skill-queue removal
            // apply only when PLAYERS holds it.
            Match match = PLAYERS.get(a);
            if (match != null) {
                match.rated = true;
                ModeSkill.removed(a);
                ModeSkill.removed(b);
            }
        }
    }

    private static boolean occupied(int slot) {
        for (Match m : MATCHES.values()) if (m.slot == slot) return true;
        return false;
    }

    /**
     * Every condition must hold, including being in the lobby, not being morphed, and the journal
     * being able to capture the player. platform must already be set.
     */
    private static boolean eligible(ServerPlayer p) {
        return p != null && !MorphRuntime.active(p) && p.isAlive() && p.connection.isAcceptingMessages()
                && platform.authorized(p) && lobby(p) && !participant(p) && !isolated(p)
                && !PrisonService.restricted(p) && ArenaJournal.canCapture(p) && !PrivateRooms.reserved(p);
    }

    /**
     * Returns 1 on success and 0 otherwise, as the command result. Joining this queue removes the
     * player from the other modes' queues, so a player waits in one queue at a time.
     */
    public static int enqueue(ServerPlayer p, String id) {
        if (!ready || failed) {
            say(p, "La arena por clases no está disponible. Administración puede consultar el registro del servidor.");
            return 0;
        }
        if (!eligible(p)) {
            say(p, "Elige tu clase desde el lobby, con el cursor vacío y fuera de otro combate.");
            return 0;
        }
        if (builds.get(id) == null) return 0;
        if (!QUEUE.containsKey(p.getUUID()) && QUEUE.size() >= 24) {
            say(p, "La cola está llena.");
            return 0;
        }
        AdventureGames.leaveQueue(p);
        TntRun.leaveQueue(p);
        WaveDefense.leaveQueue(p);
        platform.leaveOtherQueue(p);
        QUEUE.put(p.getUUID(), id);
        ModeSkill.queued("classes", p.getUUID());
        say(p, "En cola: " + builds.get(id).name()
                + ". Equipo provisional; clasificación oculta propia de clases, sin premios transferibles. /clases salir para cancelar.");
        p.sendSystemMessage(SupporterService.queueRule());
        return 1;
    }

    /**
     * Delegates to whichever mode currently holds the player. Otherwise it removes them from the
     * class queue and, if they are in a match, ends it with the opponent as winner.
     */
    public static int leave(ServerPlayer p) {
        if (PrivateRooms.reserved(p)) return PrivateRooms.leave(p);
        if (AdventureGames.borrowed(p)) return AdventureGames.leave(p);
        AdventureGames.leaveQueue(p);
        if (TutorialService.borrowed(p)) return TutorialService.exit(p, true);
        if (WaveDefense.engaged(p) || WaveDefense.participant(p)) return WaveDefense.leave(p);
        if (TntRun.participant(p) || TntRun.isolated(p)) return TntRun.leave(p);
        QUEUE.remove(p.getUUID());
        ModeSkill.removed(p.getUUID());
        Match m = PLAYERS.get(p.getUUID());
        if (m != null) end(m, m.other(p.getUUID()), "SURRENDER");
        else say(p, "Has salido de la cola por clases.");
        return 1;
    }

    public static void leaveQueue(ServerPlayer p) {
        AdventureGames.leaveQueue(p);
        QUEUE.remove(p.getUUID());
        ModeSkill.removed(p.getUUID());
        TntRun.leaveQueue(p);
        WaveDefense.leaveQueue(p);
    }

    public static boolean validKit(String id) {
        return builds != null && builds.get(id) != null;
    }

    /**
     * Starts an unrated match for a fixed pair with chosen kits. Returns true only if begin
     * registered both players in the same match.
     */
    public static boolean privateStart(List<ServerPlayer> players, Map<UUID, String> kits) {
        if (!ready || failed || players.size() != 2 || players.get(0) == players.get(1)
                || players.stream().anyMatch(p -> !eligible(p) || !validKit(kits.get(p.getUUID())))
                || MATCHES.size() >= builds.slots) return false;
        int slot = 0;
        while (occupied(slot)) slot++;
        ServerPlayer a = players.get(0), b = players.get(1);
        begin(a, b, builds.get(kits.get(a.getUUID())), builds.get(kits.get(b.getUUID())), slot, false);
        return PLAYERS.containsKey(a.getUUID()) && PLAYERS.get(a.getUUID()) == PLAYERS.get(b.getUUID());
    }

    /**
     * Order is reset slot, capture both profiles, open the combat log, register, equip. If
     * anything throws and the log exists, end schedules recovery. If it fails earlier, both
     * players are restored at once. An IOException also closes admission.
     */
    private static void begin(ServerPlayer a, ServerPlayer b, ArenaBuilds.Build ac, ArenaBuilds.Build bc, int slot, boolean rated) {
        // Example: at tick 1000 with a 100-tick countdown and a 2400-tick duration, start is 1100
        // and deadline is 3500.
        Match m = new Match(UUID.randomUUID(), a.getUUID(), b.getUUID(), ac, bc, slot,
                server.getTickCount() + builds.countdownTicks,
                server.getTickCount() + builds.countdownTicks + builds.durationTicks);
        m.rated = rated;
        try {
            ArenaWorld.reset(server.getLevel(ArenaWorld.LEVEL), slot);
            journal.capture(a, m.id);
            journal.capture(b, m.id);
            m.log = new ArenaCombatLog(server, m.id, dev.braritec.rpg.classarena.ArenaCombatLog.fields(
                    "buildVersion", builds.version, "buildSha256", builds.hash,
                    "catalogue", builds.document, "arenaVersion", "class-arena-1",
                    "first", a.getStringUUID(), "second", b.getStringUUID(),
                    "firstClass", ac.id(), "secondClass", bc.id(), "environment", environment(),
                    "rated", m.rated, "durationTicks", builds.durationTicks));
            MATCHES.put(m.id, m);
            PLAYERS.put(a.getUUID(), m);
            PLAYERS.put(b.getUUID(), m);
            equip(a, ac, m, true);
            equip(b, bc, m, false);
            log(m, "loadouts", dev.braritec.rpg.classarena.ArenaCombatLog.fields("first", inventory(a), "second", inventory(b),
                    "firstState", state(a), "secondState", state(b)));
            say(a, "Arena por clases: " + ac.name() + " contra " + bc.name() + ". /clases salir para rendirte.");
            say(b, "Arena por clases: " + bc.name() + " contra " + ac.name() + ". /clases salir para rendirte.");
        } catch (Exception e) {
            if (e instanceof IOException) failed = true;
            LOGGER.error("Class match admission failed; restoring escrow", e);
            if (m.log != null) end(m, null, "ADMISSION_FAILURE");
            else {
                RECOVER.put(a.getUUID(), 0L);
                RECOVER.put(b.getUUID(), 0L);
                recover(a);
                recover(b);
            }
            say(a, "No se pudo iniciar el combate; se ha solicitado recuperar tu equipo.");
            say(b, "No se pudo iniciar el combate; se ha solicitado recuperar tu equipo.");
        }
    }

    /**
     * The player is added to MUTATING so their fresh journal entry does not block the rewrite.
     * finally always removes them, even when the teleport fails. All carried items, effects,
     * experience and combat state are cleared before the build is applied, and the player stays
     * invulnerable until tick starts the fight.
     */
    private static void equip(ServerPlayer p, ArenaBuilds.Build build, Match m, boolean first) {
        MUTATING.add(p.getUUID());
        try {
            p.removeAllEffects();
            p.setAbsorptionAmount(0.0F);
            p.clearFire();
            p.resetFallDistance();
            p.getInventory().clearContent();
            for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
            ((ArenaCooldownAccess) p.getCooldowns()).forestArenaRestore(new CompoundTag());
            platform.resetTransientCombat(p);
            p.experienceLevel = 0;
            p.totalExperience = 0;
            p.experienceProgress = 0;
            ArenaNativeState.normalize(p);
            platform.applyBuild(p, build);
            builds.equip(p, build, m.id);
            p.setGameMode(GameType.SURVIVAL);
            p.setPermanentlyInvulnerable(true);
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(20F);
            p.damageCooldownTime = 0;
            // Players spawn 10.5 blocks either side of the slot centre on x, facing each other by
            // yaw. A failed teleport throws into begin's failure handling.
            if (!p.teleportTo(server.getLevel(ArenaWorld.LEVEL), ArenaWorld.center(m.slot) + (first ? -10.5 : 10.5), 65.0, 0.5, Set.of(), first ? -90F : 90F, 0F, false))
                throw new IllegalStateException("Class arena teleport failed");
            p.setDeltaMovement(Vec3.ZERO);
            p.onUpdateAbilities();
        } finally {
            MUTATING.remove(p.getUUID());
        }
    }

    /**
     * Teleports only when the player drifted more than about 0.45 blocks, which is the square root
     * of 0.2. Velocity is zeroed every call.
     */
    private static void hold(ServerPlayer p, int slot, boolean first) {
        double x = ArenaWorld.center(slot) + (first ? -10.5 : 10.5);
        if (p.distanceToSqr(x, 65, .5) > .2) p.teleportTo(p.level(), x, 65, .5, Set.of(), first ? -90F : 90F, 0F, false);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Can run more than once for a match, for example once from disconnect and again later.
     * skillRecorded ensures the skill result is recorded at most once. The result uses index 0 for
     * a and 1 for b, and -1 for a draw.
     */
    private static void end(Match m, UUID winner, String reason) {
        m.ending = true;
        m.winner = winner;
        m.reason = reason;
        if (m.rated && m.started && !m.skillRecorded && !Set.of("SERVER_STOP",
                "COMBATLOG_FAILURE", "CANCELLED").contains(reason)) {
            m.skillRecorded = true;
            ModeSkill.result(m.id, "classes", Map.of(m.a, 0, m.b, 1),
                    winner == null ? -1 : winner.equals(m.a) ? 0 : 1);
        }
        if (m.log != null) {
            // Only a DEFEAT result is marked valid for win-rate statistics.
            log(m, "match_finished", dev.braritec.rpg.classarena.ArenaCombatLog.fields("winner", winner == null ? "DRAW" : winner.toString(),
                    "reason", reason, "ticks", Math.max(0L, server.getTickCount() - m.start),
                    "wallSeconds", (m.startNano == 0 ? 0.0 : (System.nanoTime() - m.startNano) / 1_000_000_000.0),
                    "firstState", player(m.a) == null ? null : state(player(m.a)),
                    "secondState", player(m.b) == null ? null : state(player(m.b)),
                    "validForWinRate", reason.equals("DEFEAT"), "rated", m.rated));
            // A close failure closes admission. log is nulled either way so later log calls do
            // nothing.
            try { m.log.close(); } catch (IOException e) {
                failed = true;
                LOGGER.error("Closing PvP log failed", e);
            }
            m.log = null;
        }
        MATCHES.remove(m.id);
        PLAYERS.remove(m.a);
        PLAYERS.remove(m.b);
        // Both players get their profile restored two ticks later and are invulnerable until then.
        // Offline players are restored when they rejoin.
        for (UUID id : List.of(m.a, m.b)) {
            RECOVER.put(id, server.getTickCount() + 2L);
            ServerPlayer p = player(id);
            if (p != null) {
                p.setPermanentlyInvulnerable(true);
                say(p, (winner == null ? "Combate terminado" : winner.equals(id) ? "Victoria" : "Derrota") + ". Recuperando tu equipo original…");
            }
        }
    }

    /**
     * Without a journal entry, this only clears the schedule. On failure the entry is kept,
     * admission closes and the player is disconnected, so the restore is tried again on the next
     * join.
     */
    private static void recover(ServerPlayer p) {
        if (journal == null || journal.get(p.getUUID()) == null) {
            RECOVER.remove(p.getUUID());
            return;
        }
        try {
            MUTATING.add(p.getUUID());
            journal.restore(p, platform);
            RECOVER.remove(p.getUUID());
            say(p, "Inventario y personaje recuperados.");
        } catch (Exception e) {
            failed = true;
            LOGGER.error("Arena inventory recovery pending for {}", p.getUUID(), e);
            p.connection.disconnect(Component.literal(
                    "Tu equipo original está protegido. Recuperación pendiente: avisa a administración."));
        } finally {
            MUTATING.remove(p.getUUID());
        }
    }

    /**
     * Rules are checked in order and the first that applies decides. In a city, only damage from
     * non-player, unowned sources is allowed, and never in the lobby. Outside a match, damage is
     * allowed unless either side is isolated or the victim is in the arena world. Inside a match,
     * damage counts only between start and ending, from the environment, the victim or the
     * opponent.
     */
    public static boolean damageAllowed(ServerPlayer victim, DamageSource source) {
        if (AccountRuntime.blocked(victim)) return false;
        if (EconomyJournal.locked(victim) || EconomyJournal.locked(owner(source.getEntity())))
            return false;
        if (SeasonService.pending(victim)) return false;
        if (PrisonService.isolated(victim) || PrisonService.isolated(owner(source.getEntity()))
                || PrisonService.isolated(owner(source.getDirectEntity()))) return false;
        if (AdventureGames.borrowed(victim) || AdventureGames.managed(victim.level()))
            return AdventureGames.damage(victim, source);
        if (CityProtection.city(victim.level())) return !lobby(victim)
                && !(source.getEntity() instanceof Player) && owner(source.getEntity()) == null;
        if (WaveDefense.engaged(victim) || WaveDefense.course(victim))
            return WaveDefense.damageAllowed(victim, source);
        if (TntRun.isolated(victim) || TntRun.course(victim) || lobby(victim)) return false;
        ServerPlayer attacker = owner(source.getEntity());
        if (attacker == null) attacker = owner(source.getDirectEntity());
        Match m = PLAYERS.get(victim.getUUID());
        if (m == null) return !isolated(victim) && !ArenaWorld.managed(victim.level())
                && (attacker == null || !isolated(attacker));
        if (!m.started || m.ending) return false;
        return attacker == null || attacker == victim || activePair(attacker, victim);
    }

    /**
     * Returning true cancels the death. A class duelist is left at 1 health and marked defeated,
     * and tick ends the match afterwards. Isolated players outside a match cannot die either.
     */
    public static boolean preventDeath(ServerPlayer p, DamageSource source) {
        if (SeasonService.borrowed(p)) return SeasonService.defeat(p);
        if (AdventureGames.defeat(p)) return true;
        if (WaveDefense.preventDeath(p)) return true;
        if (TntRun.preventDeath(p)) return true;
        Match m = PLAYERS.get(p.getUUID());
        if (m == null) return isolated(p);
        p.setHealth(1F);
        p.setPermanentlyInvulnerable(true);
        m.ending = true;
        m.winner = m.other(p.getUUID());
        m.reason = "DEFEAT";
        log(m, "lethal", dev.braritec.rpg.classarena.ArenaCombatLog.fields("victim", p.getStringUUID(), "damageType", source.getMsgId()));
        return true;
    }

    /**
     * Records events only for current duelists, tagging the data with the player's id.
     */
    public static void event(ServerPlayer p, String type, JsonObject data) {
        Match m = PLAYERS.get(p.getUUID());
        if (m != null) {
            data.addProperty("player", p.getStringUUID());
            log(m, type, data);
        }
    }

    /**
     * Outside isolation, temporary arena items are unusable. Inside isolation, only temporary
     * items work, and only during a live fight.
     */
    public static boolean useAllowed(ServerPlayer p, ItemStack item) {
        if (SeasonService.pending(p)) return false;
        if (AdventureGames.borrowed(p)) return AdventureGames.usable(p, item);
        if (TutorialService.isolated(p)) return TutorialService.useAllowed(p, item);
        if (WaveDefense.engaged(p) || WaveDefense.course(p)) return WaveDefense.useAllowed(p, item);
        if (!isolated(p)) return !ArenaBuilds.temporary(item);
        Match m = PLAYERS.get(p.getUUID());
        return m != null && m.started && !m.ending && ArenaBuilds.temporary(item);
    }

    /**
     * Besides the delegated modes, only the explosivos build may place end crystals or obsidian.
     * Placement must be within 21 blocks of the slot centre on x and of z = 0, at y 64 or 65.
     */
    public static boolean blockUseAllowed(ServerPlayer p, ItemStack stack, BlockPos clicked) {
        if (AdventureGames.borrowed(p)) return AdventureGames.blockUse(p, stack, clicked);
        if (TutorialService.isolated(p)) return TutorialService.blockAllowed(p, stack, clicked);
        if (WaveDefense.engaged(p) || WaveDefense.course(p))
            return WaveDefense.blockUseAllowed(p, stack);
        if (!isolated(p)) return !ArenaWorld.managed(p.level());
        Match m = PLAYERS.get(p.getUUID());
        return useAllowed(p, stack) && m != null && m.build(p.getUUID()).id().equals("explosivos")
                && (stack.is(Items.END_CRYSTAL) || stack.is(Items.OBSIDIAN))
                && Math.abs(clicked.getX() - ArenaWorld.center(m.slot)) <= 21
                && Math.abs(clicked.getZ()) <= 21
                && clicked.getY() >= 64 && clicked.getY() <= 65;
    }

    /**
     * Duelists may hit only their active opponent or end crystals within 24 blocks of the slot
     * centre on x and of z = 0.
     */
    public static boolean attackAllowed(ServerPlayer p, Entity target) {
        if (AdventureGames.borrowed(p)) return AdventureGames.attack(p, target);
        if (WaveDefense.engaged(p) || WaveDefense.course(p))
            return WaveDefense.attackAllowed(p, target);
        if (lobby(p)) return false;
        if (!isolated(p)) return !ArenaWorld.managed(p.level());
        Match m = PLAYERS.get(p.getUUID());
        if (m == null || !m.started || m.ending) return false;
        if (target instanceof ServerPlayer other) return activePair(p, other);
        return target instanceof EndCrystal && Math.abs(target.getX() - ArenaWorld.center(m.slot)) < 24
                && Math.abs(target.getZ()) < 24;
    }

    /**
     * While isolated, only an exact whitelist is accepted after stripping one leading slash, so
     * extra arguments are rejected.
     */
    public static boolean commandAllowed(ServerPlayer p, String command) {
        if (AccountRuntime.blocked(p)) {
            String c = command.strip().replaceFirst("^/", "");
            return c.equals("personaje") || c.equals("cuenta") || c.startsWith("cuenta ")
                    || c.equals("ayuda") || c.startsWith("ayuda ");
        }
        if (PrivateRooms.roomCommand(command)) return true;
        if (SeasonService.borrowed(p)) return SeasonService.commandAllowed(command);
        if (AdventureGames.borrowed(p)) return AdventureGames.command(p, command);
        if (TutorialService.isolated(p)) return TutorialService.commandAllowed(command);
        if (WaveDefense.engaged(p) || WaveDefense.course(p))
            return WaveDefense.commandAllowed(command);
        if (TntRun.isolated(p)) {
            String c = command.trim();
            if (c.startsWith("/")) c = c.substring(1);
            return c.equals("tntrun salir") || c.equals("lobby");
        }
        if (!isolated(p)) return true;
        String clean = command.trim();
        if (clean.startsWith("/")) clean = clean.substring(1);
        return clean.equals("clases salir") || clean.equals("lobby");
    }

    /**
     * Logging is suppressed while equip or recover rewrites the player.
     */
    public static boolean logActive(ServerPlayer p) {
        return PLAYERS.containsKey(p.getUUID()) && !MUTATING.contains(p.getUUID());
    }

    /**
     * True for the losing side of a DEFEAT match that tick has not finished yet.
     */
    public static boolean defeated(ServerPlayer p) {
        Match m = PLAYERS.get(p.getUUID());
        return m != null && m.ending && "DEFEAT".equals(m.reason) && !p.getUUID().equals(m.winner);
    }

    /**
     * Follows ownership chains up to 8 steps. An identity set stops loops. An entity that is
     * neither a player nor ownable or traceable yields null.
     */
    public static ServerPlayer owner(Entity source) {
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; source != null && i < 8 && seen.add(source); i++) {
            if (source instanceof ServerPlayer p) return p;
            if (source instanceof OwnableEntity owned) source = owned.getRootOwner();
            else if (source instanceof TraceableEntity traceable) source = traceable.getOwner();
            else return null;
        }
        return null;
    }

    /**
     * Game rules are sorted by id so the same settings always produce the same string for the
     * configuration comparison.
     */
    private static JsonObject environment() {
        JsonObject j = platform.environment(server);
        JsonObject rules = new JsonObject();
        server.getGameRules().availableRules().sorted(Comparator.comparing(GameRule::id))
                .forEach(r -> rules.addProperty(r.id(), server.getGameRules().getAsString(r)));
        j.add("gameRules", rules);
        j.addProperty("tickRate", server.tickRateManager().tickrate());
        j.addProperty("difficulty", server.getWorldData().getDifficulty().toString());
        return j;
    }

    /**
     * Full snapshot used in combat logs: vitals, position, held item, effects, server tick time
     * and every attribute the player has.
     */
    public static JsonObject state(ServerPlayer p) {
        JsonObject j = dev.braritec.rpg.classarena.ArenaCombatLog.fields("uuid", p.getStringUUID(), "health", p.getHealth(), "maxHealth", p.getMaxHealth(),
                "absorption", p.getAbsorptionAmount(), "food", p.getFoodData().getFoodLevel(),
                "saturation", p.getFoodData().getSaturationLevel(), "x", p.getX(), "y", p.getY(), "z", p.getZ(),
                "attackStrength", p.getAttackStrengthScale(0), "blocking", p.isBlocking(), "sprinting", p.isSprinting(),
                "pingMs", p.connection.latency(), "held", stack(p.getMainHandItem()),
                "resources", platform.resources(p));
        JsonArray effects = new JsonArray();
        p.getActiveEffects().forEach(e -> effects.add(dev.braritec.rpg.classarena.ArenaCombatLog.fields(
                "id", BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).toString(),
                "level", e.getAmplifier(), "ticks", e.getDuration())));
        j.add("effects", effects);
        j.addProperty("serverTickMs", server.getAverageTickTimeNanos() / 1_000_000.0);
        JsonObject attributes = new JsonObject();
        // Only attributes present on the player are written.
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            AttributeInstance a = p.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
            if (a != null) attributes.addProperty(BuiltInRegistries.ATTRIBUTE.getKey(attribute).toString(), a.getValue());
        }
        j.add("nativeAttributes", attributes);
        return j;
    }

    /**
     * Empty stacks become JSON null. getOrThrow throws if the codec cannot encode the item.
     */
    public static JsonElement stack(ItemStack item) {
        if (item.isEmpty()) return JsonNull.INSTANCE;
        return ItemStack.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), item).getOrThrow();
    }

    /**
     * Lists only occupied slots, each with its slot index.
     */
    public static JsonArray inventory(ServerPlayer p) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack item = p.getInventory().getItem(i);
            if (!item.isEmpty()) a.add(dev.braritec.rpg.classarena.ArenaCombatLog.fields("slot", i, "stack", stack(item)));
        }
        return a;
    }

    /**
     * put returns the previous encoding, so the first call for a player always logs, and later
     * calls log only on change.
     */
    private static void inventoryChange(Match m, ServerPlayer p) {
        JsonArray now = inventory(p);
        String encoded = now.toString();
        if (!encoded.equals(m.inventories.put(p.getUUID(), encoded)))
            log(m, "inventory_state", dev.braritec.rpg.classarena.ArenaCombatLog.fields("player", p.getStringUUID(), "slots", now));
    }

    /**
     * Does nothing once the log is closed. A write failure ends the match through fail.
     */
    private static void log(Match m, String type, JsonObject data) {
        if (m.log == null) return;
        try { m.log.event(type, server.getTickCount(), data); } catch (IOException e) { fail(m, e); }
    }

    /**
     * Ends the match as a draw on the next tick and closes admission. The error is logged only on
     * the first failure.
     */
    private static void fail(Match m, Exception e) {
        if (!failed) LOGGER.error("Combatlog failure: arena admission closed", e);
        failed = true;
        m.ending = true;
        m.winner = null;
        m.reason = "COMBATLOG_FAILURE";
    }

    private static ServerPlayer player(UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    private static void say(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text));
    }

    /**
     * Builds are sent three clickable buttons per row, and any leftover partial row is sent after
     * the loop.
     */
    public static int menu(ServerPlayer p) {
        if (!lobby(p)) {
            say(p, "La arena por clases se elige en el lobby del servidor.");
            return 0;
        }
        if (!ready) { say(p, "Arena por clases no disponible."); return 0; }
        say(p, "Arena por clases · equipo endgame provisional · elige un estilo:");
        MutableComponent row = Component.empty();
        int count = 0;
        for (ArenaBuilds.Build b : builds.all()) {
            row.append(Component.literal("[" + b.name() + "] ").withStyle(s -> s.withColor(14005868)
                    .withClickEvent(new ClickEvent.RunCommand("/clases elegir " + b.id()))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(b.rationale() + " /clases ver " + b.id())))));
            count++;
            if (count % 3 == 0) { p.sendSystemMessage(row); row = Component.empty(); }
        }
        if (count % 3 != 0) p.sendSystemMessage(row);
        p.sendSystemMessage(Component.literal("[Jugar TNTRUN]").withStyle(s -> s.withColor(16035918)
                .withClickEvent(new ClickEvent.RunCommand("/tntrun"))));
        p.sendSystemMessage(Component.literal("[PvE por oleadas]").withStyle(s -> s.withColor(8444800)
                .withClickEvent(new ClickEvent.RunCommand("/oleadas"))));
        say(p, "Builds " + builds.version + ". Sin apuestas ni recompensas. /clases ver <clase> para revisar el equipo.");
        return 1;
    }

    /**
     * Item stacks are built with a throwaway UUID only to show their names and counts.
     */
    private static int preview(ServerPlayer p, String id) {
        ArenaBuilds.Build b = builds == null ? null : builds.get(id);
        if (b == null) return 0;
        say(p, b.name() + " · " + builds.version + " · " + b.rationale());
        say(p, "Atributos (fuerza, vitalidad, destreza, agilidad, voluntad, inteligencia, suerte): "
                + b.definition().get("attributes"));
        for (JsonElement e : b.equipment()) {
            JsonObject spec = e.getAsJsonObject();
            ItemStack stack = ArenaBuilds.stack(server, spec, UUID.randomUUID());
            p.sendSystemMessage(Component.literal(spec.get("slot").getAsString() + ": ")
                    .append(stack.getDisplayName()).append(" ×" + stack.getCount()));
        }
        return 1;
    }

    /**
     * Registers every service's commands, then /clases, /clases salir, and /clases elegir or ver
     * with build-id prefix suggestions.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        AccountRuntime.commands(d);
        PrivateRooms.commands(d);
        IntrigueGame.commands(d);
        PlayerExchange.commands(d);
        SeasonService.commands(d);
        CosmeticService.commands(d);
        SupporterService.commands(d);
        PrisonService.commands(d);
        AdventureGames.commands(d);
        TutorialService.commands(d);
        TntRun.commands(d);
        WaveDefense.commands(d);
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("clases")
                .executes(c -> menu(c.getSource().getPlayerOrException()))
                .then(Commands.literal("salir").executes(c -> leave(c.getSource().getPlayerOrException())));
        for (String action : List.of("elegir", "ver")) root.then(Commands.literal(action)
                .then(Commands.argument("clase", StringArgumentType.word())
                .suggests((c, b) -> {
                    if (builds != null) for (ArenaBuilds.Build build : builds.all())
                        if (build.id().startsWith(b.getRemaining())) b.suggest(build.id());
                    return b.buildFuture();
                })
                .executes(c -> {
                    String id = StringArgumentType.getString(c, "clase");
                    return action.equals("elegir") ? enqueue(c.getSource().getPlayerOrException(), id)
                            : preview(c.getSource().getPlayerOrException(), id);
                })));
        d.register(root);
    }

    /**
     * State for one duel. a uses build ac and b uses bc. ending together with winner and reason
     * describes a result that end has not finished yet.
     */
    private static final class Match {
        final UUID id, a, b;
        final ArenaBuilds.Build ac, bc;
        final int slot;
        final long start, deadline;
        long startNano;
        boolean started, ending;
        boolean rated, skillRecorded;
        UUID winner;
        /**
         * Stays CANCELLED unless a result is set.
         */
        String reason = "CANCELLED";
        ArenaCombatLog log;
        /**
         * Last logged inventory encoding per player, used to skip unchanged snapshots.
         */
        final Map<UUID, String> inventories = new HashMap<>();

        Match(UUID id, UUID a, UUID b, ArenaBuilds.Build ac, ArenaBuilds.Build bc,
              int slot, long start, long deadline) {
            this.id = id;
            this.a = a;
            this.b = b;
            this.ac = ac;
            this.bc = bc;
            this.slot = slot;
            this.start = start;
            this.deadline = deadline;
        }

        /**
         * Any id other than a's returns a.
         */
        UUID other(UUID p) {
            return p.equals(a) ? b : a;
        }

        ArenaBuilds.Build build(UUID p) {
            return p.equals(a) ? ac : bc;
        }
    }
}
