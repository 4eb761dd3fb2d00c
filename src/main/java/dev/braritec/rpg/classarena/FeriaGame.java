/*
 * Runs the Forest fair: a rotating featured minigame, private rooms, and the per-tick rules of
 * five built-in modes (builders' contest with anonymous voting, hide-and-seek with block
 * disguises, four-station party trials, survival calamities and a dropper race), while three
 * further modes are handed to FeriaLivingProjects. A round starts in begin, which stores a fresh
 * State on the round; tick then drives each mode's per-player handler and calls advance whenever
 * the current phase's deadline passes. Commands, menu clicks, block use, attacks and arrow hits
 * reach the same State through AdventureGames.fair. Every path that finishes a round goes through
 * end, which runs only once per round.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.industry.city.CityLedger;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.official.LivingLobby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * All timings below are in server ticks from now(), where 20 ticks make one second.
 */
public final class FeriaGame {
  /**
   * The eight modes offered by the lobby, in rotation order; featured() indexes into this list, so
   * reordering it changes which mode is featured in each half-hour window.
   */
  public static final List<AdventureMode> MODES = List.of(AdventureMode.BUILDERS,
    AdventureMode.HIDEOUTS, AdventureMode.FAIR, AdventureMode.CALAMITIES,
    AdventureMode.DROPPER, AdventureMode.DISPATCH, AdventureMode.WORKSHOP,
    AdventureMode.CARAVAN);

  /**
   * Mutable per-round state attached to the round as r.fair. Several maps are shared between modes
   * with different meanings, and partyStage and clearFlood reset them between phases.
   */
  public static final class State {
    /**
     * phase counts up through each mode's stages; voting indexes the work currently being judged;
     * phaseStart and until are the tick counts at which the current phase began and expires.
     */
    FeriaLivingProjects.Run living; int phase, voting; long phaseStart, until; String theme = "";
    /**
     * hits holds a hider's tag count in HIDEOUTS, a 3-bit target mask in FAIR and a water-exposure
     * tick counter in CALAMITIES; progress is the position reached in the memory sequence;
     * attempts counts dropper tries and starts at 1.
     */
    boolean ended; final Map<UUID,Integer> scores = new HashMap<>(), progress = new HashMap<>(),
      hits = new HashMap<>(), costumes = new HashMap<>(), attempts = new HashMap<>();
    /**
     * cooldown holds the tick before which a seeker's tag or a memory click is ignored; fallStart
     * is the tick a dropper fall began, and best is the finishing fall time in ticks, whose key
     * also marks a finished player.
     */
    final Map<UUID,Long> cooldown = new HashMap<>(), fallStart = new HashMap<>(), best = new HashMap<>();
    /**
     * solved lists who completed the current FAIR trial; seekers starts with one player and grows
     * as hiders are found.
     */
    final Set<UUID> solved = new HashSet<>(), seekers = new HashSet<>();
    /**
     * Each hider's block display entity, moved onto the player every tick and discarded by
     * undisguise.
     */
    final Map<UUID,Display.BlockDisplay> disguises = new HashMap<>();
    /**
     * Votes keyed first by author and then by voter, so a second vote from the same voter replaces
     * the first.
     */
    final Map<UUID,Map<UUID,Integer>> votes = new HashMap<>();
    /**
     * order is the shuffled player list used to pick the first seeker and the order in which
     * builds are judged; pattern holds nine colour indices 0–3 and sequence holds four, both
     * filled by begin.
     */
    final List<UUID> order = new ArrayList<>(); final int[] pattern = new int[9], sequence = new int[4];
    /**
     * Impact centres for the current collapse cycle, refilled every 200 ticks.
     */
    final List<BlockPos> debris = new ArrayList<>();
  }
  /**
   * Blocks a hider can pick from; the index picked is stored in costumes and checked against this
   * list's size.
   */
  private static final List<Block> DISGUISES = List.of(Blocks.OAK_PLANKS, Blocks.BOOKSHELF,
    Blocks.HAY_BLOCK, Blocks.MELON, Blocks.CRAFTING_TABLE);
  /**
   * Contest themes; begin picks one with the round's seeded random.
   */
  private static final List<String> THEMES = List.of("Un refugio junto al río", "Biblioteca del bosque",
    "Puerto de exploradores", "Jardín de las hadas", "Torre de un cartógrafo", "Taberna medieval");

  /**
   * The featured mode changes every 1,800,000 ms (30 min) of wall-clock time; for example at
   * 3,600,000 ms the window number is 2, and floorMod(2, 8) selects FAIR.
   */
  public static AdventureMode featured() { return MODES.get(Math.floorMod(System.currentTimeMillis() / 1_800_000L, MODES.size())); }
  /**
   * Seconds until the next 30-minute boundary; at 3,700,000 ms the offset into the window is
   * 100,000 ms, so 1,700,000 ms remain and 1700 s is returned.
   */
  public static long rotationSeconds() { return (1_800_000L - Math.floorMod(System.currentTimeMillis(), 1_800_000L)) / 1000L; }
  /**
   * Server tick count, used as the common clock for every deadline and cooldown in the round.
   */
  private static long now() { return AdventureGames.level().getServer().getTickCount(); }
  private static void say(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal(text)); }
  private static void announce(AdventureGames.Round r, String text) { for (ServerPlayer p : players(r)) say(p, text); }
  /**
   * Builds a clickable "[text] " chip that runs the given command when a player clicks it in chat.
   */
  private static MutableComponent link(String text, String command) {
    return Component.literal("[" + text + "] ").withStyle(s -> s.withColor(0xC5B4F4).withClickEvent(new ClickEvent.RunCommand(command)));
  }
  /**
   * Round members who have not left and are currently online; players who are out (eliminated) are
   * still included.
   */
  private static List<ServerPlayer> players(AdventureGames.Round r) {
    return r.ids.stream().filter(id -> !r.left.contains(id)).map(AdventureGames::player).filter(Objects::nonNull).toList();
  }
  /**
   * True only while the round has unended fair state, no job, and the player is neither out nor
   * gone and is in the adventure level; most player-driven actions check this first.
   */
  private static boolean active(AdventureGames.Round r, ServerPlayer p) {
    return r != null && r.fair != null && !r.fair.ended && r.job == null && !r.out.contains(p.getUUID())
      && !r.left.contains(p.getUUID()) && p.level() == AdventureGames.level();
  }

  /**
   * Inside a fair round this repeats the mode's help and reopens the palette or disguise menu when
   * they still apply; otherwise it prints the lobby with the featured mode, rotation minutes and
   * one private-room link per mode.
   */
  public static int menu(ServerPlayer p) {
    AdventureGames.Round r = AdventureGames.fair(p);
    if (r != null) {
      say(p, help(r.mode));
      if (r.mode == AdventureMode.BUILDERS && r.fair.phase == 0) materials(p);
      if (r.mode == AdventureMode.HIDEOUTS && !r.fair.seekers.contains(p.getUUID())) disguises(p);
      return 1;
    }
    say(p, "FERIA DE FOREST · Destacada: " + AdventureGames.publicFairMode().label + " · rota en " + (rotationSeconds() / 60L) + " min. Una cola compartida; salas privadas para las ocho modalidades.");
    p.sendSystemMessage(link("Entrar a la destacada", "/feria entrar").append(link("Practicar descenso", "/feria practicar")).append(link("Salas privadas", "/sala")));
    // Each line links to "/sala crear <id>" and shows the player range and the same help text
    // given in-game.
    for (AdventureMode m : MODES) p.sendSystemMessage(link(m.label, "/sala crear " + m.id).append(Component.literal(m.minimum + "–" + m.maximum + " jugadores · " + help(m))));
    return 1;
  }
  /**
   * Modes handled by FeriaLivingProjects get a generic practice hint; the default branch covers
   * DROPPER.
   */
  private static String help(AdventureMode m) { return FeriaLivingProjects.supports(m) ? m.label + " · /feria practicar " + m.id + " para ensayo sin cronómetro; consulta sus controles al entrar." : switch (m) { case BUILDERS -> "Construye el tema en tu parcela durante 5 min. /feria materiales cambia la paleta. Después visita cada obra y vota 1–5 sin conocer al autor. No puedes votar tu obra. La ganadora se expone durante 24 h."; case HIDEOUTS -> "Los escondidos tienen 30 s para elegir disfraz y ocultarse. Los buscadores tienen 4 min; tres aciertos descubren un escondido. Golpea el disfraz a menos de 3 bloques. /feria disfraz permite elegir antes de que empiece la búsqueda.";
    case FAIR -> "Cuatro pruebas de 45 s: copiar un patrón de lana, recordar cuatro colores, fabricar antorchas y acertar tres blancos. Cada cual trabaja en su puesto; completar antes da más puntos.";
    case CALAMITIES -> "Sin PvP. Escucha los avisos: sube cuando llegue el agua, esquiva el derrumbe señalado y cúbrete del viento. Sobrevive a las tres calamidades; los eliminados observan.";
    default -> "Cae por las ruinas hasta el agua sin tocar las plataformas. Cada fallo devuelve al inicio y cuenta un intento. Gana el menor número de intentos; después decide el tiempo. /feria repetir reinicia un intento."; };
  }

  /**
   * Creates the round state, sets the first deadline, places players and prepares mode-specific
   * setup; a living-mode setup failure ends the round straight away.
   */
  static void begin(AdventureGames.Round r) {
    State s = r.fair = new State(); s.phaseStart = now();
    // Initial phase lengths: 6000 ticks (5 min) for building, 600 (30 s) of hiding preparation,
    // 900 (45 s) for the first party trial and 1200 (60 s) for the first calamity.
    s.until = now() + switch (r.mode) { case BUILDERS -> 6_000; case HIDEOUTS -> 600; case FAIR -> 900; case CALAMITIES -> 1_200; default -> 6_000; };
    r.deadline = s.until;
    // Seeding from the round id's high bits makes the pattern, colour sequence, theme and shuffled
    // order the same for every consumer of the same round.
    Random random = new Random(r.id.getMostSignificantBits());
    for (int i = 0; i < 9; i++) s.pattern[i] = random.nextInt(4);
    for (int i = 0; i < 4; i++) s.sequence[i] = random.nextInt(4);
    s.theme = THEMES.get(random.nextInt(THEMES.size()));
    // The shuffle uses the same seeded random, so it depends on how many values were drawn above;
    // changing the draws earlier in this method changes the order and the first seeker.
    s.order.addAll(r.ids); Collections.shuffle(s.order, random);
    for (ServerPlayer p : players(r)) {
      // Every present player starts at 0 points and cannot take damage; elimination is handled by
      // the mode rules instead.
      s.scores.put(p.getUUID(), 0); p.setPermanentlyInvulnerable(true); p.setInvisible(false);
      teleport(p, FeriaWorld.spawn(r, r.ids.indexOf(p.getUUID())));
      say(p, help(r.mode));
      if (r.mode == AdventureMode.BUILDERS) { palette(p, 0); say(p, "TEMA: " + s.theme); }
      if (r.mode == AdventureMode.DROPPER) s.attempts.put(p.getUUID(), 1);
    }
    // Living modes replace the deadline set above: 7200 ticks for WORKSHOP, 9600 for DISPATCH and
    // 12,000 for CARAVAN.
    if (FeriaLivingProjects.supports(r.mode)) {
      // Practice rounds get a deadline far enough away to never expire
      s.until = r.practice ? 2305843009213693951L : now() + (r.mode == AdventureMode.WORKSHOP ? 7_200 : r.mode == AdventureMode.DISPATCH ? 9_600 : 12_000);
      r.deadline = s.until;
      // If setup throws, the round is finished with a message and this method returns before any
      // hide or party setup runs.
      try { FeriaLivingProjects.begin(r); } catch (RuntimeException invalid) {
        LoggerFactory.getLogger("ForestFeria").error("Activity could not prepare its finite physical context; original profiles retained", invalid);
        AdventureGames.finish(r, "No se pudo preparar la instalación de práctica. Tu personaje original se conserva.");
        return;
      }
    }
    if (r.mode == AdventureMode.HIDEOUTS) {
      // The first player of the shuffled order becomes the only seeker, team 0; everyone else is
      // team 1, which end later uses as the winning side.
      s.seekers.add(s.order.getFirst());
      r.ids.forEach(id -> r.teams.put(id, s.seekers.contains(id) ? 0 : 1));
      for (ServerPlayer p : players(r)) {
        if (s.seekers.contains(p.getUUID())) { teleport(p, AdventureWorld.at(r.slot, 0, 65, -32)); say(p, "BUSCADOR · espera 30 s mientras se esconden."); }
        else { costume(r, p, 0); say(p, "ESCONDIDO · /feria disfraz para elegir apariencia."); }
      }
    }
    // FAIR builds its first station straight away; CALAMITIES only warns, and the flood itself
    // starts 300 ticks later in disasterTick.
    if (r.mode == AdventureMode.FAIR) partyStage(r);
    if (r.mode == AdventureMode.CALAMITIES) announce(r, "INUNDACIÓN en 15 s: busca las escaleras y el refugio elevado.");
  }

  /**
   * Centres the player on the block, clears momentum and fall distance so the move cannot carry
   * velocity or fall damage over.
   */
  private static void teleport(ServerPlayer p, BlockPos q) { p.teleportTo(AdventureGames.level(), q.getX() + .5, q.getY(), q.getZ() + .5, Set.of(), p.getYRot(), 0, false); p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance(); }
  /**
   * Handles a player leaving the play area: dropper counts a new attempt, calamities eliminate and
   * drop the player 4 blocks above the first spawn, other modes return the player to their own
   * spawn.
   */
  static void boundary(AdventureGames.Round r, ServerPlayer p) {
    if (r.fair == null) return;
    if (FeriaLivingProjects.supports(r.mode)) { FeriaLivingProjects.boundary(r, p); return; }
    if (r.mode == AdventureMode.DROPPER) retry(r, p);
    else if (r.mode == AdventureMode.CALAMITIES) { eliminate(r, p); teleport(p, FeriaWorld.spawn(r, 0).above(4)); }
    else teleport(p, FeriaWorld.spawn(r, r.ids.indexOf(p.getUUID())));
  }
  /**
   * Marks the player out and switches to spectator with full health; tick skips out players, so
   * the mode handlers stop acting on them.
   */
  private static void eliminate(AdventureGames.Round r, ServerPlayer p) { r.out.add(p.getUUID()); p.setHealth(p.getMaxHealth()); p.clearFire(); p.setGameMode(GameType.SPECTATOR); say(p, "Eliminado: puedes observar hasta el final o volver con /juegos salir."); }

  /**
   * Runs every tick: ends empty rounds, delegates living modes, otherwise runs each present
   * player's mode handler, then checks the mode's win conditions before the deadline.
   */
  static void tick(AdventureGames.Round r) {
    State s = r.fair; if (s == null || s.ended) return; long t = now();
    if (players(r).isEmpty()) { end(r, "Actividad finalizada sin participantes; personajes conservados."); return; }
    // Living modes: if their tick ended the round nothing else runs; past the deadline timeout is
    // called, otherwise once per second each player gets an overlay with status and either the
    // untimed label or remaining seconds rounded up.
    if (FeriaLivingProjects.supports(r.mode)) { FeriaLivingProjects.tick(r); if (s.ended) return; if (t >= s.until) FeriaLivingProjects.timeout(r); else if (t % 20 == 0) for (ServerPlayer p : players(r)) p.sendOverlayMessage(Component.literal(FeriaLivingProjects.status(r, p)).append(r.practice ? FeriaLivingProjects.text("untimed") : Component.literal(" · " + Math.max(0, (s.until - t + 19) / 20) + " s"))); return; }
    for (ServerPlayer p : players(r)) {
      // Hunger and fire are reset for everyone, including players who are out, before out players
      // are skipped.
      p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(20); p.clearFire();
      if (r.out.contains(p.getUUID())) continue;
      // During building a player more than 2 blocks sideways (1 vertically) outside their plot is
      // sent back to their spawn.
      if (r.mode == AdventureMode.BUILDERS && s.phase == 0 && !FeriaWorld.plotBounds(r.slot, r.ids.indexOf(p.getUUID())).inflate(2, 1, 2).contains(p.position())) teleport(p, FeriaWorld.spawn(r, r.ids.indexOf(p.getUUID())));
      // Once a second every block stack in the hotbar is topped back up to 64, so building never
      // runs out of material.
      if (r.mode == AdventureMode.BUILDERS && s.phase == 0 && t % 20 == 0) for (int n = 0; n < 9; n++) { ItemStack stack = p.getInventory().getItem(n); if (stack.getItem() instanceof BlockItem) stack.setCount(64); }
      if (r.mode == AdventureMode.HIDEOUTS) hideTick(r, p, t);
      if (r.mode == AdventureMode.FAIR) partyTick(r, p, t);
      if (r.mode == AdventureMode.CALAMITIES) disasterTick(r, p, t);
      if (r.mode == AdventureMode.DROPPER) dropTick(r, p, t);
      // The per-second status goes to the action bar; it is held back during the first 120 ticks
      // of the memory trial so it does not overwrite the colour sequence shown there.
      if (t % 20 == 0 && !(r.mode == AdventureMode.FAIR && s.phase == 1 && t < s.phaseStart + 120)) p.sendSystemMessage(Component.literal(status(r, p)), true);
    }
    if (s.ended) return;
    // Seekers win once every player who has not left is a seeker.
    if (r.mode == AdventureMode.HIDEOUTS && s.phase == 1 && r.ids.stream().filter(id -> !r.left.contains(id)).allMatch(s.seekers::contains)) { end(r, "Los buscadores encuentran todos los escondites."); return; }
    // The race ends as soon as every present player has finished.
    if (r.mode == AdventureMode.DROPPER && players(r).stream().allMatch(p -> s.best.containsKey(p.getUUID()))) { finishRace(r); return; }
    if (r.mode == AdventureMode.CALAMITIES && players(r).stream().allMatch(p -> r.out.contains(p.getUUID()))) { end(r, "La calamidad alcanza a todos. La próxima expedición tendrá otra oportunidad."); return; }
    // Any remaining mode reaches its next stage only through the deadline.
    if (t >= s.until) advance(r);
  }
  /**
   * Builds the action-bar text: mode label, the phase-specific part and seconds left rounded up,
   * e.g. 21 ticks left gives (21 + 19) / 20 = 2 s.
   */
  private static String status(AdventureGames.Round r, ServerPlayer p) {
    State s = r.fair; String state = switch (r.mode) {
      case BUILDERS -> s.phase == 0 ? "Tema: " + s.theme : "Votación anónima · obra " + (s.voting + 1) + "/" + s.order.size();
      case HIDEOUTS -> s.phase == 0 ? "Preparación" : s.seekers.contains(p.getUUID()) ? "Buscador" : "Escondido · aciertos " + s.hits.getOrDefault(p.getUUID(), 0) + "/3";
      // The array is indexed by phase, which stays within 0–3 because advance finishes the fair
      // when the phase would reach 4.
      case FAIR -> new String[] { "Copia el patrón", "Recuerda los colores", "Fabrica 4 antorchas", "Acierta 3 blancos" }[s.phase] + " · " + s.scores.getOrDefault(p.getUUID(), 0) + " puntos";
      case CALAMITIES -> new String[] { "Sube: inundación", "Aléjate de las marcas: derrumbe", "Cúbrete: vendaval" }[s.phase];
      default -> "Intento " + s.attempts.getOrDefault(p.getUUID(), 1) + " · llega al agua"; }; return r.mode.label + " · " + state + " · " + Math.max(0, (s.until - now() + 19) / 20) + " s"; }

  /**
   * Moves the round to its next stage when the deadline passes and copies the new deadline onto
   * the round.
   */
  private static void advance(AdventureGames.Round r) {
    State s = r.fair;
    switch (r.mode) {
      // Building ends with everyone's inventory cleared and spectator mode, then ballot shows each
      // work in turn; after the last one finishBuild picks the winner.
      case BUILDERS -> { if (s.phase == 0) { s.phase = 1; s.voting = 0; for (ServerPlayer p : players(r)) { p.getInventory().clearContent(); p.setGameMode(GameType.SPECTATOR); } ballot(r); } else if (++s.voting < s.order.size()) ballot(r); else finishBuild(r); }
      // After preparation, seekers get 4800 ticks (4 min), lose their blindness and move to the
      // first spawn; if time runs out in the search, the hiders win.
      case HIDEOUTS -> { if (s.phase == 0) { s.phase = 1; s.until = now() + 4_800; for (ServerPlayer p : players(r)) if (s.seekers.contains(p.getUUID())) { p.removeEffect(MobEffects.BLINDNESS); teleport(p, FeriaWorld.spawn(r, 0)); } announce(r, "Comienza la búsqueda. Golpea el disfraz; tres aciertos lo revelan."); } else end(r, "Los escondidos resisten hasta el final."); }
      // Each of the four trials lasts 900 ticks; after phase 3 the points are totalled.
      case FAIR -> { if (++s.phase < 4) { s.phaseStart = now(); s.until = now() + 900; partyStage(r); } else finishPoints(r); }
      // Each of the three calamities lasts 1200 ticks; floodwater is removed whenever the phase
      // changes, and survivors are listed when the last one ends.
      case CALAMITIES -> { if (++s.phase < 3) { s.phaseStart = now(); s.until = now() + 1_200; announce(r, s.phase == 1 ? "DERRUMBE: las partículas anuncian dónde caerán los escombros. Tienes 5 s en cada aviso." : "VENDAVAL en 15 s: busca una pared al oeste para cubrirte."); clearFlood(r); } else end(r, "Calamidades superadas · supervivientes: " + players(r).stream().filter(p -> !r.out.contains(p.getUUID())).map(p -> p.getGameProfile().name()).toList()); }
      case DISPATCH, WORKSHOP, CARAVAN -> FeriaLivingProjects.timeout(r);
      default -> finishRace(r); }
    // ballot and the phase changes all write s.until, so this keeps the round's deadline in step
    // with every branch.
    r.deadline = s.until;
  }

  /**
   * Whether the player may edit block q: in building, only during phase 0, inside their own plot
   * and not on a block with a block entity; in FAIR phase 0, only the 3×3 floor at y 65 starting
   * at the station and running 2 blocks in +z.
   */
  public static boolean blocks(AdventureGames.Round r, ServerPlayer p, BlockPos q) {
    if (!active(r, p)) return false; int index = r.ids.indexOf(p.getUUID());
    if (r.mode == AdventureMode.BUILDERS) return r.fair.phase == 0 && FeriaWorld.plotBounds(r.slot, index).contains(Vec3.atCenterOf(q)) && !p.level().getBlockState(q).hasBlockEntity();
    if (r.mode == AdventureMode.FAIR && r.fair.phase == 0) { BlockPos at = FeriaWorld.station(r.slot, index); return q.getY() == 65 && Math.abs(q.getX() - at.getX()) <= 1 && q.getZ() >= at.getZ() && q.getZ() <= at.getZ() + 2; }
    return false;
  }
  /**
   * Allows using a block item when the clicked block or any neighbour is editable, since a placed
   * block lands next to the clicked face; also allows the FAIR phase-2 interaction with the block
   * 4 west of the station.
   */
  public static boolean use(AdventureGames.Round r, ServerPlayer p, ItemStack stack, BlockPos q) {
    if (!active(r, p)) return false;
    return (blocks(r, p, q) || Arrays.stream(Direction.values()).anyMatch(d -> blocks(r, p, q.relative(d)))) && stack.getItem() instanceof BlockItem
      || r.mode == AdventureMode.FAIR && r.fair.phase == 2 && q.equals(FeriaWorld.station(r.slot, r.ids.indexOf(p.getUUID())).offset(-4, 0, 0));
  }
  /**
   * Right-click handler: the block must be in interaction range; living modes get the click, the
   * memory trial checks its four floor buttons and seekers can tag a hider standing next to the
   * block.
   */
  public static boolean click(ServerPlayer p, BlockPos q) {
    AdventureGames.Round r = AdventureGames.fair(p); if (!active(r, p) || !p.isWithinBlockInteractionRange(q, 0)) return false;
    if (FeriaLivingProjects.supports(r.mode)) return FeriaLivingProjects.click(r, p, q);
    if (r.mode == AdventureMode.FAIR && r.fair.phase == 1) {
      BlockPos at = FeriaWorld.station(r.slot, r.ids.indexOf(p.getUUID()));
      // Buttons sit 1 below and 3 behind the station at x offsets −3, −1, 1, 3, so button n
      // matches colour index n.
      for (int n = 0; n < 4; n++) if (q.equals(at.offset(-3 + n * 2, -1, -3))) { memory(r, p, n); return true; }
    }
    if (r.mode == AdventureMode.HIDEOUTS && r.fair.seekers.contains(p.getUUID())) {
      // distSqr ≤ 2 accepts the hider's own block and neighbours up to a two-axis diagonal, e.g.
      // an offset of (1, 1, 0) gives 2.
      for (ServerPlayer hidden : players(r)) if (!r.fair.seekers.contains(hidden.getUUID()) && hidden.blockPosition().distSqr(q) <= 2) { tag(r, p, hidden); return true; }
    }
    return false; }
  /**
   * A hit can land on the hider or on their display entity; the entity is matched by identity
   * against the disguise map to find its owner.
   */
  static void attack(AdventureGames.Round r, ServerPlayer p, Entity target) { if (r.mode == AdventureMode.HIDEOUTS && active(r, p)) { ServerPlayer hidden = target instanceof ServerPlayer q ? q : null; if (hidden == null) for (var e : r.fair.disguises.entrySet()) if (e.getValue() == target) hidden = AdventureGames.player(e.getKey()); if (hidden != null) tag(r, p, hidden); } }
  /**
   * Counts one tag against a hider; the third tag turns the hider into a seeker.
   */
  private static void tag(AdventureGames.Round r, ServerPlayer seeker, ServerPlayer hidden) {
    State s = r.fair; UUID id = seeker.getUUID();
    // Tags count only during the search, from a seeker on an active hider, within 3 blocks
    // (squared distance 9), in line of sight and after the seeker's cooldown.
    if (s.phase != 1 || !s.seekers.contains(id) || s.seekers.contains(hidden.getUUID()) || !active(r, hidden) || seeker.distanceToSqr(hidden) > 9 || !seeker.hasLineOfSight(hidden) || now() < s.cooldown.getOrDefault(id, 0L)) return;
    // A 20-tick cooldown limits each seeker to one tag per second.
    s.cooldown.put(id, now() + 20); int hits = s.hits.merge(hidden.getUUID(), 1, Integer::sum);
    hidden.level().sendParticles(ParticleTypes.WAX_OFF, hidden.getX(), hidden.getY() + .5, hidden.getZ(), 8, .4, .3, .4, 0);
    // The count announced excludes departed players and all seekers, including the one just found.
    if (hits >= 3) { s.seekers.add(hidden.getUUID()); undisguise(r, hidden); say(hidden, "Te han encontrado. Ahora ayudas a buscar."); announce(r, "Quedan " + r.ids.stream().filter(i -> !r.left.contains(i) && !s.seekers.contains(i)).count() + " escondidos."); }
  }
  /**
   * While hiders prepare, seekers are kept blinded and pulled back if they stray more than 2
   * blocks from the waiting spot.
   */
  private static void hideTick(AdventureGames.Round r, ServerPlayer p, long t) { State s = r.fair; UUID id = p.getUUID(); if (s.seekers.contains(id)) { if (s.phase == 0) { p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false)); if (p.blockPosition().distSqr(AdventureWorld.at(r.slot, 0, 65, -32)) > 4) teleport(p, AdventureWorld.at(r.slot, 0, 65, -32)); } return; }
    // Hiders who go more than 17 blocks from the arena centre on x, more than 17 from zero on z or
    // above y 72 are returned to the first spawn.
    if (Math.abs(p.getX() - AdventureWorld.center(r.slot)) > 17 || Math.abs(p.getZ()) > 17 || p.getY() > 72) teleport(p, FeriaWorld.spawn(r, 0));
    // The display is offset by half a block so its corner-anchored block sits centred on the
    // player, who stays invisible underneath.
    Display.BlockDisplay display = s.disguises.get(id); if (display != null) { display.setPos(p.getX() - .5, p.getY(), p.getZ() - .5); p.setInvisible(true); }
    // During the search each hider gives off a note particle every 400 ticks (20 s) as a hint.
    if (s.phase == 1 && t % 400 == 0) p.level().sendParticles(ParticleTypes.NOTE, p.getX(), p.getY() + 1, p.getZ(), 1, 0, 0, 0, 0);
  }
  /**
   * Replaces a hider's disguise with block n; ignored for seekers, after preparation or for an
   * index outside the list.
   */
  private static void costume(AdventureGames.Round r, ServerPlayer p, int n) {
    if (r.fair.seekers.contains(p.getUUID()) || r.fair.phase != 0 || n < 0 || n >= DISGUISES.size()) return; undisguise(r, p);
    Display.BlockDisplay display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, p.level()); CompoundTag tag = new CompoundTag();
    // The display is configured by loading a tag holding the encoded block state and view_range
    // rather than through setters.
    tag.put("block_state", BlockState.CODEC.encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), DISGUISES.get(n).defaultBlockState()).getOrThrow());
    tag.putFloat("view_range", .5F); display.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), tag));
    // The new entity is stored so hideTick can move it and undisguise can discard it later.
    display.setPos(p.getX() - .5, p.getY(), p.getZ() - .5); p.level().addFreshEntity(display); r.fair.disguises.put(p.getUUID(), display); r.fair.costumes.put(p.getUUID(), n); p.setInvisible(true); }
  /**
   * Safe to call without a disguise: visibility is restored and nothing is discarded.
   */
  private static void undisguise(AdventureGames.Round r, ServerPlayer p) { p.setInvisible(false); Display.BlockDisplay e = r.fair.disguises.remove(p.getUUID()); if (e != null) e.discard(); }
  /**
   * Opens the disguise picker; the menu stays usable only while the player is active and
   * preparation has not ended.
   */
  public static int disguises(ServerPlayer p) {
    AdventureGames.Round r = AdventureGames.fair(p); if (!active(r, p) || r.mode != AdventureMode.HIDEOUTS || r.fair.phase != 0 || r.fair.seekers.contains(p.getUUID())) return 0;
    ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
    // i is copied per iteration so each action's closure keeps its own index.
    for (int n = 0; n < DISGUISES.size(); n++) { int i = n; actions.add(new ContextActionMenu.Action(DISGUISES.get(n).asItem(), DISGUISES.get(n).getName(), Component.literal("Escoger disfraz"), () -> costume(r, p, i))); }
    ContextActionMenu.open(p, Component.literal("Disfraz de bloque"), actions, () -> active(r, p) && r.fair.phase == 0); return 1; }
  /**
   * Opens the four material palettes; each choice calls palette with its index.
   */
  public static int materials(ServerPlayer p) {
    AdventureGames.Round r = AdventureGames.fair(p); if (!active(r, p) || r.mode != AdventureMode.BUILDERS || r.fair.phase != 0) return 0;
    ArrayList<ContextActionMenu.Action> choices = new ArrayList<>(); String[] names = { "Piedra y castillos", "Maderas", "Jardines", "Colores y cristal" };
    for (int n = 0; n < 4; n++) { int i = n; choices.add(new ContextActionMenu.Action(new Item[] { Items.STONE_BRICKS, Items.OAK_PLANKS, Items.OAK_LEAVES, Items.GLASS }[n], Component.literal(names[n]), Component.literal("Materiales temporales; sólo dentro de tu parcela"), () -> palette(p, i))); }
    ContextActionMenu.open(p, Component.literal("Paleta del certamen"), choices, () -> active(r, p) && r.fair.phase == 0); return 1; }
  /**
   * Replaces the whole inventory with the chosen palette: slots 0–6 hold 64 of each block, slot 7
   * a pickaxe and slot 8 an axe; unknown choices fall back to the stone set.
   */
  private static void palette(ServerPlayer p, int choice) {
    AdventureGames.Round r = AdventureGames.fair(p); if (!active(r, p) || r.mode != AdventureMode.BUILDERS || r.fair.phase != 0) return; p.getInventory().clearContent();
    Item[] items = switch (choice) { case 1 -> new Item[] { Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.STRIPPED_OAK_LOG, Items.OAK_STAIRS, Items.OAK_SLAB, Items.OAK_FENCE, Items.DARK_OAK_PLANKS };
      case 2 -> new Item[] { Items.MOSS_BLOCK, Items.OAK_LEAVES, Items.AZALEA_LEAVES, Items.GRASS_BLOCK, Items.MUD_BRICKS, Items.MANGROVE_ROOTS, Items.MOSSY_COBBLESTONE };
      case 3 -> new Item[] { Items.GLASS, Blocks.CONCRETE.white().asItem(), Blocks.CONCRETE.red().asItem(), Blocks.CONCRETE.blue().asItem(), Blocks.CONCRETE.yellow().asItem(), Items.AMETHYST_BLOCK, Items.GLOWSTONE };
      default -> new Item[] { Items.STONE_BRICKS, Items.COBBLESTONE, Items.DEEPSLATE_BRICKS, Items.STONE_BRICK_STAIRS, Items.STONE_BRICK_SLAB, Items.SMOOTH_SANDSTONE, Items.GLASS }; };
    // The full inventory state is pushed to the client after the direct slot writes.
    for (int n = 0; n < items.length; n++) p.getInventory().setItem(n, new ItemStack(items[n], 64)); p.getInventory().setItem(7, new ItemStack(Items.DIAMOND_PICKAXE)); p.getInventory().setItem(8, new ItemStack(Items.DIAMOND_AXE)); p.inventoryMenu.broadcastFullState(); }

  /**
   * Shows the work at position voting in the shuffled order for 400 ticks (20 s): everyone is
   * moved to a point above that plot, and non-authors get clickable 1–5 vote links.
   */
  private static void ballot(AdventureGames.Round r) {
    State s = r.fair; s.until = now() + 400; UUID author = s.order.get(s.voting); int index = r.ids.indexOf(author);
    for (ServerPlayer p : players(r)) {
      teleport(p, FeriaWorld.plot(r.slot, index).offset(5, 4, -2)); say(p, "Obra " + (s.voting + 1) + " · Tema: " + s.theme);
      if (p.getUUID().equals(author)) say(p, "Tu obra: observa; no puedes votarte.");
      else { MutableComponent ballot = Component.literal("Puntuación: "); for (int score = 1; score <= 5; score++) ballot.append(link(Integer.toString(score), "/feria votar " + score)); p.sendSystemMessage(ballot); } } }
  /**
   * Records a 1–5 vote for the work currently shown; outside voting, out of range, from a departed
   * player or by the author it returns 0 and stores nothing.
   */
  public static int vote(ServerPlayer p, int score) {
    AdventureGames.Round r = AdventureGames.fair(p); if (r == null || r.mode != AdventureMode.BUILDERS || r.fair.phase != 1 || score < 1 || score > 5 || r.left.contains(p.getUUID())) return 0;
    UUID author = r.fair.order.get(r.fair.voting); if (author.equals(p.getUUID())) return 0;
    r.fair.votes.computeIfAbsent(author, k -> new HashMap<>()).put(p.getUUID(), score); say(p, "Voto registrado: " + score + "/5. Puedes cambiarlo hasta terminar esta visita."); return 1; }
  /**
   * Mean of an author's votes, or 0 when nobody voted for them.
   */
  private static double average(AdventureGames.Round r, UUID id) { return r.fair.votes.getOrDefault(id, Map.of()).values().stream().mapToInt(Integer::intValue).average().orElse(0); }
  /**
   * Picks the highest average among remaining builders and ends the contest.
   */
  private static void finishBuild(AdventureGames.Round r) {
    // Ties on average are broken by the larger UUID string, so the same votes always give the same
    // winner.
    UUID best = r.fair.order.stream().filter(id -> !r.left.contains(id)).max(Comparator.comparingDouble((UUID id) -> average(r, id)).thenComparing(UUID::toString)).orElse(null);
    // A best average of 0 means no votes at all, so no winning team is set and no gallery capture
    // happens.
    r.skillWinner = best == null || average(r, best) <= 0 ? -1 : r.teams.get(best);
    if (best != null && average(r, best) > 0) FeriaGallery.capture(r, r.ids.indexOf(best), AdventureGames.player(best) == null ? "Constructor" : AdventureGames.player(best).getGameProfile().name(), r.fair.theme);
    end(r, best == null ? "Certamen terminado." : "Certamen: " + (AdventureGames.player(best) == null ? "obra ganadora" : AdventureGames.player(best).getGameProfile().name()) + " · " + String.format(Locale.ROOT, "%.2f", average(r, best)) + "/5. Los autores se revelan al terminar."); }

  /**
   * Prepares the current FAIR trial for every player: clears per-trial progress, the inventory and
   * the 3×3 floor, then lays out that trial's items and blocks.
   */
  private static void partyStage(AdventureGames.Round r) {
    State s = r.fair; s.solved.clear(); s.progress.clear(); s.hits.clear();
    for (ServerPlayer p : players(r)) {
      p.closeContainer(); p.getInventory().clearContent(); teleport(p, FeriaWorld.spawn(r, r.ids.indexOf(p.getUUID()))); BlockPos at = FeriaWorld.station(r.slot, r.ids.indexOf(p.getUUID()));
      for (int x = -1; x <= 1; x++) for (int z = 0; z < 3; z++) p.level().setBlock(at.offset(x, 0, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      if (s.phase == 0) { for (int n = 0; n < 4; n++) p.getInventory().add(new ItemStack(FeriaWorld.color(n).asItem(), 64)); p.getInventory().add(new ItemStack(Items.SHEARS));
        // The target pattern is drawn on a wall 4 blocks ahead, row n / 3 two to four blocks up,
        // mirroring the floor grid partyTick checks.
        for (int n = 0; n < 9; n++) p.level().setBlock(at.offset(n % 3 - 1, 2 + n / 3, 4), FeriaWorld.color(s.pattern[n]).defaultBlockState(), Block.UPDATE_CLIENTS); }
      if (s.phase == 1) { for (int n = 0; n < 9; n++) p.level().setBlock(at.offset(n % 3 - 1, 2 + n / 3, 4), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS); say(p, "Observa la secuencia. Después pulsa las cuatro lanas del suelo en ese orden."); p.sendSystemMessage(Component.literal("Secuencia 1/4: " + new String[] { "ROJO", "AZUL", "AMARILLO", "LIMA" }[s.sequence[0]]), true); }
      if (s.phase == 2) { p.getInventory().add(new ItemStack(Items.COAL)); p.getInventory().add(new ItemStack(Items.STICK)); say(p, "Fabrica cuatro antorchas en la mesa de tu puesto."); }
      if (s.phase == 3) { p.getInventory().add(new ItemStack(Items.BOW)); p.getInventory().add(new ItemStack(Items.ARROW, 32)); for (int n = 0; n < 3; n++) p.level().setBlock(at.offset(-3 + n * 3, 3, 4), Blocks.TARGET.defaultBlockState(), Block.UPDATE_CLIENTS); say(p, "Acierta los tres blancos del fondo de tu puesto."); }
      p.inventoryMenu.broadcastFullState(); } }
  /**
   * Per-tick trial checks for unsolved players: drift over 10 blocks from the station teleports
   * back; phase 0 compares the floor every 10 ticks, phase 1 plays the sequence, phase 2 counts
   * torches.
   */
  private static void partyTick(AdventureGames.Round r, ServerPlayer p, long t) {
    State s = r.fair; UUID id = p.getUUID(); if (s.solved.contains(id)) return; BlockPos at = FeriaWorld.station(r.slot, r.ids.indexOf(id));
    if (p.distanceToSqr(Vec3.atCenterOf(at)) > 100) teleport(p, FeriaWorld.spawn(r, r.ids.indexOf(id)));
    // Floor cell n sits at (n % 3 − 1, 0, n / 3) and must match pattern[n]; for n = 5 that is (1,
    // 0, 1).
    if (s.phase == 0 && t % 10 == 0) { boolean done = true; for (int n = 0; n < 9; n++) done &= p.level().getBlockState(at.offset(n % 3 - 1, 0, n / 3)).is(FeriaWorld.color(s.pattern[n])); if (done) solved(r, p); }
    // For the first 120 ticks a new colour is shown every 30 ticks, with particles over the
    // matching floor button; elapsed 60 shows the third colour.
    if (s.phase == 1) { long elapsed = t - s.phaseStart; if (elapsed < 120 && elapsed % 30 == 0) { int color = s.sequence[(int) (elapsed / 30)]; p.sendSystemMessage(Component.literal("Secuencia " + (elapsed / 30 + 1) + "/4: " + new String[] { "ROJO", "AZUL", "AMARILLO", "LIMA" }[color]), true); p.level().sendParticles(p, ParticleTypes.HAPPY_VILLAGER, false, false, at.getX() - 3 + color * 2 + .5, 65.3, at.getZ() - 2.5, 10, .2, .2, .2, 0); } }
    if (s.phase == 2 && p.getInventory().countItem(Items.TORCH) >= 4) solved(r, p); }
  /**
   * Awards 100 points plus remaining whole seconds, e.g. 300 ticks left gives 115; the set add
   * makes a second completion in the same trial score nothing.
   */
  private static void solved(AdventureGames.Round r, ServerPlayer p) { if (!r.fair.solved.add(p.getUUID())) return; int score = 100 + (int) Math.max(0, (r.fair.until - now()) / 20); r.fair.scores.merge(p.getUUID(), score, Integer::sum); say(p, "Prueba completada: +" + score + " puntos."); }
  /**
   * Handles pressing button n in the memory trial; presses before the sequence ends, after solving
   * or within 5 ticks of the last press are ignored.
   */
  private static void memory(AdventureGames.Round r, ServerPlayer p, int n) {
    State s = r.fair; if (now() < s.phaseStart + 120 || s.solved.contains(p.getUUID()) || now() < s.cooldown.getOrDefault(p.getUUID(), 0L)) return; s.cooldown.put(p.getUUID(), now() + 5);
    // A correct press advances the position and the fourth correct press solves; any wrong press
    // restarts from the first colour.
    int at = s.progress.getOrDefault(p.getUUID(), 0); if (n == s.sequence[at]) { s.progress.put(p.getUUID(), at + 1); if (at == 3) solved(r, p); } else { s.progress.put(p.getUUID(), 0); say(p, "Secuencia reiniciada. Prueba de nuevo."); } }
  /**
   * Records an arrow hit on one of the player's three targets during the archery trial.
   */
  public static void arrowHit(ServerPlayer p, BlockPos target) {
    AdventureGames.Round r = AdventureGames.fair(p); if (!active(r, p) || r.mode != AdventureMode.FAIR || r.fair.phase != 3) return; BlockPos at = FeriaWorld.station(r.slot, r.ids.indexOf(p.getUUID()));
    // Target n sets bit n, so hits on 0, 1 and 2 in any order reach mask 7; repeated hits on the
    // same target change nothing.
    for (int n = 0; n < 3; n++) if (target.equals(at.offset(-3 + n * 3, 3, 4))) { int mask = r.fair.hits.getOrDefault(p.getUUID(), 0) | (1 << n); r.fair.hits.put(p.getUUID(), mask); if (mask == 7) solved(r, p); } }
  /**
   * The winner is the top scorer among present players, and the ranking lists everyone from
   * highest score down.
   */
  private static void finishPoints(AdventureGames.Round r) {
    ServerPlayer best = players(r).stream().max(Comparator.comparingInt(p -> r.fair.scores.getOrDefault(p.getUUID(), 0))).orElse(null); r.skillWinner = best == null ? -1 : r.teams.get(best.getUUID());
    List<String> ranking = players(r).stream().sorted(Comparator.comparingInt((ServerPlayer p) -> r.fair.scores.getOrDefault(p.getUUID(), 0)).reversed()).map(p -> p.getGameProfile().name() + ": " + r.fair.scores.getOrDefault(p.getUUID(), 0)).toList();
    end(r, "Feria terminada · " + String.join(" · ", ranking)); }

  /**
   * Calamity rules for one active player; world changes done once per tick are run only when this
   * player is the first active one.
   */
  private static void disasterTick(AdventureGames.Round r, ServerPlayer p, long t) {
    State s = r.fair; long elapsed = t - s.phaseStart; ServerLevel level = p.level();
    if (s.phase == 0) { if (elapsed >= 300 && elapsed % 100 == 0 && players(r).stream().filter(v -> !r.out.contains(v.getUUID())).findFirst().orElse(null) == p) {
        // The flood rises one layer every 100 ticks from tick 300: elapsed 300 fills y 65, 700
        // fills y 69, and later steps stay capped at 69; only air across the 35×35 area becomes
        // water.
        int y = 65 + (int) Math.min(4, (elapsed - 300) / 100); for (int x = -17; x <= 17; x++) for (int z = -17; z <= 17; z++) { BlockPos q = AdventureWorld.at(r.slot, x, y, z); if (level.getBlockState(q).isAir()) level.setBlock(q, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS); } }
      // After tick 450, each consecutive tick underwater adds to the exposure count, and 100 such
      // ticks eliminate; surfacing resets it.
      if (elapsed > 450 && p.isUnderWater()) { int exposure = s.hits.merge(p.getUUID(), 1, Integer::sum); if (exposure >= 100) eliminate(r, p); } else s.hits.remove(p.getUUID());
    } else if (s.phase == 1) { long cycle = elapsed % 200;
      // Each 200-tick collapse cycle picks four impact centres up to 14 blocks from the arena
      // centre on its second tick.
      if (cycle == 1 && players(r).stream().filter(v -> !r.out.contains(v.getUUID())).findFirst().orElse(null) == p) { s.debris.clear(); for (int i = 0; i < 4; i++) { BlockPos q = AdventureWorld.at(r.slot, level.getRandom().nextInt(29) - 14, 65, level.getRandom().nextInt(29) - 14); s.debris.add(q); } }
      for (BlockPos q : s.debris) { if (cycle < 100 && t % 10 == 0) level.sendParticles(p, ParticleTypes.FLAME, false, false, q.getX() + .5, p.getY() + .1, q.getZ() + .5, 10, 1.8, .05, 1.8, 0);
        // Flames warn for the first 100 ticks; from 100 to 139, anyone within 2 blocks on both x
        // and z of an impact is eliminated while debris particles fall from y 80.
        if (cycle >= 100 && cycle < 140) { if (Math.abs(p.getX() - q.getX() - .5) < 2 && Math.abs(p.getZ() - q.getZ() - .5) < 2) eliminate(r, p);
          if (players(r).stream().filter(v -> !r.out.contains(v.getUUID())).findFirst().orElse(null) == p && cycle % 10 == 0) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()), q.getX() + .5, 80 - (cycle - 100) * .3, q.getZ() + .5, 20, 1.5, .5, 1.5, .02); } } }
    else { if (elapsed >= 300 && t % 10 == 0) { Vec3 from = p.getEyePosition(); BlockHitResult hit = level.clip(new ClipContext(from, from.add(-5, 0, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if (hit.getType() == HitResult.Type.MISS) { p.push(.34, .02, 0); if (p.getX() - AdventureWorld.center(r.slot) > 17) eliminate(r, p); } } }
    // Falling below y 64 eliminates in every calamity phase.
    if (p.getY() < 64) eliminate(r, p); }
  /**
   * Removes water in a 37×37 area from y 65 to 69 and clears hits, which held flood exposure,
   * before the next calamity.
   */
  private static void clearFlood(AdventureGames.Round r) { ServerLevel level = AdventureGames.level(); for (BlockPos q : BlockPos.betweenClosed(AdventureWorld.at(r.slot, -18, 65, -18), AdventureWorld.at(r.slot, 18, 69, 18))) if (level.getBlockState(q).is(Blocks.WATER)) level.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS); r.fair.hits.clear(); }

  /**
   * Tracks one dropper attempt: start of fall, finish in water, or failure that sends the player
   * back.
   */
  private static void dropTick(AdventureGames.Round r, ServerPlayer p, long t) {
    // Finished players are ignored; the fall counts as started only below 45 blocks above the
    // course origin.
    State s = r.fair; UUID id = p.getUUID(); if (s.best.containsKey(id)) return; int top = FeriaWorld.origin(r.slot, r.mode).getY() + 45;
    // putIfAbsent keeps the first airborne tick, so the timer is not restarted while falling.
    if (p.getY() < top && !p.onGround()) s.fallStart.putIfAbsent(id, t);
    // Reaching water below y 50 after a started fall finishes: the time in ticks is stored, the
    // account's dropperBest is updated only if absent or lower, and the player becomes a
    // spectator.
    if (p.getY() < 50 && p.isInWater() && s.fallStart.containsKey(id)) { long elapsed = t - s.fallStart.get(id); s.best.put(id, elapsed); CityLedger ledger = CityLedger.get(p.level().getServer()); JsonObject account = ledger.account(id); if (!account.has("dropperBest") || elapsed < account.get("dropperBest").getAsLong()) { account.addProperty("dropperBest", elapsed); ledger.save(id, account); } say(p, "Descenso completado en " + String.format(Locale.ROOT, "%.2f", elapsed / 20.0) + " s · " + s.attempts.getOrDefault(id, 1) + " intentos."); p.setGameMode(GameType.SPECTATOR); return; }
    // Falling below y 44, or landing on solid ground more than 2 blocks under the start height
    // mid-fall, counts as a failure.
    if (p.getY() < 44 || (p.onGround() && p.getY() < top - 2 && s.fallStart.containsKey(id))) retry(r, p);
  }
  /**
   * Adds one attempt, clears the fall timer and returns the player to their spawn; finished
   * players are left alone.
   */
  private static void retry(AdventureGames.Round r, ServerPlayer p) { if (r.fair.best.containsKey(p.getUUID())) return; r.fair.attempts.merge(p.getUUID(), 1, Integer::sum); r.fair.fallStart.remove(p.getUUID()); teleport(p, FeriaWorld.spawn(r, r.ids.indexOf(p.getUUID()))); }
  /**
   * Finishers rank by fewest attempts, then by shortest fall time; with no finishers there is no
   * winning team.
   */
  private static void finishRace(AdventureGames.Round r) { var winners = players(r).stream().filter(p -> r.fair.best.containsKey(p.getUUID())).sorted(Comparator.comparingInt((ServerPlayer p) -> r.fair.attempts.getOrDefault(p.getUUID(), 1)).thenComparingLong(p -> r.fair.best.get(p.getUUID()))).toList(); r.skillWinner = winners.isEmpty() ? -1 : r.teams.get(winners.getFirst().getUUID()); end(r, winners.isEmpty() ? "Descenso terminado. Puedes practicar de nuevo desde la Feria." : "Descenso: gana " + winners.getFirst().getGameProfile().name() + " · " + r.fair.attempts.getOrDefault(winners.getFirst().getUUID(), 1) + " intentos."); }
  /**
   * Removes a departing player's disguise entity so it does not stay in the arena.
   */
  static void leave(AdventureGames.Round r, ServerPlayer p) { if (r.fair != null) undisguise(r, p); }
  /**
   * Runs only once per round: in hide-and-seek team 0 wins when every remaining player became a
   * seeker, otherwise team 1; all disguises are removed before the round is finished.
   */
  private static void end(AdventureGames.Round r, String message) { if (r.fair.ended) return; if (r.mode == AdventureMode.HIDEOUTS) r.skillWinner = r.ids.stream().filter(id -> !r.left.contains(id)).allMatch(r.fair.seekers::contains) ? 0 : 1; r.fair.ended = true; for (ServerPlayer p : players(r)) undisguise(r, p); AdventureGames.finish(r, message); }
  /**
   * Matches "feria" exactly or followed by a space, so other words that begin with feria are not
   * taken.
   */
  public static boolean command(String s) { return s.equals("feria") || s.startsWith("feria "); }
  /**
   * Registers the lobby commands and the /feria tree; the player-only handlers reject non-player
   * senders through getPlayerOrException.
   */
  public static void commands(CommandDispatcher<CommandSourceStack> d) {
    LivingLobby.commands(d);
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("feria").executes(c -> menu(c.getSource().getPlayerOrException()));
    // "entrar" queues for whichever mode is featured at the moment of the command, not when the
    // menu was shown.
    root.then(Commands.literal("entrar").executes(c -> AdventureGames.enqueue(c.getSource().getPlayerOrException(), featured().id, "espada")))
      .then(Commands.literal("practicar").executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException(); return AdventureGames.privateStart(AdventureMode.DROPPER, List.of(p), Map.of(p.getUUID(), "espada"), Map.of()) ? 1 : 0; }))
      .then(Commands.literal("materiales").executes(c -> materials(c.getSource().getPlayerOrException())))
      .then(Commands.literal("disfraz").executes(c -> disguises(c.getSource().getPlayerOrException())))
      .then(Commands.literal("votar").then(Commands.argument("puntos", IntegerArgumentType.integer(1, 5)).executes(c -> vote(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "puntos")))))
      .then(Commands.literal("repetir").executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException(); AdventureGames.Round r = AdventureGames.fair(p); if (r != null && r.mode == AdventureMode.DROPPER) { retry(r, p); return 1; } return 0; }));
    // Brigadier merges this second "practicar" literal into the first node, so the bare command
    // still starts a dropper practice while these words start a living-mode practice.
    root.then(Commands.literal("practicar")
      .then(Commands.literal("despacho").executes(c -> practice(c.getSource().getPlayerOrException(), AdventureMode.DISPATCH)))
      .then(Commands.literal("taller").executes(c -> practice(c.getSource().getPlayerOrException(), AdventureMode.WORKSHOP)))
      .then(Commands.literal("caravana").executes(c -> practice(c.getSource().getPlayerOrException(), AdventureMode.CARAVAN))));
    root.then(Commands.literal("resultados").executes(c -> { FeriaLivingProjects.results(c.getSource().getPlayerOrException(), 0); return 1; }));
    d.register(root);
  }

  /**
   * Starts a one-player private round for a living mode and marks it as practice; other modes or a
   * failed start return 0.
   */
  public static int practice(ServerPlayer p, AdventureMode mode) {
    if (FeriaLivingProjects.supports(mode) && AdventureGames.privateStart(mode, List.of(p), Map.of(p.getUUID(), "espada"), Map.of())) { var round = AdventureGames.fair(p); if (round != null) round.practice = true; return 1; }
    return 0;
  }
  /**
   * Only static members are used.
   */
  private FeriaGame() {}
}
