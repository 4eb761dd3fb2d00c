/*
 * Runs a queued elimination race in a dedicated dimension, where each floor tile a player steps on
 * vanishes a few ticks later. Players join a first-come queue through /tntrun. Every server tick,
 * tick() restores players whose profile is held, prunes ineligible queue entries and advances the
 * active round. Once enough players have waited past the deadline, begin() captures each entrant's
 * profile in the journal, strips them and teleports them to a start spot. All state is static and
 * shared: start() must run first, and tick() does nothing until configure() has supplied the
 * platform.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.official.OfficialLobbyLayout;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Modo oficial de corre y salta sobre cuatro capas de suelo efímero. */
public final class TntRun {
    /**
     * At 20 ticks per second, QUEUE_TICKS is 200 ticks (10 s), START_TICKS is 100 ticks (5 s), and
     * ROUND_TICKS is 6000 ticks (5 minutes).
     */
    public static final int MIN_PLAYERS = 2, MAX_PLAYERS = 12;
    public static final int QUEUE_TICKS = 20 * 10, START_TICKS = 20 * 5;
    public static final int TILE_TICKS = 7, ROUND_TICKS = 20 * 300;

    private static MinecraftServer server;
    private static ArenaPlatform platform;
    private static ArenaJournal journal;
    /**
     * ready becomes true only when start() completes every check; failed latches until the next
     * start() and makes ready() false.
     */
    private static boolean ready, failed;
    /**
     * A negative deadline means no queue countdown is running.
     */
    private static long queueDeadline = -1;
    private static Round round;
    private static final LinkedHashSet<UUID> queue = new LinkedHashSet<>();
    /**
     * Maps a player to the tick at or after which tick() restores their profile; the entry is
     * acted on only while the player is borrowed and not in a round.
     */
    private static final Map<UUID, Long> recover = new java.util.HashMap<>();
    /**
     * mutating marks players whose state equip() or restore() is rewriting, so isolated() reports
     * false meanwhile; hints records who already saw the pedestal prompt, so it shows once per
     * approach.
     */
    private static final Set<UUID> mutating = new HashSet<>(), hints = new HashSet<>();
    private static final Logger LOG = LoggerFactory.getLogger("ForestTntRun");

    private TntRun() {}
    static void configure(ArenaPlatform value) { platform = value; }

    /**
     * Clears all state, then reopens the journal so interrupted rounds can be recovered even when
     * the mode itself ends up disabled.
     */
    static void start(MinecraftServer value) {
        server = value;
        ready = false; failed = false; round = null; journal = null; queueDeadline = -1;
        queue.clear(); recover.clear(); mutating.clear(); hints.clear();
        try {
            journal = new ArenaJournal(server, "tnt-run");
            // Pending entries are profiles captured but never restored, so each owner is scheduled
            // for restoration 3 ticks later.
            for (ArenaJournal.Entry entry : journal.pending())
                recover.put(entry.player(), server.getTickCount() + 3L);
            Path logs = server.getWorldPath(LevelResource.ROOT).resolve("tnt-run/rounds");
            Files.createDirectories(logs);
            // distinct() gives each unfinished round exactly one round_aborted line, however many
            // players it held.
            for (UUID id : journal.pending().stream().map(ArenaJournal.Entry::match).distinct().toList())
                Files.writeString(logs.resolve(id + ".jsonl"),
                        ArenaCombatLog.JSON.toJson(Map.of("event", "round_aborted", "reason", "SERVER_RESTART", "round", id)) +
                                "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            // The lobby property must be explicitly true, while the tntrun property defaults to
            // true; either one disabling returns with ready still false.
            if (!Boolean.getBoolean("braritec.official.lobby.enabled") ||
                    !Boolean.parseBoolean(System.getProperty("braritec.official.tntrun.enabled", "true"))) return;
            if (!ArenaHostPolicy.allowed(server))
                throw new IOException("TNTRUN requiere un servidor autorizado o privado autenticado");
            ServerLevel world = server.getLevel(TntRunWorld.LEVEL);
            if (world == null) throw new IOException("Falta la dimensión official_tntrun");
            TntRunWorld.reset(world);
            ServerLevel hub = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse("braritec_rpg:official_lobby")));
            if (hub != null) TntRunWorld.pedestal(hub);
            ready = true;
            LOG.info("TNTRUN listo: 2–12 jugadores, cuatro capas; registros en {}",
                    server.getWorldPath(LevelResource.ROOT).resolve("tnt-run"));
        } catch (Exception e) { fail(e); }
    }

    public static boolean ready() { return ready && !failed; }
    public static boolean borrowed(ServerPlayer p) {
        // A journal entry means the player's real profile is held away from them.
        return p != null && journal != null && journal.get(p.getUUID()) != null; }
    /**
     * Players being equipped or restored are not isolated, so death prevention does not interfere
     * with those steps.
     */
    public static boolean isolated(ServerPlayer p) { return borrowed(p) && !mutating.contains(p.getUUID()); }
    public static boolean participant(ServerPlayer p) {
        return p != null && round != null && round.players.contains(p.getUUID()); }
    /**
     * A racer is alive and past the start countdown, so players pinned at their start spots do not
     * count.
     */
    public static boolean racing(ServerPlayer p) {
        return participant(p) && round.alive.contains(p.getUUID()) &&
                server.getTickCount() >= round.start; }
    public static boolean queued(ServerPlayer p) { return queue.contains(p.getUUID()); }
    public static int remaining() { return round == null ? 0 : round.alive.size(); }
    public static long startTick() { return round == null ? -1 : round.start; }
    /**
     * Once a journal exists, it decides what gets saved in place of the live data for players
     * whose profile it holds.
     */
    public static CompoundTag savedProfile(ServerPlayer p, CompoundTag live) {
        return journal == null ? live : journal.saveOverride(p, live); }

    public static boolean course(ServerPlayer p) { return p != null && TntRunWorld.managed(p.level()); }

    private static void say(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal(text)); }
    private static Component link(String name, String command) {
        return Component.literal(name).withStyle(s -> s.withColor(0xF4B04E)
                .withClickEvent(new ClickEvent.RunCommand(command)));
    }

    public static int menu(ServerPlayer p) {
        if (!ClassArena.lobby(p)) {
            say(p, "Elige TNTRUN desde el lobby. /tntrun salir para abandonar.");
            return 0;
        }
        say(p, "TNTRUN · corre y salta: el suelo desaparece al pisarlo. Cuatro capas; gana el último en pie. Sin golpes, equipo ni saltos extra.");
        if (!ready()) {
            say(p, "TNTRUN no está disponible; administración puede revisar el registro del servidor.");
            return 0;
        }
        // Seconds are rounded up with (deadline - tick + 19) / 20; for example, 21 ticks left
        // gives 40 / 20 = 2 s.
        say(p, "En cola: " + queue.size() + " jugadores; 12 plazas por ronda. Mínimo dos. " +
                (round != null ? "Hay una ronda en curso." : queueDeadline < 0 ? "Esperando jugadores." :
                "Salida en " + Math.max(0, (queueDeadline - server.getTickCount() + 19) / 20) + " s."));
        p.sendSystemMessage(link(queued(p) ? "[Salir de la cola]" : "[Jugar TNTRUN]",
                queued(p) ? "/tntrun salir" : "/tntrun jugar"));
        return 1;
    }

    /**
     * Requires a live, connected lobby player who is authorized, not busy in the class arena or a
     * private room, and whose state the journal can capture.
     */
    private static boolean eligible(ServerPlayer p) {
        return p != null && p.isAlive() && p.connection.isAcceptingMessages() && ClassArena.lobby(p) &&
                platform.authorized(p) && !ClassArena.isolated(p) && !ClassArena.participant(p) &&
                ArenaJournal.canCapture(p) && !PrivateRooms.reserved(p);
    }

    public static int enqueue(ServerPlayer p) {
        if (!ready()) { say(p, "TNTRUN no está disponible."); return 0; }
        if (!eligible(p)) { say(p, "Entra desde el lobby, sin otra partida, con el cursor vacío y sin pasajeros."); return 0; }
        // The cap of 96 applies only to new joiners, so a player already queued still reaches the
        // menu.
        if (!queued(p) && queue.size() >= 96) { say(p, "La cola de TNTRUN está llena."); return 0; }
        if (queued(p)) return menu(p);
        // Leaving the other queues first keeps a player queued in only one mode at a time.
        ClassArena.leaveQueue(p);
        platform.leaveOtherQueue(p);
        queue.add(p.getUUID());
        ModeSkill.queued("tntrun", p.getUUID());
        p.sendSystemMessage(SupporterService.queueRule());
        say(p, "TNTRUN seleccionado. Tu equipo se guardará al comenzar y volverá al salir. /tntrun salir para cancelar.");
        return 1;
    }
    public static void leaveQueue(ServerPlayer p) { queue.remove(p.getUUID()); ModeSkill.removed(p.getUUID()); }

    public static int leave(ServerPlayer p) {
        leaveQueue(p);
        // Eliminating before removing from players logs the exit while the player is still on the
        // roster; removal then stops finish() from rescheduling them.
        if (participant(p)) {
            eliminate(p.getUUID(), "LEFT");
            round.players.remove(p.getUUID());
            recover.put(p.getUUID(), server.getTickCount() + 2L);
            say(p, "Has salido de TNTRUN. Recuperando tu personaje…");
        } else say(p, "Has salido de la cola de TNTRUN.");
        return 1;
    }

    /**
     * A reconnecting player whose profile is still held gets restored 3 ticks after joining.
     */
    static void join(ServerPlayer p) {
        if (borrowed(p)) recover.put(p.getUUID(), server.getTickCount() + 3L);
    }

    static void disconnect(ServerPlayer p) {
        leaveQueue(p); hints.remove(p.getUUID());
        if (participant(p)) {
            eliminate(p.getUUID(), "DISCONNECTED");
            round.players.remove(p.getUUID());
            recover.put(p.getUUID(), server.getTickCount() + 3L);
        }
    }

    /**
     * Ignores any server other than the one passed to start(); ends a live round, then restores
     * every online player.
     */
    static void stop(MinecraftServer s) {
        if (server != s) return;
        if (round != null) finish(null, "SERVER_STOP");
        for (ServerPlayer p : java.util.List.copyOf(s.getPlayerList().getPlayers())) restore(p);
        ready = false;
    }

    /**
     * Runs once per server tick: restores and hints first, then queue pruning, then the round,
     * then queue start-up.
     */
    static void tick(MinecraftServer s) {
        if (server != s || platform == null) return;
        long tick = s.getTickCount();
        for (ServerPlayer p : java.util.List.copyOf(s.getPlayerList().getPlayers())) {
            // getOrDefault with tick + 1 means a player with no scheduled entry is never restored
            // here.
            if (borrowed(p) && !participant(p) &&
                    tick >= recover.getOrDefault(p.getUUID(), tick + 1)) restore(p);
            if (ready() && ClassArena.lobby(p) && OfficialLobbyLayout.nearPedestal(p.getX(), p.getY(), p.getZ(),
                    OfficialLobbyLayout.TNTRUN)) {
                if (hints.add(p.getUUID()))
                    p.sendSystemMessage(Component.literal("TNTRUN · usa el pedestal de TNT"), true);
            } else hints.remove(p.getUUID());
        }
        // A failed round is closed here, because the return below would otherwise leave it running
        // forever.
        if (failed && round != null) finish(null, "SERVICE_FAILURE");
        if (!ready()) return;
        // An offline player resolves to null and fails eligible(), so disconnected or busy entries
        // drop out and their skill queue entry is removed too.
        queue.removeIf(id -> {
            boolean remove = !eligible(player(id));
            if (remove) ModeSkill.removed(id);
            return remove;
        });

        if (round != null) {
            Round current = round;
            // Iterates a copy because eliminate() and the removals below change the sets.
            for (UUID id : java.util.List.copyOf(current.players)) {
                ServerPlayer p = player(id);
                if (p == null) { eliminate(id, "DISCONNECTED"); current.players.remove(id); continue; }
                if (!platform.authorized(p)) {
                    eliminate(id, "ADMISSION_REVOKED"); current.players.remove(id);
                    recover.put(id, tick + 2); continue;
                }
                if (current.alive.contains(id)) {
                    // Alive players are eliminated outside the box |x| <= 15, |z| <= 15, 70 <= y
                    // <= 100, or when they leave the managed dimension.
                    if (!course(p) || p.getY() < 70 || Math.abs(p.getX()) > 15 ||
                            Math.abs(p.getZ()) > 15 || p.getY() > 100) {
                        eliminate(id, "FELL_OR_LEFT_COURSE"); continue;
                    }
                    fairMovement(p);
                    // During the countdown, racers are held at their assigned spots and their
                    // velocity is cleared.
                    if (tick < current.start) {
                        Vec3 pos = current.starts.get(id);
                        p.teleportTo(p.level(), pos.x, pos.y, pos.z, Set.of(),
                                p.getYRot(), p.getXRot(), false);
                        p.setDeltaMovement(Vec3.ZERO);
                        // The countdown rounds up; with 100 ticks left, (100 + 19) / 20 gives 5.
                        if (tick % 20 == 0) say(p, "TNTRUN comienza en " +
                                ((current.start - tick + 19) / 20) + "…");
                    } else markFootprint(p, tick);
                } else if (!course(p) || p.getY() < 64 || p.getY() > 116 ||
                        p.distanceToSqr(0.5, 102, 0.5) > 1600) observe(p);
                if (tick % 20 == 0) p.sendSystemMessage(Component.literal("TNTRUN · quedan " +
                        current.alive.size() + " · " + Math.max(0, (current.end - tick + 19) / 20) + " s"),
                        true);
            }
            // One survivor wins; if nobody is left, the result is a draw with a null winner.
            if (current.alive.size() <= 1)
                finish(current.alive.isEmpty() ? null : current.alive.iterator().next(), "LAST_STANDING");
            else if (tick >= current.end) finish(null, "TIME_LIMIT_DRAW");
            else {
                // The exact-equality test fires once, on the tick the race opens.
                if (tick == current.start) {
                    event("round_started", Map.of());
                    for (UUID id : current.players) if (player(id) != null)
                        say(player(id), "¡Corre! El suelo ya desaparece.");
                }
                // Removes every tile whose due tick has passed and counts it toward tilesRemoved
                // in the final event.
                Iterator<Map.Entry<BlockPos, Long>> it = current.tiles.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<BlockPos, Long> entry = it.next();
                    if (entry.getValue() <= tick) {
                        TntRunWorld.remove(s.getLevel(TntRunWorld.LEVEL), entry.getKey());
                        it.remove(); current.removed++;
                    }
                }
                // A write failure closes the service and ends the round as LOG_FAILURE.
                if (tick % 20 == 0) {
                    try { current.log.flush(); } catch (IOException e) {
                        fail(e); finish(null, "LOG_FAILURE");
                    }
                }
            }
        }

        // Because finish() clears round, the next queue can start arming in the same tick a round
        // ends.
        if (round == null && ready()) {
            if (queue.size() < MIN_PLAYERS) { queueDeadline = -1; return; }
            // The first time the minimum is reached, a 10 s countdown starts; a full queue cuts it
            // to at most 1 s.
            if (queueDeadline < 0) queueDeadline = tick + QUEUE_TICKS;
            if (queue.size() >= MAX_PLAYERS) queueDeadline = Math.min(queueDeadline, tick + 20);
            if (tick % 20 == 0) for (UUID id : queue) if (player(id) != null)
                player(id).sendSystemMessage(Component.literal("TNTRUN · " + queue.size() +
                        " jugadores · salida en " + Math.max(0, (queueDeadline - tick + 19) / 20) + " s"), true);
            if (tick >= queueDeadline) begin();
        }
    }

    /**
     * The deadline is reset even when no match is chosen, so a fresh countdown arms on the next
     * tick if the queue still holds enough players.
     */
    private static void begin() {
        SkillMatching.Match chosen = ModeSkill.select("tntrun", queue, MIN_PLAYERS, MAX_PLAYERS, false);
        queueDeadline = -1;
        if (chosen != null) {
            begin(chosen.ids().stream().map(TntRun::player).toList());
            // round stays null if begin failed, so only a round that actually started is marked
            // rated.
            if (round != null) round.rated = true;
            chosen.ids().forEach(ModeSkill::removed);
        }
    }

    /**
     * Starts only with 2–12 distinct, all-eligible entrants and no round running; returns true
     * only if every entrant ended up in the round.
     */
    public static boolean privateStart(List<ServerPlayer> entrants) {
        if (ready() && round == null && entrants.size() >= MIN_PLAYERS &&
                entrants.size() <= MAX_PLAYERS &&
                entrants.stream().map(Entity::getUUID).distinct().count() == entrants.size() &&
                !entrants.stream().anyMatch(p -> !eligible(p))) {
            begin(entrants);
            return round != null && entrants.stream().allMatch(TntRun::participant);
        }
        return false;
    }

    /**
     * Profiles are captured before the log opens, and round is published only after the log
     * exists, so an earlier failure leaves round null.
     */
    private static void begin(List<ServerPlayer> entrants) {
        Round next = new Round(UUID.randomUUID(), server.getTickCount() + START_TICKS);
        try {
            TntRunWorld.reset(server.getLevel(TntRunWorld.LEVEL));
            for (ServerPlayer p : entrants) {
                journal.capture(p, next.id);
                next.players.add(p.getUUID());
                next.ratedPlayers.add(p.getUUID());
                next.alive.add(p.getUUID());
            }
            Path logs = server.getWorldPath(LevelResource.ROOT).resolve("tnt-run/rounds");
            Files.createDirectories(logs);
            // CREATE_NEW makes an existing file for this round id an error rather than appending
            // to it.
            next.log = Files.newBufferedWriter(logs.resolve(next.id + ".jsonl"),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            round = next;
            event("round_prepared", Map.of("course", "tntrun-classic-1", "players",
                    next.players, "tileDelayTicks", TILE_TICKS,
                    "durationTicks", ROUND_TICKS, "rewards", false));
            // An entrant's index and the entrant count choose their start spot, which tick() later
            // uses to pin them during the countdown.
            for (int i = 0; i < entrants.size(); i++) {
                ServerPlayer p = entrants.get(i);
                queue.remove(p.getUUID());
                Vec3 pos = TntRunWorld.start(i, entrants.size());
                next.starts.put(p.getUUID(), pos);
                equip(p, pos);
            }
        } catch (Exception e) {
            fail(e);
            if (round != null) finish(null, "ADMISSION_FAILURE");
            for (ServerPlayer p : entrants) if (borrowed(p)) {
                queue.remove(p.getUUID()); recover.put(p.getUUID(), 0L); restore(p);
            }
        }
    }

    /**
     * Wipes inventory, equipment, cooldowns, experience and effects, sets adventure mode with
     * invulnerability, then teleports; a failed teleport throws into begin()'s catch.
     */
    private static void equip(ServerPlayer p, Vec3 pos) {
        mutating.add(p.getUUID());
        try {
            BondService.disconnect(p); p.closeContainer();
            p.stopUsingItem(); p.removeAllEffects(); p.getInventory().clearContent();
            for (EquipmentSlot slot : EquipmentSlot.values())
                p.setItemSlot(slot, ItemStack.EMPTY);
            ((ArenaCooldownAccess) p.getCooldowns()).forestArenaRestore(new CompoundTag());
            platform.resetTransientCombat(p);
            p.experienceLevel = 0; p.totalExperience = 0; p.experienceProgress = 0;
            p.setAbsorptionAmount(0); p.clearFire(); p.resetFallDistance();
            platform.prepareRace(p); ArenaNativeState.normalize(p); p.setGameMode(GameType.ADVENTURE); p.setPermanentlyInvulnerable(true);
            p.setHealth(p.getMaxHealth());
            if (!p.teleportTo(server.getLevel(TntRunWorld.LEVEL), pos.x, pos.y, pos.z,
                    Set.of(), 0, 0, false))
                throw new IllegalStateException("TNTRUN teleport failed");
            p.setDeltaMovement(Vec3.ZERO);
            p.inventoryMenu.broadcastFullState(); p.onUpdateAbilities();
        } finally { mutating.remove(p.getUUID()); }
    }

    /**
     * Applied every tick to alive racers: strips every attribute modifier except vanilla sprinting
     * speed, resets base values, refills food and health, and removes flight.
     */
    private static void fairMovement(ServerPlayer p) {
        p.removeAllEffects(); p.clearFire(); p.setTicksFrozen(0); p.resetFallDistance();
        p.setPermanentlyInvulnerable(true);
        if (p.gameMode() != GameType.ADVENTURE) p.setGameMode(GameType.ADVENTURE);
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            var holder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
            var instance = p.getAttribute(holder);
            if (instance == null) continue;
            for (AttributeModifier modifier : java.util.List.copyOf(instance.getModifiers()))
                if (!holder.equals(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) ||
                        !modifier.id().equals(Identifier.parse("minecraft:sprinting")))
                    instance.removeModifier(modifier.id());
            p.getAttributes().resetBaseValue(holder);
        }
        p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(20);
        p.setHealth(p.getMaxHealth()); p.setNoGravity(false);
        if (p.getAbilities().flying || p.getAbilities().mayfly) {
            p.getAbilities().flying = false; p.getAbilities().mayfly = false;
            p.onUpdateAbilities();
        }
    }

    /**
     * Only a grounded player marks tiles, and only on a level that TntRunWorld.floor accepts.
     */
    private static void markFootprint(ServerPlayer p, long tick) {
        if (!p.onGround()) return;
        AABB box = p.getBoundingBox();
        // Sampling 0.01 below the feet selects the block the player stands on, rather than the air
        // block they occupy.
        int y = (int) Math.floor(p.getY() - 0.01);
        if (!TntRunWorld.floor(y)) return;
        // The box is shrunk by 0.001 so an edge lying exactly on a block boundary does not claim
        // the neighbor; a box from 3.7 to 4.3 covers columns 3 and 4.
        for (int x = (int) Math.floor(box.minX + 0.001); x <= (int) Math.floor(box.maxX - 0.001); x++)
            for (int z = (int) Math.floor(box.minZ + 0.001); z <= (int) Math.floor(box.maxZ - 0.001); z++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (TntRunWorld.intact(p.level(), pos))
                    round.tiles.putIfAbsent(pos, tick + TILE_TICKS);
            }
    }

    /**
     * Returns early unless the player is still alive in a round, so repeated calls log a single
     * elimination.
     */
    private static void eliminate(UUID id, String reason) {
        if (round == null || !round.alive.remove(id)) return;
        event("eliminated", Map.of("player", id, "reason", reason, "remaining", round.alive.size()));
        ServerPlayer p = player(id);
        if (p != null) {
            say(p, "Eliminado. Puedes observar o volver con /tntrun salir.");
            observe(p);
        }
    }

    /**
     * Only isolated players are caught: health stays at 1 and the player is eliminated instead of
     * dying.
     */
    public static boolean preventDeath(ServerPlayer p) {
        if (!isolated(p)) return false;
        p.setHealth(1); eliminate(p.getUUID(), "DEATH_PREVENTED"); return true;
    }

    /**
     * Spectators are placed above the course center, looking down at 45 degrees.
     */
    private static void observe(ServerPlayer p) {
        p.setGameMode(GameType.SPECTATOR); p.setPermanentlyInvulnerable(true);
        p.teleportTo(server.getLevel(TntRunWorld.LEVEL), 0.5, 102, 0.5, Set.of(), 0, 45, false);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The rating is recorded only for a rated round that got past its countdown and ended
     * naturally; sides follow ratedPlayers order, and a draw passes -1.
     */
    private static void finish(UUID winner, String reason) {
        if (round == null) return;
        Round done = round;
        if (done.rated && server.getTickCount() >= done.start &&
                Set.of("LAST_STANDING", "TIME_LIMIT_DRAW").contains(reason)) {
            Map<UUID, Integer> sides = new java.util.HashMap<>();
            // ratedPlayers never shrinks, so players who left or disconnected still count as rated
            // losers.
            int index = 0; for (UUID id : done.ratedPlayers) sides.put(id, index++);
            ModeSkill.result(done.id, "tntrun", sides, winner == null ? -1 : sides.get(winner));
        }
        event("round_finished", Map.of("winner", winner == null ? "DRAW" : winner.toString(),
                "reason", reason, "tilesRemoved", done.removed));
        // round is cleared after the final event, because event() writes nothing once round is
        // null.
        try { done.log.close(); } catch (IOException e) { fail(e); }
        round = null;
        for (UUID id : done.players) {
            // Every remaining player gets restored two ticks later, through tick().
            recover.put(id, server.getTickCount() + 2L);
            ServerPlayer p = player(id);
            if (p != null) {
                p.setPermanentlyInvulnerable(true);
                say(p, winner == null ? "TNTRUN terminado en empate." : winner.equals(id) ?
                        "¡Has ganado TNTRUN!" : "Ganador de TNTRUN: " +
                        (player(winner) == null ? winner : player(winner).getGameProfile().name()));
            }
        }
    }

    /**
     * For a player with no held profile, only the schedule entry is dropped.
     */
    private static void restore(ServerPlayer p) {
        if (!borrowed(p)) { recover.remove(p.getUUID()); return; }
        mutating.add(p.getUUID());
        try {
            journal.restore(p, platform);
            recover.remove(p.getUUID());
            say(p, "TNTRUN: personaje e inventario recuperados.");
        } catch (Exception e) {
            fail(e);
            p.connection.disconnect(Component.literal("Tu personaje está guardado. Recuperación de TNTRUN pendiente; consulta a administración."));
        } finally { mutating.remove(p.getUUID()); }
    }

    /**
     * Each event is written as one JSON line and flushed immediately; calls with no open round are
     * ignored.
     */
    private static void event(String type, Map<String, ?> details) {
        if (round == null || round.log == null) return;
        try {
            round.log.write(ArenaCombatLog.JSON.toJson(Map.of("event", type, "tick",
                    server.getTickCount(), "round", round.id, "data", details)));
            round.log.newLine(); round.log.flush();
        } catch (IOException e) { fail(e); }
    }

    /**
     * Latches failure until the next start(), so ready() stays false and new rounds cannot begin.
     */
    private static void fail(Exception e) {
        failed = true;
        LOG.error("TNTRUN cerrado: fallo de configuración o recuperación; registros conservados.", e);
    }

    private static ServerPlayer player(UUID id) { return server.getPlayerList().getPlayer(id); }
    /**
     * Registers /tntrun (menu), /tntrun jugar (join the queue) and /tntrun salir (leave the queue
     * or round).
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("tntrun")
            .executes(c -> menu(c.getSource().getPlayerOrException()))
            .then(Commands.literal("jugar").executes(c -> enqueue(c.getSource().getPlayerOrException())))
            .then(Commands.literal("salir").executes(c -> leave(c.getSource().getPlayerOrException()))));
    }

    /**
     * The end tick is start + 6000. players shrinks as people leave, alive is the subset still
     * racing, and ratedPlayers keeps the roster the round started with.
     */
    private static final class Round {
        final UUID id; final long start, end;
        final LinkedHashSet<UUID> players = new LinkedHashSet<>(), alive = new LinkedHashSet<>(),
                ratedPlayers = new LinkedHashSet<>();
        final Map<UUID, Vec3> starts = new java.util.HashMap<>();
        final LinkedHashMap<BlockPos, Long> tiles = new LinkedHashMap<>();
        BufferedWriter log; int removed; boolean rated;
        Round(UUID id, long start) { this.id = id; this.start = start; this.end = start + ROUND_TICKS; }
    }
}
