/*
 * Runs a cooperative wave-survival mode. Players queue per difficulty from the lobby and are
 * grouped into a Round in one of three arena slots of a separate level, where they fight spawned
 * waves before being sent back to the hub. tick() drives everything: it returns players who are
 * owed a return, purges stray enemies, advances rounds through tickRound and spawn, and launches
 * queues whose deadline has passed. All state is static and shared; start() resets it and
 * reconciles the on-disk WaveLedger, and stop() refunds open rounds. Results, rewards and salvaged
 * weapons stay in the ledger until claim() delivers them and verifies the saved player file.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;
import dev.braritec.rpg.industry.artifact.ArtifactField;
import dev.braritec.rpg.official.OfficialLobbyLayout;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WaveDefense {
    /**
     * Upper bound on entrants per round; a queue that reaches this size has its launch deadline
     * pulled to within 20 ticks.
     */
    public static final int MAX_PLAYERS = 4;
    /**
     * Ticks from the first queued player until the round launches; 200 ticks is ten seconds at the
     * usual 20 ticks per second.
     */
    public static final int QUEUE_TICKS = 200;
    /**
     * Delay before the first wave, stored as Round.next by the constructor; 100 ticks matches the
     * five-second notice sent at admission.
     */
    public static final int PREPARE_TICKS = 100;
    /**
     * Pause between a cleared wave and the next spawn: 160 ticks, or eight seconds.
     */
    public static final int BREAK_TICKS = 160;
    /**
     * Entity tag on every spawned enemy and anchor; enemy() tests it, and the once-per-second
     * sweep in tick() discards tagged entities that the slot's current round does not track.
     */
    public static final String MOB_TAG = "forest.wave.enemy";
    /**
     * Prefix of the per-run receipt tag that claim() writes on the player; the run UUID is
     * appended to it.
     */
    public static final String RECEIPT = "forest.wave.reward.";

    private static final Logger LOG = LoggerFactory.getLogger("ForestWaves");
    /**
     * Hub dimension. start() requires it to exist, returnPlayer() teleports players into it, and
     * the saved Dimension is then compared against this key.
     */
    private static final ResourceKey<Level> HUB = ResourceKey.create(Registries.DIMENSION,
            Identifier.parse("braritec_rpg:official_lobby"));
    /**
     * Set by start(); stop() and tick() ignore any other server instance.
     */
    private static MinecraftServer server;
    /**
     * Injected by configure(). tick() does nothing until it is set, and authorization, queue
     * hand-off and combat resets all go through it.
     */
    private static ArenaPlatform platform;
    /**
     * Null until start() loads it; account(), unlocked() and available() fall back to null, level
     * 1 or false while it is missing.
     */
    private static WaveLedger ledger;
    private static boolean ready;
    /**
     * Latched by fail() and cleared only by start(). Once set, ready() is false and each tick
     * refunds every open round.
     */
    private static boolean failed;
    /**
     * True only while spawn() is adding entities, so entityAllowed() admits tagged enemies inside
     * that window and rejects them at any other time.
     */
    private static boolean spawning;
    /**
     * Set while enqueue() makes the player leave other queues. If those calls lead back into
     * leaveQueue(), queue entries are removed but the wave preparation is not cancelled.
     */
    private static boolean ownEnqueue;
    /**
     * Makes WavePreparation.recover run once per start(), on the first tick after EconomyJournal
     * reports ready.
     */
    private static boolean preparationRecovered;
    /**
     * Wall-clock source for today() and for the utcMillis field of each journal line.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    /**
     * One insertion-ordered set per difficulty. start() fills every key, so queues.get(d) is never
     * null afterwards.
     */
    private static final Map<WaveRules.Difficulty, LinkedHashSet<UUID>> queues =
            new EnumMap<>(WaveRules.Difficulty.class);
    /**
     * Tick at which each non-empty queue launches. The entry is removed when the queue empties,
     * when a round of that difficulty is running, or when begin() proceeds.
     */
    private static final Map<WaveRules.Difficulty, Long> deadlines = new EnumMap<>(WaveRules.Difficulty.class);
    /**
     * At most one running round per difficulty, and at most three overall, because rounds occupy
     * arena slots 0 to 2.
     */
    private static final Map<WaveRules.Difficulty, Round> rounds = new EnumMap<>(WaveRules.Difficulty.class);
    /**
     * Maps a player UUID to the earliest tick at which returnPlayer() may run for them. Entries
     * are added after elimination, finish, join or restart, and removed on a verified return.
     */
    private static final Map<UUID, Long> recovery = new HashMap<>();
    /**
     * Players who already received the pedestal hint, so the action-bar message is sent once per
     * approach and reset when they walk away.
     */
    private static final Set<UUID> hints = new HashSet<>();
    /**
     * Players currently inside returnPlayer(); engaged() treats them as not engaged, so checks
     * made during the return do not block it.
     */
    private static final Set<UUID> returning = new HashSet<>();

    private WaveDefense() {
    }

    static void configure(ArenaPlatform value) {
        platform = value;
    }

    public static boolean ready() {
        return ready && !failed;
    }

    /**
     * Rounds only run while the wave level is not on peaceful difficulty; tickRound refunds the
     * round as soon as this turns false.
     */
    public static boolean hostileDifficulty() {
        ServerLevel level = server == null ? null : server.getLevel(WaveWorld.LEVEL);
        return level != null && level.getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL;
    }

    public static long today() {
        return WaveRules.day(clock.getAsLong());
    }

    public static WaveLedger.Entry account(UUID id) {
        return ledger == null ? null : ledger.get(id);
    }

    public static boolean available(ServerPlayer p) {
        return ledger != null && WavePreparation.available(p);
    }

    /**
     * Highest difficulty level the player may enter, or 1 when no ledger is loaded.
     */
    public static int unlocked(ServerPlayer p) {
        return ledger == null ? 1 : ledger.unlocked(p.getUUID());
    }

    /**
     * True whenever the player stands in a level WaveWorld manages, whether or not they belong to
     * a round.
     */
    public static boolean course(ServerPlayer p) {
        return p != null && WaveWorld.managed(p.level());
    }

    /**
     * True while the ledger says the player is still owed a return to the hub, except while
     * returnPlayer() is running for them.
     */
    public static boolean engaged(ServerPlayer p) {
        WaveLedger.Entry e = p == null ? null : account(p.getUUID());
        return e != null && e.returnPending() && !returning.contains(p.getUUID());
    }

    public static boolean participant(ServerPlayer p) {
        return p != null && round(p.getUUID()) != null;
    }

    public static boolean sameRound(ServerPlayer a, ServerPlayer b) {
        Round r = round(a.getUUID());
        return r != null && r == round(b.getUUID());
    }

    /**
     * Checks that a block lies in the player's arena box: fewer than 18 blocks on X from the slot
     * centre, fewer than 18 from Z zero, and Y from 65 to 76. For a centre of 200, x 217 passes
     * and x 218 fails.
     */
    public static boolean ground(ServerPlayer p, BlockPos q) {
        Round r = round(p.getUUID());
        return r != null && p.level().hasChunkAt(q) &&
                Math.abs(q.getX() - WaveWorld.center(r.slot)) < 18 &&
                Math.abs(q.getZ()) < 18 &&
                q.getY() >= 65 && q.getY() < 77;
    }

    /**
     * A wave has been spawned and at least one tracked enemy or anchor remains. Between waves this
     * is false, which turns off damage and attacks.
     */
    public static boolean fighting(ServerPlayer p) {
        Round r = p == null ? null : round(p.getUUID());
        return r != null && r.wave > 0 && !r.enemies.isEmpty();
    }

    public static int wave(ServerPlayer p) {
        Round r = round(p.getUUID());
        return r == null ? 0 : r.wave;
    }

    /**
     * Resolves tracked UUIDs in the wave level. Anchors and unresolved entities drop out, because
     * only Mob instances are kept.
     */
    public static List<Mob> enemies(ServerPlayer p) {
        Round r = round(p.getUUID());
        if (r == null) return List.of();
        return r.enemies.keySet().stream()
                .map(id -> server.getLevel(WaveWorld.LEVEL).getEntity(id))
                .filter(Mob.class::isInstance).map(Mob.class::cast).toList();
    }

    public static boolean queued(ServerPlayer p) {
        return queues.values().stream().anyMatch(q -> q.contains(p.getUUID()));
    }

    public static boolean enemy(Entity e) {
        return e != null && e.entityTags().contains(MOB_TAG);
    }

    /**
     * Clears every piece of static state before loading, so a new server instance never inherits
     * queues or rounds.
     */
    static void start(MinecraftServer value) {
        server = value;
        ledger = null;
        preparationRecovered = false;
        ready = false;
        failed = false;
        spawning = false;
        queues.clear();
        rounds.clear();
        deadlines.clear();
        recovery.clear();
        hints.clear();
        returning.clear();
        // Every difficulty gets an empty queue here; later code relies on this when it calls
        // queues.get(d) without a null check.
        for (WaveRules.Difficulty d : WaveRules.Difficulty.values()) queues.put(d, new LinkedHashSet<>());
        try {
            ledger = new WaveLedger(value.getWorldPath(LevelResource.ROOT).resolve("wave-defense/accounts"));
            // Reconciles the ledger with the restart before the mode is allowed to open.
            for (WaveLedger.Entry e : ledger.entries()) {
                // Victorious or paid runs that carried emeralds are passed to CityLedger.reward
                // again on every start, with the player, the run id and the level.
                if (e.rewardEmeralds() > 0 && (e.state().equals("VICTORY") || e.state().equals("PAID")))
                    dev.braritec.rpg.industry.city.CityLedger.get(value)
                            .reward(e.player(), e.run(), WaveRules.find(e.difficulty()).level);
                // A run still ACTIVE on disk was cut off by the shutdown. It is closed as refunded
                // and the abort is journaled.
                if (e.state().equals("ACTIVE")) {
                    ledger.save(e.finish("REFUNDED", "SERVER_RESTART"));
                    record(e.run(), "run_aborted", Map.of("player", e.player(),
                            "reason", "SERVER_RESTART", "entryRefunded", true));
                }
                // Players owed a return are scheduled three ticks after startup; tick() acts on
                // this only once they are online.
                if (e.returnPending()) recovery.put(e.player(), value.getTickCount() + 3L);
            }
            // The ledger work above runs even when the mode is disabled. The arenas open only if
            // the lobby property is true and the waves property, which defaults to true, is not
            // false.
            if (!Boolean.getBoolean("braritec.official.lobby.enabled") ||
                    !Boolean.parseBoolean(System.getProperty("braritec.official.waves.enabled", "true")))
                return;
            // Any error from here on goes through fail(), which leaves ready false and the mode
            // closed.
            if (!ArenaHostPolicy.allowed(value)) throw new IOException("Oleadas requiere un servidor autorizado");
            ServerLevel level = value.getLevel(WaveWorld.LEVEL);
            if (level == null || value.getLevel(HUB) == null)
                throw new IOException("Falta official_waves o official_lobby");
            // Resets all three arena slots before anyone can be admitted.
            for (int slot = 0; slot < 3; slot++) WaveWorld.reset(level, slot);
            WaveWorld.pedestal(value.getLevel(HUB));
            ready = true;
            LOG.info("Oleadas listo: diez niveles desbloqueables, equipo propio, una entrada por día UTC; {}",
                    value.getWorldPath(LevelResource.ROOT).resolve("wave-defense"));
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Marks the mode failed and logs the error without rethrowing, so callers carry on with their
     * own cleanup.
     */
    private static void fail(Exception e) {
        failed = true;
        LOG.error("Oleadas cerrado: registros diarios y recompensas conservados.", e);
    }

    /**
     * Gate for queueing and admission. The player must be online, alive, in the lobby and
     * authorized; not in another arena or a borrowed profile; not owed a return; capturable by
     * ArenaJournal; holding a daily entry; not in creative or spectator mode; and not holding a
     * private room.
     */
    private static boolean eligible(ServerPlayer p) {
        return p != null && p.isAlive() && p.connection.isAcceptingMessages() && ClassArena.lobby(p) &&
                platform.authorized(p) && !ClassArena.participant(p) && !ClassArena.borrowedProfile(p) && !engaged(p) &&
                ArenaJournal.canCapture(p) && available(p) && !p.isCreative() && !p.isSpectator() &&
                !PrivateRooms.reserved(p);
    }

    /**
     * Opens the preparation menu capped at the player's unlocked level. Returns 1 on success and 0
     * otherwise, as a command result.
     */
    public static int menu(ServerPlayer p) {
        if (!ClassArena.lobby(p)) {
            say(p, "Prepara Oleadas desde el lobby. /oleadas salir permite abandonar.");
            return 0;
        }
        if (!ready()) return 0;
        WavePreparationMenu.open(p, unlocked(p));
        return 1;
    }

    /**
     * Checks run in a set order: difficulty and lock first; then an unprepared player is sent to
     * the menu with result 1 instead of being queued; then eligibility and queue capacity.
     */
    public static int enqueue(ServerPlayer p, String id) {
        WaveRules.Difficulty d = WaveRules.find(id);
        if (!ready() || d == null) {
            say(p, "Esa dificultad no está disponible.");
            return 0;
        }
        if (d.level > unlocked(p)) {
            say(p, "Nivel bloqueado: supera el nivel " + (d.level - 1) +
                    ". Tu máximo disponible es " + unlocked(p) + ".");
            return 0;
        }
        if (!WavePreparation.ready(p, d)) {
            WavePreparationMenu.open(p, d.level);
            return 1;
        }
        if (!eligible(p)) {
            say(p, "Entra desde el lobby, con una entrada diaria disponible, el cursor vacío y fuera de otra partida. Recoge primero cualquier premio pendiente.");
            return 0;
        }
        // A queue holds at most 96 players. A player already in it skips this limit and just
        // reopens the menu below.
        if (queues.get(d).size() >= 96 && !queues.get(d).contains(p.getUUID())) {
            say(p, "La cola de esa dificultad está llena.");
            return 0;
        }
        if (queues.get(d).contains(p.getUUID())) return menu(p);
        // Leaving the class arena queue and any other queue keeps each player in one queue at a
        // time.
        ownEnqueue = true;
        try {
            ClassArena.leaveQueue(p);
            platform.leaveOtherQueue(p);
        } finally {
            ownEnqueue = false;
        }
        queues.get(d).add(p.getUUID());
        p.sendSystemMessage(SupporterService.queueRule());
        say(p, "Oleadas " + d.label + " seleccionada. " + d.waves +
                " oleadas, premio de " + d.emeralds +
                " esmeraldas. La entrada se consume al empezar, incluso si pierdes. /oleadas salir cancela la cola.");
        return 1;
    }

    /**
     * Removes the player from every difficulty queue. The preparation is cancelled unless
     * enqueue() is moving them or a private room is launching waves for them.
     */
    public static void leaveQueue(ServerPlayer p) {
        for (LinkedHashSet<UUID> q : queues.values()) q.remove(p.getUUID());
        if (!ownEnqueue && !PrivateRooms.launchingWaves(p)) WavePreparation.cancel(p);
    }

    /**
     * Leaving a running round counts as an elimination with reason LEFT, which uses up the daily
     * entry.
     */
    public static int leave(ServerPlayer p) {
        leaveQueue(p);
        Round r = round(p.getUUID());
        if (r != null) eliminate(r, p.getUUID(), "LEFT");
        else say(p, "Has salido de la cola de Oleadas.");
        return 1;
    }

    /**
     * On login, a player whose ledger entry still owes a return is scheduled for returnPlayer()
     * three ticks later.
     */
    static void join(ServerPlayer p) {
        WaveLedger.Entry e = account(p.getUUID());
        if (e != null && e.returnPending()) recovery.put(p.getUUID(), server.getTickCount() + 3L);
    }

    /**
     * A disconnect mid-round eliminates the player as DISCONNECTED, so their entry is spent rather
     * than refunded.
     */
    static void disconnect(ServerPlayer p) {
        leaveQueue(p);
        hints.remove(p.getUUID());
        Round r = round(p.getUUID());
        if (r != null) eliminate(r, p.getUUID(), "DISCONNECTED");
    }

    /**
     * Refunds every open round, then tries to return each online player; returnPlayer() skips
     * anyone without a pending return.
     */
    static void stop(MinecraftServer value) {
        if (server != value) return;
        for (Round r : List.copyOf(rounds.values())) finish(r, "REFUNDED", "SERVER_STOP");
        WaveTactics.clear();
        for (ServerPlayer p : List.copyOf(value.getPlayerList().getPlayers())) returnPlayer(p);
        ready = false;
    }

    /**
     * Per-tick driver. It runs, in order: preparation upkeep; returns and hints for every player;
     * failure handling; the enemy sweep; round updates; queue pruning; and finally queue launches.
     */
    static void tick(MinecraftServer value) {
        if (server != value || platform == null) return;
        if (EconomyJournal.ready()) {
            if (!preparationRecovered) {
                WavePreparation.recover(value);
                preparationRecovered = true;
            }
            WavePreparation.tick(value);
        }
        long tick = value.getTickCount();
        for (ServerPlayer p : List.copyOf(value.getPlayerList().getPlayers())) {
            // Runs only when a recovery tick is recorded and has been reached; with no entry, the
            // default of tick+1 keeps the condition false.
            if (engaged(p) && !participant(p) && tick >= recovery.getOrDefault(p.getUUID(), tick + 1L))
                returnPlayer(p);
            // The hint is sent once while a player stands near the wave pedestal in the lobby and
            // the mode is ready.
            if (ready() && ClassArena.lobby(p) &&
                    OfficialLobbyLayout.nearPedestal(p.getX(), p.getY(), p.getZ(), OfficialLobbyLayout.WAVES)) {
                if (hints.add(p.getUUID())) p.sendSystemMessage(Component.literal("Oleadas · usa la diana"), true);
            } else {
                hints.remove(p.getUUID());
            }
        }
        // After a failure, every open round is refunded on this tick and queues stop advancing
        // until the next start().
        if (failed) {
            for (Round r : List.copyOf(rounds.values())) finish(r, "REFUNDED", "SERVICE_FAILURE");
            return;
        }
        if (!ready()) return;
        // Once per second, tagged enemies inside a slot's bounds are discarded if the round in
        // that slot does not track them, or if the slot is empty.
        if (tick % 20L == 0L) {
            for (int slot = 0; slot < 3; slot++) {
                Round current = atSlot(slot);
                for (Entity e : server.getLevel(WaveWorld.LEVEL).getEntities((Entity) null,
                        WaveWorld.bounds(slot), WaveDefense::enemy)) {
                    if (current != null && current.enemies.containsKey(e.getUUID())) continue;
                    e.discard();
                }
            }
        }
        // Rounds are copied because tickRound may call finish(), which removes from rounds. An
        // exception latches failure and closes only that round as a technical refund.
        for (Round r : List.copyOf(rounds.values())) {
            try {
                tickRound(r, tick);
            } catch (Exception e) {
                fail(e);
                finish(r, "REFUNDED", "TECHNICAL_FAILURE");
            }
        }
        // Drops queued players who went offline, became ineligible, or whose unlocked level is
        // below the difficulty. player() gives null for an offline UUID, and eligible() rejects
        // null.
        for (WaveRules.Difficulty d : WaveRules.Difficulty.values()) queues.get(d).removeIf(playerId ->
                !eligible(player(playerId)) || d.level > ledger.unlocked(playerId));
        // Queues are served by the highest supporter priority among their members (an empty queue
        // ranks -1), then by earliest deadline. This decides which difficulty takes the next free
        // slot first.
        for (WaveRules.Difficulty d : Arrays.stream(WaveRules.Difficulty.values())
                .sorted(Comparator.comparingInt((WaveRules.Difficulty difficulty) -> queues.get(difficulty).stream()
                        .mapToInt(SupporterService::priority).max().orElse(-1))
                        .reversed()
                        .thenComparingLong(difficulty -> deadlines.getOrDefault(difficulty, tick + QUEUE_TICKS))).toList()) {
            LinkedHashSet<UUID> q = queues.get(d);
            // No deadline is kept while the difficulty already runs or nobody waits.
            if (rounds.containsKey(d) || q.isEmpty()) {
                deadlines.remove(d);
                continue;
            }
            // The countdown starts when the first player arrives and is not reset by later
            // arrivals.
            deadlines.putIfAbsent(d, tick + QUEUE_TICKS);
            // A full queue launches within a second. A deadline 150 ticks away becomes 20 ticks
            // away, while one only 5 ticks away stays as it is.
            if (q.size() >= MAX_PLAYERS)
                deadlines.put(d, Math.min(deadlines.get(d), tick + 20L));
            // Seconds shown are rounded up: 200 ticks left shows (200+19)/20 = 10 s, 1 tick shows
            // 1 s, and 0 ticks shows 0 s.
            if (tick % 20L == 0L)
                for (UUID id : q) player(id).sendSystemMessage(Component.literal("Oleadas " + d.label +
                        " · " + q.size() + " en cola · " + MAX_PLAYERS + " plazas · " +
                        (freeSlot() < 0 ? "esperando arena" : "salida en " +
                                Math.max(0L, (deadlines.get(d) - tick + 19L) / 20L) + " s")), true);
            // If begin() finds no free slot, the deadline stays, so the launch is retried every
            // tick until a slot opens.
            if (tick >= deadlines.get(d) && ready()) begin(d);
        }
    }

    private static Round atSlot(int slot) {
        for (Round r : rounds.values()) if (r.slot == slot) return r;
        return null;
    }

    /**
     * Lowest free arena slot from 0 to 2, or -1 when all three are occupied.
     */
    private static int freeSlot() {
        for (int slot = 0; slot < 3; slot++) if (atSlot(slot) == null) return slot;
        return -1;
    }

    /**
     * Builds candidates in SupporterService order and keeps only those sharing the first
     * candidate's risk count, up to four; the others stay queued. Risk counts 2, 0, 2 admit the
     * first and third players.
     */
    private static void begin(WaveRules.Difficulty d) {
        List<ServerPlayer> candidates = SupporterService.ordered(queues.get(d)).stream()
                .map(WaveDefense::player).filter(WaveDefense::eligible)
                .filter(p -> d.level <= unlocked(p) && WavePreparation.ready(p, d)).toList();
        if (candidates.isEmpty()) return;
        int risks = WavePreparation.entry(candidates.getFirst()).risks();
        List<ServerPlayer> entrants = candidates.stream()
                .filter(p -> WavePreparation.entry(p).risks() == risks).limit(MAX_PLAYERS).toList();
        // Returning before deadlines.remove keeps the deadline, so the launch is retried on later
        // ticks.
        if (freeSlot() < 0) return;
        deadlines.remove(d);
        if (!entrants.isEmpty()) begin(d, entrants);
    }

    /**
     * Starts a round for an explicit group outside the queues. It applies the same checks plus
     * distinct UUIDs and one shared risk count, and reports success only if the round exists and
     * every entrant became a participant.
     */
    public static boolean privateStart(List<ServerPlayer> entrants, WaveRules.Difficulty d) {
        if (!ready() || d == null || rounds.containsKey(d) || freeSlot() < 0 || entrants.isEmpty() ||
                entrants.size() > MAX_PLAYERS || entrants.stream().map(Entity::getUUID).distinct().count() != entrants.size() ||
                entrants.stream().anyMatch(p -> !eligible(p) || d.level > unlocked(p) || !WavePreparation.ready(p, d)) ||
                entrants.stream().map(p -> WavePreparation.entry(p).risks()).distinct().count() > 1)
            return false;
        begin(d, entrants);
        return rounds.containsKey(d) && entrants.stream().allMatch(WaveDefense::participant);
    }

    /**
     * Admission first writes a ledger reservation for each player and adds them to the round, then
     * registers the round and teleports everyone. Reservations come first so that any later
     * failure can be refunded through finish().
     */
    private static void begin(WaveRules.Difficulty d, List<ServerPlayer> entrants) {
        int slot = freeSlot();
        if (slot < 0) return;
        // Preparation is rechecked right before anything is consumed; one unprepared entrant
        // cancels the whole start.
        if (entrants.stream().anyMatch(entrant -> !WavePreparation.ready(entrant, d)))
            return;
        Round r = new Round(d, slot, server.getTickCount());
        // The round's risk count is taken from the first entrant; both callers only pass groups
        // whose risk counts are all equal.
        r.risks = WavePreparation.entry(entrants.getFirst()).risks();
        try {
            // The slot is cleared before admission, so nothing from a previous round remains.
            WaveWorld.clear(server.getLevel(WaveWorld.LEVEL), r.slot);
            for (ServerPlayer p : entrants) {
                ledger.reservePrepared(p.getUUID(), r.id, today(), d, WavePreparation.entry(p),
                        WavePreparation.reward(p));
                WavePreparation.started(p, r.id);
                r.players.add(p.getUUID());
                queues.get(d).remove(p.getUUID());
            }
            // Fixed at admission. It scales enemy count and health in later waves even after
            // players drop out.
            r.entrants = entrants.size();
            rounds.put(d, r);
            record(r.id, "run_started", Map.of("difficulty", d.id, "players", r.players, "dayUtc", today(),
                    "rewardEmeralds", d.emeralds, "course", "waves-1",
                    "arenaSlot", r.slot, "level", d.level));
            int n = 0;
            for (ServerPlayer p : entrants) {
                p.closeContainer();
                p.stopUsingItem();
                platform.resetTransientCombat(p);
                dev.braritec.rpg.companion.bond.BondService.disconnect(p);
                // Each entrant gets its own start position, chosen by its index within the slot.
                Vec3 v = WaveWorld.start(r.slot, n++);
                // A refused teleport throws, so the catch block refunds everyone.
                if (!p.teleportTo(server.getLevel(WaveWorld.LEVEL), v.x, v.y, v.z, Set.of(), 0f, 0f, false))
                    throw new IOException("Wave entry teleport failed");
                p.setGameMode(GameType.SURVIVAL);
                // Players stay invulnerable until spawn() releases them at the first wave.
                p.setPermanentlyInvulnerable(true);
                p.setDeltaMovement(Vec3.ZERO);
                p.resetFallDistance();
                p.onUpdateAbilities();
                say(p, "Oleadas " + d.label + ": materiales consumidos. " +
                        (WavePreparation.entry(p).remunerated() ? "Intento remunerado del día." : "Práctica sin esmeraldas ni sellos.") +
                        " Primera oleada en cinco segundos.");
            }
        } catch (Exception e) {
            // On failure, preparations are cancelled and the mode is latched failed. The round is
            // put back in rounds so finish() can refund the reservations already written and clear
            // the slot.
            for (ServerPlayer p : entrants) WavePreparation.cancel(p);
            fail(e);
            rounds.put(d, r);
            finish(r, "REFUNDED", "ADMISSION_FAILURE");
        }
    }

    /**
     * Advances one round by one tick: it checks players, ends the round on no survivors or the
     * overall time limit, runs tactics, reconciles tracked enemies, then schedules or spawns the
     * next wave.
     */
    private static void tickRound(Round r, long tick) throws IOException {
        if (!hostileDifficulty()) {
            finish(r, "REFUNDED", "DIFFICULTY_CHANGED");
            return;
        }
        // Players are copied because eliminate() removes them from the set.
        for (UUID id : List.copyOf(r.players)) {
            ServerPlayer p = player(id);
            if (p == null) {
                eliminate(r, id, "DISCONNECTED");
            } else if (!platform.authorized(p)) {
                eliminate(r, id, "ADMISSION_REVOKED");
            } else if (!WaveWorld.inside(p, r.slot) || p.gameMode() != GameType.SURVIVAL || p.getAbilities().flying) {
                eliminate(r, id, "LEFT_ARENA");
            } else {
                // Invulnerable whenever no enemies remain, which covers the preparation and break
                // pauses.
                p.setPermanentlyInvulnerable(r.enemies.isEmpty());
                // Once a second the action bar shows the wave, remaining enemies and whole seconds
                // until the round's overall end, rounded down.
                if (tick % 20L == 0L)
                    p.sendSystemMessage(Component.literal("Oleadas " + r.difficulty.label + " · " +
                            r.wave + "/" + r.difficulty.waves + " · quedan " + r.enemies.size() +
                            " · " + Math.max(0L, (r.end - tick) / 20L) + " s"), true);
            }
        }
        if (r.players.isEmpty()) {
            finish(r, "FAILED", "NO_SURVIVORS");
            return;
        }
        // Overall limit set by the constructor: minutes times 1200 ticks, so 8 minutes gives 9600
        // ticks.
        if (tick >= r.end) {
            finish(r, "FAILED", "TIME_LIMIT");
            return;
        }
        ServerLevel level = server.getLevel(WaveWorld.LEVEL);
        // Tactics receive a mask derived from level, wave and risks, and may act on players,
        // enemies and the shared tactics state.
        WaveTactics.tick(level, r.slot, r.difficulty.level,
                WaveTactics.mask(r.difficulty.level, r.wave, r.risks), r.players, r.enemies, r.tactics, tick);
        // Each tracked enemy is reconciled. Dead ones are dropped; vanished ones are dropped only
        // if died() recorded them or tactics reports a broken anchor; any other disappearance
        // refunds the round.
        for (UUID id : List.copyOf(r.enemies.keySet())) {
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity living && living.isDeadOrDying()) {
                r.enemies.remove(id);
            } else if (e == null || e.isRemoved()) {
                if (r.killed.remove(id) || WaveTactics.brokenAnchor(r.tactics, id)) {
                    r.enemies.remove(id);
                } else {
                    finish(r, "REFUNDED", "ENEMY_MISSING");
                    return;
                }
            } else if (e instanceof ArmorStand) {
                // Anchors are neither moved nor retargeted.
            } else if (e instanceof Mob mob) {
                // A mob that leaves the slot is put back at the spawn point for its stored index,
                // using the current count plus one as the total.
                if (!WaveWorld.inside(mob, r.slot)) {
                    Vec3 v = WaveWorld.spawn(r.slot, r.enemies.get(id), r.enemies.size() + 1);
                    mob.teleportTo(v.x, v.y, v.z);
                }
                // Once a second each mob targets the nearest online participant, unless it is the
                // tactics runner or already targets a participant.
                if (tick % 20L == 0L) {
                    ServerPlayer target = r.players.stream().map(WaveDefense::player).filter(Objects::nonNull)
                            .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
                    if (!mob.getUUID().equals(r.tactics.runner) &&
                            !(mob.getTarget() instanceof ServerPlayer targetPlayer &&
                            r.players.contains(targetPlayer.getUUID())))
                        mob.setTarget(target);
                }
            } else {
                // Only mobs and armor-stand anchors are expected among tracked enemies. Anything
                // else throws, and tick() then refunds the round.
                throw new IOException("Unexpected wave entity");
            }
        }
        // When the field is clear, the last wave ends the round as a victory. Otherwise a break is
        // scheduled once and the next wave spawns when it expires.
        if (r.enemies.isEmpty()) {
            if (r.wave == r.difficulty.waves) {
                finish(r, "VICTORY", "ALL_WAVES_CLEARED");
            } else {
                // next is -1 while no break is pending. The constructor's preparation delay means
                // wave 0 never records wave_cleared.
                if (r.next < 0L) {
                    r.next = tick + BREAK_TICKS;
                    record(r.id, "wave_cleared", Map.of("wave", r.wave));
                }
                if (tick >= r.next) spawn(r, tick);
            }
        } else if (tick >= r.waveDeadline) {
            finish(r, "FAILED", "WAVE_TIME_LIMIT");
        }
    }

    /**
     * The wave counter advances first, so enemy count, species, captain choice and tactics masks
     * all use the new wave number.
     */
    private static void spawn(Round r, long tick) throws IOException {
        r.wave++;
        r.tactics.reset();
        r.next = -1L;
        // 3600 ticks is three minutes at 20 ticks per second.
        r.waveDeadline = tick + 3600L;
        int count = r.difficulty.enemies(r.wave, r.entrants);
        ServerLevel level = server.getLevel(WaveWorld.LEVEL);
        try {
            // The flag opens entityAllowed() to tagged enemies only inside this loop; the finally
            // block closes it even when a spawn throws.
            spawning = true;
            for (int i = 0; i < count; i++) {
                // Indices chosen by tactics become armor-stand anchors instead of mobs. They still
                // take an enemy index and must be gone before the wave counts as cleared.
                if (WaveTactics.anchorIndex(r.difficulty.level,
                        WaveTactics.mask(r.difficulty.level, r.wave, r.risks), i, count)) {
                    ArmorStand anchor = WaveTactics.anchor(level, r.slot, i, count, r.tactics);
                    anchor.addTag(MOB_TAG);
                    // Both tags are added before addFreshEntity, so entityAllowed() sees the enemy
                    // tag while spawning is true.
                    anchor.addTag("forest.wave.run." + r.id);
                    if (!level.addFreshEntity(anchor)) throw new IOException("Wave anchor admission failed");
                    r.enemies.put(anchor.getUUID(), i);
                    continue;
                }
                String species = r.difficulty.species(r.wave, i);
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
                        Identifier.parse("minecraft:" + species));
                // An unknown id, or a type that does not produce a Mob, aborts the spawn with an
                // IOException.
                if (type == null || !(type.create(level, EntitySpawnReason.EVENT) instanceof Mob mob))
                    throw new IOException("Invalid wave enemy " + species);
                mob.addTag(MOB_TAG);
                mob.addTag("forest.wave.run." + r.id);
                mob.setPersistenceRequired();
                mob.setCanPickUpLoot(false);
                Vec3 v = WaveWorld.spawn(r.slot, i, count);
                mob.snapTo(v.x, v.y, v.z, 0f, 0f);
                // Skeletons get bows and pillagers crossbows; every other species gets a stone
                // sword, or an iron axe from level 3 up.
                if (species.equals("skeleton")) mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                else if (species.equals("pillager")) mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
                else mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(r.difficulty.level >= 3 ? Items.IRON_AXE : Items.STONE_SWORD));
                mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
                if (!level.addFreshEntity(mob)) throw new IOException("Wave spawn denied");
                // The captain is index 0 of the final wave and gets higher base health and damage
                // plus armor 8. Damage uses strength capped at 1.75, so a vindicator at strength 2
                // deals 5 × 1.75 = 8.75.
                boolean captain = r.wave == r.difficulty.waves && i == 0;
                set(mob, Attributes.MAX_HEALTH, (captain ? 65 : species.equals("vindicator") ? 28 : 20) *
                        Math.min(2.25, r.difficulty.strength) * (1.0 + .35 * (r.entrants - 1)));
                set(mob, Attributes.ATTACK_DAMAGE, (captain ? 7 : species.equals("vindicator") ? 5 : 3) *
                        Math.min(1.75, r.difficulty.strength));
                set(mob, Attributes.MOVEMENT_SPEED, species.equals("vindicator") ? 0.28 : 0.23);
                set(mob, Attributes.FOLLOW_RANGE, 48.0);
                set(mob, Attributes.ARMOR, captain ? 8.0 : 2.0);
                // Health is set after the new maximum, so mobs start full. Max health is 20 (28
                // for vindicators, 65 for the captain) times strength capped at 2.25, times 1 +
                // 0.35 per extra entrant. Strength 1.5 with three entrants gives 20 × 1.5 × 1.7 =
                // 51.
                mob.setHealth(mob.getMaxHealth());
                // The initial target is the first player in the round's insertion order; tickRound
                // retargets to the nearest player once a second.
                mob.setTarget(player(r.players.iterator().next()));
                if (captain) {
                    mob.setCustomName(Component.literal("Capitán de la última oleada"));
                    mob.setCustomNameVisible(true);
                }
                // The stored value is the spawn index, which tickRound reuses to put a straying
                // mob back at its own spawn point.
                r.enemies.put(mob.getUUID(), i);
                WaveTactics.prepare(mob, r.difficulty.level,
                        WaveTactics.mask(r.difficulty.level, r.wave, r.risks), i, count, r.tactics);
            }
        } finally {
            spawning = false;
        }
        // Vulnerability is restored only after all enemies are in place.
        for (UUID id : r.players) {
            ServerPlayer p = player(id);
            if (p != null) {
                p.setPermanentlyInvulnerable(false);
                say(p, "Oleada " + r.wave + "/" + r.difficulty.waves + ": " + count + " enemigos.");
            }
        }
        record(r.id, "wave_started", Map.of("wave", r.wave, "enemies", count, "entrants", r.entrants));
    }

    /**
     * Removes every modifier before setting the base value, so the value written is the effective
     * one. Attributes the mob lacks are skipped.
     */
    private static void set(Mob mob, Holder<net.minecraft.world.entity.ai.attributes.Attribute> type, double value) {
        AttributeInstance attribute = mob.getAttribute(type);
        if (attribute != null) {
            for (AttributeModifier modifier : List.copyOf(attribute.getModifiers()))
                attribute.removeModifier(modifier.id());
            attribute.setBaseValue(value);
        }
    }

    /**
     * Records kills of tracked enemies, so tickRound can tell a death from an unexplained removal
     * once the entity is gone.
     */
    public static void died(LivingEntity e) {
        if (enemy(e)) for (Round r : rounds.values()) if (r.enemies.containsKey(e.getUUID())) r.killed.add(e.getUUID());
    }

    /**
     * Ends one player's run as FAILED. Weapons are captured first and the entry is read
     * afterwards, so the saved result keeps the salvage just stored. Any error latches failure and
     * leaves the player in the round.
     */
    private static void eliminate(Round r, UUID id, String reason) {
        if (!r.players.contains(id)) return;
        try {
            captureWeapons(r, id);
            WaveLedger.Entry e = account(id);
            if (e == null || !e.run().equals(r.id)) throw new IOException("Missing wave reservation");
            ledger.save(e.finish("FAILED", reason));
            WavePreparation.terminal(server, id, r.id, false);
            r.players.remove(id);
            // The return to the hub happens two ticks later, through tick().
            recovery.put(id, server.getTickCount() + 2L);
            record(r.id, "eliminated", Map.of("player", id, "reason", reason, "wave", r.wave));
            ServerPlayer p = player(id);
            if (p != null) {
                // Health is kept at 1 or more, and the player stays invulnerable until the return.
                p.setHealth(Math.max(1f, p.getHealth()));
                p.setPermanentlyInvulnerable(true);
                say(p, "Oleadas terminadas: " + (reason.equals("DEFEAT") ? "derrota" : "salida") +
                        ". Entrada utilizada; conservas tu equipo restante.");
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Closes a round for every remaining player: it captures weapons, finishes entries still
     * ACTIVE for this run, grants victory rewards, journals and sends messages. The finally block
     * always removes the round, resets tactics and clears the slot, even after an error.
     */
    private static void finish(Round r, String result, String reason) {
        try {
            for (UUID id : List.copyOf(r.players)) {
                captureWeapons(r, id);
                WaveLedger.Entry e = account(id);
                // Only entries still active for this run are closed, so eliminated players and a
                // repeated finish leave earlier results untouched.
                if (e != null && e.run().equals(r.id) && e.state().equals("ACTIVE")) {
                    WaveLedger.Entry ended = e.finish(result, reason);
                    ledger.save(ended);
                    if (result.equals("VICTORY")) dev.braritec.rpg.settlement.colony.TradeRouteCampaign.wavesCompleted(server, ended);
                    // The preparation is told whether the run was refunded.
                    WavePreparation.terminal(server, id, r.id, result.equals("REFUNDED"));
                    // The city reward is granted only on victory, and only when the finished entry
                    // carries emeralds.
                    if (result.equals("VICTORY") && ended.rewardEmeralds() > 0)
                        dev.braritec.rpg.industry.city.CityLedger.get(server).reward(id, ended.run(), r.difficulty.level);
                    record(r.id, "player_result", Map.of("player", id, "result", result,
                            "level", r.difficulty.level, "clearedBefore", e.cleared(), "clearedAfter", ended.cleared(),
                            "unlocked", ledger.unlocked(id), "rewardEmeralds", ended.rewardEmeralds()));
                }
                recovery.put(id, server.getTickCount() + 2L);
                ServerPlayer p = player(id);
                if (p != null) {
                    p.setPermanentlyInvulnerable(true);
                    // The seals shown are ten per level when emeralds were earned, so level 4
                    // shows 40. The message names the highest unlocked level, except at level 10.
                    say(p, result.equals("VICTORY") ?
                            "¡Victoria! Premio: " + e.rewardEmeralds() + " esmeraldas y " +
                                    (e.rewardEmeralds() > 0 ? r.difficulty.level * 10 : 0) +
                                    " sellos personales de la ciudad. " +
                                    (r.difficulty.level == 10
                                            ? "¡Has completado el nivel máximo! "
                                            : "Tienes abierto hasta el nivel " +
                                            ledger.unlocked(id) + ". ") +
                                    "Recógelo en el lobby con /oleadas recompensa." :
                            result.equals("REFUNDED") ?
                                    "Partida interrumpida por el servidor. Tu entrada diaria ha sido devuelta." :
                                    "Oleadas terminadas sin premio. Tu entrada diaria queda utilizada.");
                }
            }
            record(r.id, "run_finished", Map.of("result", result, "reason", reason,
                    "wave", r.wave, "survivors", r.players));
        } catch (Exception e) {
            fail(e);
        } finally {
            // Makes sure a return is scheduled for every survivor, even if the loop threw before
            // reaching them.
            for (UUID id : r.players) recovery.putIfAbsent(id, server.getTickCount() + 2L);
            // The two-argument remove drops the mapping only if it still points at this round.
            rounds.remove(r.difficulty, r);
            r.tactics.reset();
            ServerLevel level = server.getLevel(WaveWorld.LEVEL);
            if (level != null) WaveWorld.clear(level, r.slot);
        }
    }

    /**
     * Sends a player owed a return to the hub, refunding an entry that is still ACTIVE first. The
     * entry is marked returned only after the player file is saved and read back with the hub as
     * its Dimension. On any error the player is disconnected and the entry stays pending.
     */
    private static void returnPlayer(ServerPlayer p) {
        WaveLedger.Entry e = account(p.getUUID());
        if (e == null || !e.returnPending() || participant(p)) return;
        // Marks the player so engaged() reads false during the return.
        returning.add(p.getUUID());
        try {
            if (e.state().equals("ACTIVE")) {
                e = e.finish("REFUNDED", "RECOVERY_AFTER_FAILURE");
                ledger.save(e);
            }
            p.stopUsingItem();
            p.setHealth(Math.max(1f, p.getHealth()));
            p.clearFire();
            p.resetFallDistance();
            p.setPermanentlyInvulnerable(true);
            // The player is put into adventure mode before the teleport to the hub.
            p.setGameMode(GameType.ADVENTURE);
            if (!p.teleportTo(server.getLevel(HUB), .5, 65.0, -18.5,
                    Set.of(), 0f, 0f, false)) throw new IOException("Wave return teleport failed");
            p.setDeltaMovement(Vec3.ZERO);
            platform.resetTransientCombat(p);
            p.onUpdateAbilities();
            // Saving and reading back proves the hub position is on disk before the ledger drops
            // the pending return.
            savePlayer(p);
            if (!readPlayer(p).getStringOr("Dimension", "").equals(HUB.identifier().toString()))
                throw new IOException("Wave return save not verified");
            ledger.save(e.returned());
            // Clearing the recovery entry stops tick() from calling this again.
            recovery.remove(p.getUUID());
            p.inventoryMenu.broadcastFullState();
            // A clickable link to the claim command is offered when a reward or salvage is
            // waiting.
            if (e.pending()) p.sendSystemMessage(link("[Recoger premio / armas recuperadas]",
                    "/oleadas recompensa"));
        } catch (Exception ex) {
            fail(ex);
            p.connection.disconnect(Component.literal(
                    "Regreso de Oleadas pendiente. Tu inventario propio se conserva; consulta a administración."));
        } finally {
            returning.remove(p.getUUID());
        }
    }

    /**
     * Delivers the victory emeralds and salvaged weapons of the player's entry into the main
     * inventory. It uses checks similar to eligible(), and refuses while a return is still
     * pending.
     */
    public static int claim(ServerPlayer p) {
        if (failed || ledger == null || !ClassArena.lobby(p) || ClassArena.borrowedProfile(p) ||
                ClassArena.participant(p) || engaged(p) || !ArenaJournal.canCapture(p) || !platform.authorized(p))
            return 0;
        WaveLedger.Entry e = account(p.getUUID());
        if (e == null || !e.pending() || e.returnPending()) {
            say(p, "No hay recompensa ni armas pendientes.");
            return 0;
        }
        // Emeralds are paid only for VICTORY; other states deliver salvage alone.
        int emeralds = e.state().equals("VICTORY") ? e.rewardEmeralds() : 0;
        String receipt = RECEIPT + e.run();
        try {
            // The receipt tag limits delivery to once per run. If an earlier attempt added the
            // items and the tag but failed before the ledger was updated, the retry skips straight
            // to saving and verifying.
            if (!p.entityTags().contains(receipt)) {
                // Every item is placed into this snapshot first; the live inventory is changed
                // only once everything fits.
                List<ItemStack> after = CivicInventory.snapshot(p);
                List<ItemStack> delivery = new ArrayList<>();
                if (emeralds > 0) delivery.addAll(WavePreparation.prizes(p, emeralds));
                // Salvage is stored as JSON text and decoded with the item codec against the
                // player's registries; an entry that cannot be decoded throws and takes the
                // failure path.
                for (String item : e.salvage())
                    delivery.add(ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE,
                            p.registryAccess()), JsonParser.parseString(item)).getOrThrow());
                for (ItemStack item : delivery)
                    if (!insert(p, after, item)) {
                        after = null;
                        break;
                    }
                if (after == null) {
                    say(p, "Haz espacio en las casillas desbloqueadas. Tu premio queda guardado: /oleadas recompensa.");
                    return 0;
                }
                // Older reward receipts are removed, so the player carries only the current run's
                // tag.
                for (String tag : List.copyOf(p.entityTags()))
                    if (tag.startsWith("forest.wave.reward.")) p.removeTag(tag);
                if (!p.addTag(receipt)) throw new IOException("Reward receipt cannot be saved");
                // Writes the 36 main slots from the snapshot, copying each stack.
                for (int slot = 0; slot < 36; slot++)
                    p.getInventory().setItem(slot, after.get(slot).copy());
            }
            savePlayer(p);
            CompoundTag disk = readPlayer(p);
            // The ledger is marked paid only after the saved file shows the receipt tag; a crash
            // before this point leads to a retry that does not hand out items twice.
            if (!disk.getListOrEmpty("Tags").contains(StringTag.valueOf(receipt)))
                throw new IOException("Reward save not verified");
            ledger.save(e.paid());
            record(e.run(), "reward_claimed", Map.of("player", p.getUUID(),
                    "emeralds", emeralds, "recoveredWeapons", e.salvage().size()));
            p.inventoryMenu.broadcastFullState();
            say(p, "Entrega completada: " + emeralds + " esmeraldas y " + e.salvage().size() + " armas recuperadas.");
            return 1;
        } catch (Exception ex) {
            // Errors latch failure and disconnect the player, while the ledger still shows the
            // reward pending.
            fail(ex);
            p.connection.disconnect(Component.literal(
                    "Entrega de premio pendiente de verificación. No se perderá el registro; consulta a administración."));
            return 0;
        }
    }

    /**
     * Places a stack into the 36-slot list in two passes over unlocked slots: first topping up
     * matching stacks, then filling empty ones. With 10 emeralds and a 60-stack present, 4 go
     * there and 6 go to the first empty slot. Returns false if anything is left over.
     */
    private static boolean insert(ServerPlayer p, List<ItemStack> slots, ItemStack stack) {
        ItemStack left = stack.copy();
        for (int pass = 0; pass < 2; pass++) for (int n = 0; n < 36 && !left.isEmpty(); n++)
            if (CivicRuntime.platform().unlocked(p, n)) {
                ItemStack old = slots.get(n);
                if (pass == 0 && !old.isEmpty() && ItemStack.isSameItemSameComponents(old, left)) {
                    int put = Math.min(left.getCount(), Math.max(0, old.getMaxStackSize() - old.getCount()));
                    old.grow(put);
                    left.shrink(put);
                } else if (pass == 1 && old.isEmpty()) {
                    int put = Math.min(left.getCount(), left.getMaxStackSize());
                    slots.set(n, left.copyWithCount(put));
                    left.shrink(put);
                }
            }
        return left.isEmpty();
    }

    /**
     * Collects the player's pickup-allowed arrows in the slot whose item is damageable, appends
     * their stored stack text to the entry's salvage, saves, and then removes the entities. If
     * none are found, nothing is written.
     */
    private static void captureWeapons(Round r, UUID id) throws IOException {
        ServerLevel level = server.getLevel(WaveWorld.LEVEL);
        if (level == null) return;
        List<Entity> weapons = level.getEntities((Entity) null, WaveWorld.bounds(r.slot), e ->
                e instanceof AbstractArrow arrow && arrow.pickup == AbstractArrow.Pickup.ALLOWED &&
                        arrow.getPickupItemStackOrigin().isDamageableItem() && id.equals(weaponOwner(arrow)));
        if (weapons.isEmpty()) return;
        WaveLedger.Entry entry = account(id);
        if (entry == null) throw new IOException("Weapon owner reservation missing");
        ArrayList<String> stored = new ArrayList<>(entry.salvage());
        for (Entity weapon : weapons) stored.add(ClassArena.stack(((AbstractArrow) weapon)
                .getPickupItemStackOrigin()).toString());
        ledger.save(entry.salvage(stored));
        for (Entity weapon : weapons) weapon.discard();
    }

    /**
     * Reads the owner reference through the mixin accessor; gives null when no owner is recorded.
     */
    private static UUID weaponOwner(Projectile projectile) {
        EntityReference<Entity> owner =
                ((dev.braritec.rpg.classarena.mixin.WaveProjectileAccess) projectile).forestWaveOwner();
        return owner == null ? null : owner.getUUID();
    }

    private static void savePlayer(ServerPlayer p) {
        ((ArenaPlayerListAccess) server.getPlayerList()).forestArenaSave(p);
    }

    /**
     * Reads the player's .dat file from the player data folder with a size limit of 16 × 1024 ×
     * 1024 bytes.
     */
    private static CompoundTag readPlayer(ServerPlayer p) throws IOException {
        return NbtIo.readCompressed(server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(p.getStringUUID() + ".dat"), NbtAccounter.create(16L * 1024 * 1024));
    }

    /**
     * Damage to a participant counts only while a wave is being fought inside their slot. A source
     * owned by a player is allowed only if it is the player's own; otherwise only damage with no
     * entity, or from an enemy tracked by this round, is allowed.
     */
    public static boolean damageAllowed(ServerPlayer p, DamageSource source) {
        Round r = round(p.getUUID());
        if (r == null || !fighting(p) || !WaveWorld.inside(p, r.slot)) return false;
        Entity e = source.getEntity();
        if (e == null) e = source.getDirectEntity();
        ServerPlayer owner = ClassArena.owner(e);
        if (owner != null) return owner == p;
        return e == null || enemy(e) && r.enemies.containsKey(e.getUUID());
    }

    /**
     * Participants may hit only enemies tracked by their own round, and only during a wave.
     */
    public static boolean attackAllowed(ServerPlayer p, Entity target) {
        Round r = round(p.getUUID());
        return r != null && fighting(p) && enemy(target) && r.enemies.containsKey(target.getUUID());
    }

    /**
     * Covers anyone owed a return or standing in a wave level: health is set to 1, invulnerability
     * is turned on, and a round participant is eliminated as DEFEAT. Returns true for these
     * players and false for everyone else.
     */
    public static boolean preventDeath(ServerPlayer p) {
        if (!engaged(p) && !course(p)) return false;
        p.setHealth(1f);
        p.setPermanentlyInvulnerable(true);
        Round r = round(p.getUUID());
        if (r != null) eliminate(r, p.getUUID(), "DEFEAT");
        return true;
    }

    /**
     * In wave levels, only these may exist: players; enemies during spawn(); artifact fields
     * placed by a participant on their own ground; and projectiles or effect clouds from
     * participants or enemies. Other levels are not restricted.
     */
    public static boolean entityAllowed(ServerLevel level, Entity e) {
        if (!WaveWorld.managed(level)) return true;
        if (e instanceof ServerPlayer) return true;
        if (enemy(e)) return spawning;
        if (e instanceof ArtifactField field) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(field.creator());
            return owner != null && participant(owner) && ground(owner, field.blockPosition());
        }
        if (e instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            return owner instanceof ServerPlayer p ? participant(p) : enemy(owner);
        }
        if (e instanceof AreaEffectCloud cloud) {
            Entity owner = cloud.getOwner();
            return owner instanceof ServerPlayer p && participant(p) || enemy(owner);
        }
        return false;
    }

    public static boolean blockUseAllowed(ServerPlayer p, ItemStack stack) {
        return false;
    }

    /**
     * Use is limited to participants, and excludes temporary arena builds, buckets, ender pearls
     * and chorus fruit.
     */
    public static boolean useAllowed(ServerPlayer p, ItemStack stack) {
        return participant(p) && !ArenaBuilds.temporary(stack) &&
                !(stack.getItem() instanceof BucketItem) && !stack.is(Items.ENDER_PEARL) &&
                !stack.is(Items.CHORUS_FRUIT);
    }

    /**
     * Accepts exactly two commands, with or without a leading slash and surrounding spaces.
     */
    public static boolean commandAllowed(String text) {
        String c = text.trim();
        if (c.startsWith("/")) c = c.substring(1);
        return c.equals("oleadas salir") || c.equals("lobby");
    }

    /**
     * Finding a player's round scans each round's player set; there are at most three rounds.
     */
    private static Round round(UUID id) {
        for (Round r : rounds.values()) if (r.players.contains(id)) return r;
        return null;
    }

    private static ServerPlayer player(UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    private static void say(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text));
    }

    private static net.minecraft.network.chat.MutableComponent link(String text, String command) {
        return Component.literal(text).withStyle(s -> s.withColor(0x80DB80)
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(command)));
    }

    /**
     * Appends one JSON line per event to runs/<run>.jsonl, creating folders as needed. IO errors
     * reach the caller.
     */
    private static void record(UUID run, String event, Map<String, ?> data) throws IOException {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("wave-defense/runs/" + run + ".jsonl");
        Files.createDirectories(path.getParent());
        Files.writeString(path, ArenaCombatLog.JSON.toJson(Map.of("event", event, "run", run,
                "tick", server.getTickCount(), "utcMillis", clock.getAsLong(), "data", data)) + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Registers oleadas (which opens the menu) with salir, recompensa and jugar. Under jugar there
     * is one literal per difficulty id, plus three extra literals that are passed to enqueue() as
     * ids.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("oleadas")
                .executes(c -> menu(c.getSource().getPlayerOrException()))
                .then(Commands.literal("salir").executes(c -> leave(c.getSource().getPlayerOrException())))
                .then(Commands.literal("recompensa")
                        .executes(c -> claim(c.getSource().getPlayerOrException())));
        LiteralArgumentBuilder<CommandSourceStack> play = Commands.literal("jugar");
        for (WaveRules.Difficulty difficulty : WaveRules.Difficulty.values())
            play.then(Commands.literal(difficulty.id)
                    .executes(c -> enqueue(c.getSource().getPlayerOrException(), difficulty.id)));
        for (String alias : List.of("facil", "normal", "dificil"))
            play.then(Commands.literal(alias).executes(c ->
                    enqueue(c.getSource().getPlayerOrException(), alias)));
        d.register(root.then(play));
    }

    /**
     * Mutable state of one running round. Its id names the ledger reservations, the run tag on
     * enemies and the journal file.
     */
    private static final class Round {
        final UUID id = UUID.randomUUID();
        final WaveRules.Difficulty difficulty;
        final int slot;
        final long end;
        final LinkedHashSet<UUID> players = new LinkedHashSet<>();
        /**
         * Tracked enemy UUID mapped to spawn index, in spawn order.
         */
        final LinkedHashMap<UUID, Integer> enemies = new LinkedHashMap<>();
        /**
         * Enemies whose death died() observed; consulted once their entity is gone.
         */
        final Set<UUID> killed = new HashSet<>();
        int entrants;
        int wave;
        int risks;
        /**
         * Tick when the next wave spawns, or -1 while a wave is in progress.
         */
        long next;
        long waveDeadline;
        final WaveTactics.State tactics = new WaveTactics.State();

        /**
         * The first wave is due PREPARE_TICKS after creation, and the round must end within
         * difficulty.minutes × 1200 ticks.
         */
        Round(WaveRules.Difficulty difficulty, int slot, long tick) {
            this.difficulty = difficulty;
            this.slot = slot;
            next = tick + PREPARE_TICKS;
            end = tick + difficulty.minutes * 1200L;
        }
    }
}
