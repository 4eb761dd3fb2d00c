/*
 * Keeps invite-code rooms that hold lobby players out of the public queues and hand the group to a
 * game mode once every member has toggled Listo and the host launches. All state is static: ROOMS
 * indexes rooms by code and MEMBERS maps each player to the single room holding them, so every
 * membership change must update both together. start must run before any room method or tick,
 * because player lookups, now() and eligibility all read the server; configure supplies the
 * platform used for authorization, duels and the other queue. tick runs every server tick to end
 * finished matches, drop offline or ineligible members and close idle rooms, and commands binds
 * the /sala subcommands to these methods.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.industry.season.SeasonService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Private rooms reserve players outside the public queues and start a mode
 * only once every member has confirmed Listo.
 */
public final class PrivateRooms {

  /**
   * Draws room codes; join admits anyone who knows a code unless they were kicked from that room.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * min and max bound the member count; join checks only max, and launch checks both. terms is the
   * text shown to members in show.
   */
  public record Mode(String id, String label, int min, int max, String terms) {}

  /**
   * Mutable room state. While the room exists, host is kept pointing at a member by remove and
   * tick. ready is emptied by changed() whenever membership or configuration changes, so launch
   * always needs fresh confirmations. excluded lasts for the room's whole life, and teams holds
   * only explicit picks, stored as 0 or 1.
   */
  private static final class Room {

    String code;
    UUID host;
    final Mode mode;
    String option;
    /**
     * True from a successful launch until tick sees that no online member is still in a game.
     */
    boolean running;
    /**
     * Set once by close(Room) so a second close of the same room returns at once.
     */
    boolean closing;
    /**
     * Tick of the last join, toggle or change; tick closes the room once now() is IDLE_TICKS past
     * it.
     */
    long touched;
    final LinkedHashSet<UUID> members = new LinkedHashSet<>();
    final LinkedHashSet<UUID> ready = new LinkedHashSet<>();
    final Set<UUID> excluded = new HashSet<>();
    final Map<UUID, String> kits = new HashMap<>();
    final Map<UUID, Integer> teams = new HashMap<>();

    /**
     * Does not add the host to members; create calls add right after registering the room.
     */
    Room(final String code, final ServerPlayer host, final Mode mode, final String option) {
      this.code = code;
      this.host = host.getUUID();
      this.mode = mode;
      this.option = option;
      this.touched = now();
    }
  }

  private static ArenaPlatform platform;
  private static MinecraftServer server;
  /**
   * Insertion order keeps tick walking rooms in creation order.
   */
  private static final Map<String, Room> ROOMS = new LinkedHashMap<>();
  /**
   * A player belongs to at most one room; reserved() and every command lookup go through this map.
   */
  private static final Map<UUID, Room> MEMBERS = new HashMap<>();
  /**
   * Tick at which a player may next try a code or send an invite; join and invite share one entry
   * per player, so each blocks the other.
   */
  private static final Map<UUID, Long> ATTEMPTS = new HashMap<>();
  /**
   * Members of a room inside launch's start call; for them reserved() returns false and
   * launchingWaves() can return true until the finally block clears them.
   */
  private static final Set<UUID> LAUNCHING = new HashSet<>();
  /**
   * Thirty-two symbols, so an eight-character code has 32^8, about 1.1 trillion, values.
   */
  private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  /**
   * At 20 ticks a second this is the 15 minutes named in the idle-close message.
   */
  private static final long IDLE_TICKS = 18_000L;

  public static void configure(final ArenaPlatform configured) {
    platform = configured;
  }

  /**
   * Clears every map so nothing carries over from an earlier server instance.
   */
  public static void start(final MinecraftServer started) {
    server = started;
    ROOMS.clear();
    MEMBERS.clear();
    LAUNCHING.clear();
    ATTEMPTS.clear();
  }

  public static void stop() {
    ROOMS.clear();
    MEMBERS.clear();
    LAUNCHING.clear();
    ATTEMPTS.clear();
  }

  /**
   * True only inside launch's start window, for a waiting oleadas room.
   */
  public static boolean launchingWaves(final ServerPlayer player) {
    return LAUNCHING.contains(player.getUUID()) && preparingWaves(player);
  }

  public static boolean preparingWaves(final ServerPlayer player) {
    final Room room = player == null ? null : MEMBERS.get(player.getUUID());
    return room != null && !room.running && room.mode.id.equals("oleadas");
  }

  /**
   * False during the launch window even though the player is still mapped to a room.
   */
  public static boolean reserved(final ServerPlayer player) {
    return player != null && MEMBERS.containsKey(player.getUUID()) && !LAUNCHING.contains(player.getUUID());
  }

  /**
   * Returns an empty string when the player has no room.
   */
  public static String code(final ServerPlayer player) {
    final Room room = MEMBERS.get(player.getUUID());
    return room == null ? "" : room.code;
  }

  public static boolean running(final ServerPlayer player) {
    final Room room = MEMBERS.get(player.getUUID());
    return room != null && room.running;
  }

  /**
   * Strips one leading slash, then accepts the plain or minecraft-namespaced name; a space or the
   * end must follow, so "/sala entrar X" matches and "salas" does not.
   */
  public static boolean roomCommand(final String raw) {
    final String stripped = raw.strip().replaceFirst("^/", "");
    return stripped.equals("sala") || stripped.startsWith("sala ")
        || stripped.equals("minecraft:sala") || stripped.startsWith("minecraft:sala ");
  }

  /**
   * Rebuilt on every call; duelos is listed only when the platform supports private duels, so
   * mode("duelos") is null otherwise and create refuses it.
   */
  public static List<Mode> modes() {
    final List<Mode> result = new ArrayList<>();
    for (final AdventureMode mode : AdventureMode.values()) {
      result.add(new Mode(mode.id, mode.label, mode.minimum, mode.maximum,
          "Equipo prestado. Sin premios transferibles ni MMR."));
    }
    result.add(new Mode("clases", "Arena de clases 1v1", 2, 2,
        "Cada jugador elige clase. Equipo prestado; sin premios ni MMR."));
    result.add(new Mode("tntrun", "TNTRUN", 2, 12, "Equipo guardado. Sin premios ni MMR."));
    result.add(new Mode("oleadas", "Oleadas", 1, 4,
        "Equipo propio: se desgasta y gasta consumibles. Entrada diaria y desbloqueos normales; recompensa normal al vencer."));
    result.add(new Mode("skyblock", "SkyBlock cooperativo", 1, 4,
        "Isla persistente del anfitrión. Construcción y almacén compartidos mientras dura la sesión; cada jugador conserva su perfil SkyBlock separado de Survival. Si sale el anfitrión, regresan todos."));
    if (platform != null && platform.privateDuelsSupported()) {
      result.add(new Mode("duelos", "Duelo con equipo propio", 2, 2,
          "Equipo propio y consumibles reales. Sin cambios de MMR en salas privadas."));
    }
    return List.copyOf(result);
  }

  /**
   * Linear search over modes(); null for an unknown id.
   */
  private static Mode mode(final String id) {
    return modes().stream().filter(mode -> mode.id.equals(id)).findFirst().orElse(null);
  }

  /**
   * False until both start and configure have run; otherwise the player must be online,
   * authorized, in the lobby and free of every other activity and pending state.
   */
  private static boolean eligible(final ServerPlayer player) {
    return server != null && platform != null && player != null && player.isAlive()
        && player.connection.isAcceptingMessages() && platform.authorized(player)
        && ClassArena.lobby(player) && !ClassArena.borrowedProfile(player)
        && !ClassArena.participant(player) && !WaveDefense.engaged(player)
        && !PrisonService.restricted(player) && !SupporterAdmission.waiting(player)
        && !SeasonService.pending(player) && ArenaJournal.canCapture(player);
  }

  /**
   * Server tick count, or 0 before start.
   */
  private static long now() {
    return server == null ? 0L : server.getTickCount();
  }

  /**
   * Draws eight random symbols and retries while the code is already a key in ROOMS, so a live
   * room never shares another's code.
   */
  private static String fresh() {
    String code;
    do {
      final StringBuilder builder = new StringBuilder();
      for (int index = 0; index < 8; index++) {
        builder.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
      }
      code = builder.toString();
    } while (ROOMS.containsKey(code));
    return code;
  }

  private static void unqueue(final ServerPlayer player) {
    ClassArena.leaveQueue(player);
    platform.leaveOtherQueue(player);
  }

  /**
   * Takes the player out of both public queues first, gives the default kit, then changed() clears
   * every ready mark so all members must reconfirm with the new member present.
   */
  private static void add(final Room room, final ServerPlayer player) {
    unqueue(player);
    room.members.add(player.getUUID());
    room.kits.put(player.getUUID(), "espada");
    MEMBERS.put(player.getUUID(), room);
    changed(room);
  }

  private static void changed(final Room room) {
    room.ready.clear();
    room.touched = now();
  }

  /**
   * Rejects unknown modes, ineligible players and anyone already in a room, then caps open rooms
   * at 32. Only oleadas has its option checked; other modes keep it unused. The room goes into
   * ROOMS before add so MEMBERS never points at an unregistered room.
   */
  public static int create(final ServerPlayer player, final String id, final String option) {
    final Mode mode = mode(id);
    if (mode == null || !eligible(player) || reserved(player)) {
      return say(player, "Crea la sala desde el lobby, fuera de otra actividad o sala. /sala muestra las modalidades.");
    }
    if (ROOMS.size() >= 32) {
      return say(player, "Hay demasiadas salas abiertas. Prueba de nuevo cuando se libere una.");
    }
    if (id.equals("oleadas") && WaveRules.find(option) == null) {
      return say(player, "La dificultad de Oleadas debe ser de 1 a 10.");
    }
    final Room room = new Room(fresh(), player, mode, option);
    ROOMS.put(room.code, room);
    add(room, player);
    return show(player);
  }

  /**
   * The cooldown is set before the lookup, so wrong guesses also cost 40 ticks, two seconds: an
   * attempt at tick 1000 blocks the next until tick 1040. Codes are upper-cased, so lower-case
   * input still matches.
   */
  public static int join(final ServerPlayer player, final String code) {
    if (now() < ATTEMPTS.getOrDefault(player.getUUID(), 0L)) {
      return say(player, "Espera dos segundos antes de probar otro código.");
    }
    ATTEMPTS.put(player.getUUID(), now() + 40L);
    final Room room = ROOMS.get(code.toUpperCase(Locale.ROOT));
    if (room == null || room.running || room.excluded.contains(player.getUUID())) {
      return say(player, "La sala no existe, ya ha empezado o no admite tu entrada.");
    }
    // Re-entering one's own room just shows it, without clearing anyone's Listo.
    if (MEMBERS.get(player.getUUID()) == room) {
      return show(player);
    }
    if (reserved(player) || !eligible(player)) {
      return say(player, "Sal de tu sala o actividad y vuelve al lobby antes de unirte.");
    }
    if (room.members.size() >= room.mode.max) {
      return say(player, "La sala está llena.");
    }
    add(room, player);
    announce(room, player.getGameProfile().name() + " se une. Todos deben marcar Listo de nuevo.");
    return show(player);
  }

  /**
   * Without a room, lists the commands and a create link per available mode with its player range;
   * with one, shows the room header, each member and the action links.
   */
  public static int show(final ServerPlayer viewer) {
    final Room room = MEMBERS.get(viewer.getUUID());
    if (room == null) {
      viewer.sendSystemMessage(Component.literal("SALAS PRIVADAS · Comparte el código con tus amigos\n"
          + "/sala entrar <código> · /sala crear <modalidad>\n"
          + "Cada participante confirma con /sala listo; el anfitrión usa /sala iniciar."));
      for (final Mode mode : modes()) {
        viewer.sendSystemMessage(link("Crear: " + mode.label, "/sala crear " + mode.id)
            .append(" · " + mode.min + "–" + mode.max));
      }
      return 1;
    }
    viewer.sendSystemMessage(Component.literal(room.mode.label + " · Código: " + room.code
        + " · " + (room.running ? "En partida" : "En espera") + "\n" + room.mode.terms
        + (room.mode.id.equals("oleadas") ? " Nivel " + room.option + "." : "")));
    // Team numbers are stored as 0 or 1 and shown plus one; members without an explicit pick show
    // no team.
    for (final UUID id : room.members) {
      viewer.sendSystemMessage(Component.literal((room.ready.contains(id) ? "✓ " : "— ")
          + name(id) + (id.equals(room.host) ? " · anfitrión" : "") + " · "
          + room.kits.get(id) + (room.teams.containsKey(id) ? " · equipo " + (room.teams.get(id) + 1) : "")));
    }
    // While running only Salir is offered; Listo and Iniciar appear just while waiting.
    viewer.sendSystemMessage(link("Salir", "/sala salir").append(room.running ? Component.empty()
        : link("Listo", "/sala listo").append(link("Iniciar", "/sala iniciar"))));
    if (!room.running) {
      say(viewer, "/sala invitar <jugador> · /sala clase <clase> · /sala equipo <1|2|auto> · /sala expulsar <jugador> · /sala codigo");
    }
    return 1;
  }

  /**
   * Eligibility is checked again, so a player who left the lobby cannot confirm.
   */
  public static int ready(final ServerPlayer player) {
    final Room room = MEMBERS.get(player.getUUID());
    if (room == null || room.running || !eligible(player)) {
      return say(player, "Vuelve al lobby y termina la recuperación antes de marcar Listo.");
    }
    // Toggles: remove reports whether the mark was there, and only if it was not is it added.
    // Other members' marks are kept.
    if (!room.ready.remove(player.getUUID())) {
      room.ready.add(player.getUUID());
    }
    room.touched = now();
    announce(room, name(player.getUUID()) + (room.ready.contains(player.getUUID())
        ? " está listo." : " ya no está listo."));
    return 1;
  }

  /**
   * Handles clase, equipo and opcion. opcion is honoured only for the host of an oleadas room with
   * a valid level, and any other kind or value returns 0 without a message. Every accepted change
   * clears all Listo marks through changed.
   */
  public static int choose(final ServerPlayer player, final String kind, final String value) {
    final Room room = MEMBERS.get(player.getUUID());
    if (room == null || room.running) {
      return 0;
    }
    if (kind.equals("clase")) {
      if (!ClassArena.validKit(value)) {
        return say(player, "Clase desconocida. Consulta /clases.");
      }
      room.kits.put(player.getUUID(), value);
    } else if (kind.equals("equipo")) {
      // Team picks are offered only for adventure modes that AdventureGames treats as team modes.
      final AdventureMode mode = AdventureMode.find(room.mode.id);
      if (mode == null || !AdventureGames.teamMode(mode)) {
        return say(player, "Esta modalidad no usa equipos elegibles.");
      }
      if (value.equals("auto")) {
        room.teams.remove(player.getUUID());
      } else if (value.equals("1") || value.equals("2")) {
        // "1" and "2" are stored as sides 0 and 1; "auto" drops the pick so teams() assigns one at
        // launch.
        room.teams.put(player.getUUID(), Integer.parseInt(value) - 1);
      } else {
        return 0;
      }
    } else if (room.host.equals(player.getUUID()) && room.mode.id.equals("oleadas")
        && WaveRules.find(value) != null) {
      room.option = value;
    } else {
      return 0;
    }
    changed(room);
    announce(room, "Configuración modificada. Todos deben confirmar Listo de nuevo.");
    return show(player);
  }

  /**
   * Returns an empty map for modes without teams and null when the member count is odd or a side
   * already has more than half the members. Otherwise members without a pick, in join order, go to
   * the smaller side, ties to side 0. Example with four members and a pick {A:1}: B gets 0 (0 vs
   * 1), C gets 0 (1 vs 1), D gets 1 (2 vs 1), leaving two a side.
   */
  private static Map<UUID, Integer> teams(final Room room) {
    final AdventureMode mode = AdventureMode.find(room.mode.id);
    if (mode == null || !AdventureGames.teamMode(mode)) {
      return Map.of();
    }
    if (room.members.size() % 2 != 0) {
      return null;
    }
    final HashMap<UUID, Integer> teams = new HashMap<>(room.teams);
    final int half = room.members.size() / 2;
    for (int n = 0; n < 2; n++) {
      final int side = n;
      if (teams.values().stream().filter(value -> value == side).count() > half) {
        return null;
      }
    }
    for (final UUID id : room.members) {
      if (!teams.containsKey(id)) {
        final long first = teams.values().stream().filter(value -> value == 0).count();
        final long second = teams.values().stream().filter(value -> value == 1).count();
        teams.put(id, first <= second ? 0 : 1);
      }
    }
    return teams;
  }

  /**
   * Checks run in this order: host of a waiting room, member count within min..max with every
   * member ready, fresh eligibility, then team balance. Only then does the room enter the launch
   * window and call the mode.
   */
  public static int launch(final ServerPlayer player) {
    final Room room = MEMBERS.get(player.getUUID());
    if (room == null || room.running || !room.host.equals(player.getUUID())) {
      return say(player, "Sólo el anfitrión puede iniciar una sala en espera.");
    }
    if (room.members.size() < room.mode.min || room.members.size() > room.mode.max
        || !room.ready.containsAll(room.members)) {
      return say(player, "Faltan jugadores o confirmaciones: se necesitan " + room.mode.min + "–"
          + room.mode.max + " y todos Listos.");
    }
    // Members map to players in join order; an offline member becomes null, which eligible rejects
    // below.
    final List<ServerPlayer> entrants = room.members.stream().map(PrivateRooms::player).toList();
    if (entrants.stream().anyMatch(entrant -> !eligible(entrant))) {
      // Someone changed state after confirming, so all marks are cleared and everyone must confirm
      // again.
      changed(room);
      return say(player, "Alguien salió del lobby o cambió de estado. Revisad la sala y marcad Listo de nuevo.");
    }
    final Map<UUID, Integer> teams = teams(room);
    if (teams == null) {
      return say(player, "Los equipos deben tener el mismo número de jugadores.");
    }
    final boolean started;
    // The members stay in LAUNCHING only for the unqueue and start calls; finally clears them even
    // if a start call throws.
    LAUNCHING.addAll(room.members);
    try {
      // Take every entrant out of the public queues before the mode starts.
      for (final ServerPlayer entrant : entrants) {
        unqueue(entrant);
      }
      // Adventure modes start through AdventureGames with kits and teams; the rest are chosen by
      // id. duelos always has exactly two members, since its min and max are both 2.
      final AdventureMode mode = AdventureMode.find(room.mode.id);
      started = mode != null ? AdventureGames.privateStart(mode, entrants, room.kits, teams)
          : switch (room.mode.id) {
            case "clases" -> ClassArena.privateStart(entrants, room.kits);
            case "tntrun" -> TntRun.privateStart(entrants);
            case "oleadas" -> WaveDefense.privateStart(entrants, WaveRules.find(room.option));
            case "skyblock" -> SkyIslands.privateStart(player(room.host), entrants);
            case "duelos" -> platform.privateDuel(entrants.get(0), entrants.get(1));
            default -> false;
          };
    } finally {
      LAUNCHING.removeAll(room.members);
    }
    // A failed start clears Listo and leaves the room waiting, with its members never added to the
    // public queues.
    if (!started) {
      changed(room);
      return say(player, "No se pudo iniciar: arena ocupada o requisitos de modalidad pendientes. No se mezcla con la cola pública. Revisad /sala y reintentad.");
    }
    room.running = true;
    room.touched = now();
    announce(room, "Sala privada iniciada. /sala salir para abandonar.");
    return 1;
  }

  /**
   * Host-only while waiting; unknown or kicked targets return 0 silently. The target need not be
   * eligible, since this only sends a clickable join link, and join checks eligibility.
   */
  public static int invite(final ServerPlayer player, final String playerName) {
    final Room room = MEMBERS.get(player.getUUID());
    final ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
    if (room == null || room.running || !room.host.equals(player.getUUID())
        || target == null || room.excluded.contains(target.getUUID())) {
      return 0;
    }
    if (now() < ATTEMPTS.getOrDefault(player.getUUID(), 0L)) {
      return say(player, "Espera dos segundos entre invitaciones.");
    }
    ATTEMPTS.put(player.getUUID(), now() + 40L);
    target.sendSystemMessage(Component.literal(name(player.getUUID()) + " te invita a "
        + room.mode.label + ". ").append(link("Entrar: " + room.code,
            "/sala entrar " + room.code)));
    return say(player, "Invitación enviada.");
  }

  /**
   * The host cannot kick themselves, and the target must be in this room. Adding them to excluded
   * before removal makes join refuse them for the rest of the room's life, even after rotate.
   */
  public static int kick(final ServerPlayer player, final String playerName) {
    final Room room = MEMBERS.get(player.getUUID());
    final ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
    if (room == null || room.running || !room.host.equals(player.getUUID())
        || target == null || target == player || MEMBERS.get(target.getUUID()) != room) {
      return 0;
    }
    room.excluded.add(target.getUUID());
    remove(room, target);
    say(target, "El anfitrión te retiró de la sala.");
    return show(player);
  }

  /**
   * The old key is removed before the new one is stored, so the old code stops resolving at once;
   * changed clears Listo.
   */
  public static int rotate(final ServerPlayer player) {
    final Room room = MEMBERS.get(player.getUUID());
    if (room == null || room.running || !room.host.equals(player.getUUID())) {
      return 0;
    }
    ROOMS.remove(room.code);
    room.code = fresh();
    ROOMS.put(room.code, room);
    changed(room);
    announce(room, "Código renovado: " + room.code + ". El anterior deja de funcionar.");
    return 1;
  }

  /**
   * The host leaving a running skyblock room closes it for everyone. Otherwise the player is
   * removed first and, if a match is running, also taken out of the game.
   */
  public static int leave(final ServerPlayer player) {
    final Room room = MEMBERS.get(player.getUUID());
    if (room == null) {
      return say(player, "No perteneces a ninguna sala.");
    }
    if (room.running && room.mode.id.equals("skyblock") && room.host.equals(player.getUUID())) {
      return close(player);
    }
    remove(room, player);
    if (room.running) {
      exitGame(player, room.mode.id);
    }
    return say(player, "Has salido de la sala.");
  }

  /**
   * Removing the last member deletes the room. A departing host is replaced by the earliest-joined
   * remaining member, since members keeps insertion order. Listo marks are cleared only while
   * waiting, so a running match keeps its state.
   */
  private static void remove(final Room room, final ServerPlayer player) {
    MEMBERS.remove(player.getUUID());
    room.members.remove(player.getUUID());
    room.ready.remove(player.getUUID());
    room.kits.remove(player.getUUID());
    room.teams.remove(player.getUUID());
    if (room.members.isEmpty()) {
      ROOMS.remove(room.code);
      return;
    }
    if (room.host.equals(player.getUUID())) {
      room.host = room.members.iterator().next();
    }
    if (!room.running) {
      changed(room);
    }
    announce(room, name(player.getUUID()) + " sale. Anfitrión: " + name(room.host));
  }

  /**
   * Duels leave through the platform; every other mode leaves through ClassArena.leave.
   */
  private static void exitGame(final ServerPlayer player, final String id) {
    if (id.equals("duelos")) {
      platform.leavePrivateDuel(player);
    } else {
      ClassArena.leave(player);
    }
  }

  /**
   * Only the host can close; anyone else gets 0 with no message.
   */
  public static int close(final ServerPlayer player) {
    final Room room = MEMBERS.get(player.getUUID());
    if (room == null || !room.host.equals(player.getUUID())) {
      return 0;
    }
    close(room, "Sala cerrada por el anfitrión.");
    return 1;
  }

  /**
   * Announces before members are cleared so every member receives the reason. All members are
   * unmapped, but only online ones are taken out of a running game.
   */
  private static void close(final Room room, final String reason) {
    if (room.closing) {
      return;
    }
    room.closing = true;
    announce(room, reason);
    ROOMS.remove(room.code);
    for (final UUID id : List.copyOf(room.members)) {
      MEMBERS.remove(id);
      final ServerPlayer player = player(id);
      if (player != null && room.running) {
        exitGame(player, room.mode.id);
      }
    }
    room.members.clear();
  }

  /**
   * Drops the cooldown, then runs the normal leave path, which also handles exiting a game or
   * closing a skyblock room.
   */
  public static void disconnect(final ServerPlayer player) {
    ATTEMPTS.remove(player.getUUID());
    if (MEMBERS.containsKey(player.getUUID())) {
      leave(player);
    }
  }

  /**
   * Ticks from any other server instance are ignored.
   */
  public static void tick(final MinecraftServer ticking) {
    if (ticking != server) {
      return;
    }
    for (final Room room : List.copyOf(ROOMS.values())) {
      if (room.running) {
        // The match is over once no online member is still inside a game.
        if (room.members.stream().map(PrivateRooms::player).filter(Objects::nonNull)
            .noneMatch(member -> ClassArena.borrowedProfile(member)
                || ClassArena.participant(member) || WaveDefense.engaged(member)
                || platform.privateDuelActive(member))) {
          room.running = false;
          changed(room);
          announce(room, "Partida terminada. La sala conserva su código; todos deben marcar Listo para repetir.");
        }
        continue;
      }
      // Offline members are removed directly, with no message or host change, so the host is fixed
      // up below; online members who are no longer eligible go through remove and are told why.
      for (final UUID id : List.copyOf(room.members)) {
        final ServerPlayer player = player(id);
        if (player == null) {
          room.members.remove(id);
          MEMBERS.remove(id);
          room.ready.remove(id);
        } else if (!eligible(player)) {
          remove(room, player);
          say(player, "Saliste del lobby: se libera tu plaza en la sala.");
        }
      }
      if (room.members.isEmpty()) {
        ROOMS.remove(room.code);
        continue;
      }
      if (!room.members.contains(room.host)) {
        room.host = room.members.iterator().next();
      }
      // touched is refreshed by joins, Listo toggles, configuration changes and launches, so only
      // a waiting room with none of these for IDLE_TICKS closes.
      if (now() - room.touched >= IDLE_TICKS) {
        close(room, "Sala cerrada tras 15 minutos sin preparar una partida.");
      }
    }
    // Once every 1200 ticks, one minute, expired cooldowns are dropped so the map does not grow.
    if (now() % 1_200L == 0L) {
      ATTEMPTS.entrySet().removeIf(entry -> entry.getValue() < now());
    }
  }

  /**
   * Bracketed colored text that runs the given command when clicked.
   */
  private static MutableComponent link(final String label, final String command) {
    return Component.literal("[" + label + "] ").withStyle(style -> style.withColor(0x6FE1CD)
        .withClickEvent(new ClickEvent.RunCommand(command)));
  }

  /**
   * Null when the player is offline.
   */
  private static ServerPlayer player(final UUID id) {
    return server.getPlayerList().getPlayer(id);
  }

  private static String name(final UUID id) {
    final ServerPlayer player = player(id);
    return player == null ? "Desconectado" : player.getGameProfile().name();
  }

  /**
   * Always returns 0, so command handlers can return it directly as their result.
   */
  private static int say(final ServerPlayer player, final String message) {
    player.sendSystemMessage(Component.literal(message));
    return 0;
  }

  /**
   * Offline members are skipped.
   */
  private static void announce(final Room room, final String message) {
    for (final UUID id : room.members) {
      final ServerPlayer player = player(id);
      if (player != null) {
        say(player, message);
      }
    }
  }

  /**
   * Bare /sala shows the room; crear without an option passes "1". Brigadier prefers a matching
   * literal over the word argument, so a bare code reaches join only when it does not spell a
   * subcommand.
   */
  public static void commands(final CommandDispatcher<CommandSourceStack> dispatcher) {
    final LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("sala")
        .executes(context -> show(context.getSource().getPlayerOrException()));
    root.then(Commands.literal("crear")
        .then(Commands.argument("modalidad", StringArgumentType.word())
            .suggests((context, builder) -> {
              modes().forEach(mode -> builder.suggest(mode.id));
              return builder.buildFuture();
            })
            .executes(context -> create(context.getSource().getPlayerOrException(),
                StringArgumentType.getString(context, "modalidad"), "1"))
            .then(Commands.argument("opcion", StringArgumentType.word())
                .executes(context -> create(context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "modalidad"),
                    StringArgumentType.getString(context, "opcion"))))));
    root.then(Commands.literal("entrar").then(Commands.argument("codigo", StringArgumentType.word())
        .executes(context -> join(context.getSource().getPlayerOrException(),
            StringArgumentType.getString(context, "codigo")))));
    root.then(Commands.argument("codigo_directo", StringArgumentType.word())
        .executes(context -> join(context.getSource().getPlayerOrException(),
            StringArgumentType.getString(context, "codigo_directo"))));
    root.then(Commands.literal("listo")
        .executes(context -> ready(context.getSource().getPlayerOrException())));
    root.then(Commands.literal("iniciar").executes(context -> launch(context.getSource().getPlayerOrException())));
    root.then(Commands.literal("salir").executes(context -> leave(context.getSource().getPlayerOrException())));
    root.then(Commands.literal("cerrar").executes(context -> close(context.getSource().getPlayerOrException())));
    root.then(Commands.literal("codigo").executes(context -> rotate(context.getSource().getPlayerOrException())));
    // clase, equipo and opcion share one shape and pass their literal to choose as the kind.
    for (final String kind : List.of("clase", "equipo", "opcion")) {
      root.then(Commands.literal(kind).then(Commands.argument("valor", StringArgumentType.word())
          .executes(context -> choose(context.getSource().getPlayerOrException(),
              kind, StringArgumentType.getString(context, "valor")))));
    }
    root.then(Commands.literal("invitar").then(Commands.argument("jugador", StringArgumentType.word())
        .executes(context -> invite(context.getSource().getPlayerOrException(),
            StringArgumentType.getString(context, "jugador")))));
    root.then(Commands.literal("expulsar").then(Commands.argument("jugador", StringArgumentType.word())
        .executes(context -> kick(context.getSource().getPlayerOrException(),
            StringArgumentType.getString(context, "jugador")))));
    dispatcher.register(root);
  }

  /**
   * Static-only holder; never instantiated.
   */
  private PrivateRooms() {}
}
