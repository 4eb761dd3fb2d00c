/*
 * Finds and checks rail routes that an ARCHIVES-affiliated town can offer as guides, and turns a
 * verified route into a written book. options() lists up to eight station pairs whose source lies
 * inside the town. survey() checks a pair again, traces the rails between the two stations and
 * accepts the trace only if loaded chunks, access, territory control and town reputations all
 * allow it. current() repeats every check and requires an identical rail trace, so a survey stays
 * valid only while the world is unchanged. Per-player and per-server cooldowns are kept in weak
 * maps and dropped by clear().
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.rail.RailNetwork;
import dev.braritec.rpg.industry.rail.StationService;
import dev.braritec.rpg.industry.rail.StationState;
import dev.braritec.rpg.settlement.colony.ColonyExecution;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class FactionRouteGuide {
  public record Option(StationState.Station source, StationState.Station destination) {
  }

  /**
   * The rails list is copied as immutable, so equality in current() compares a fixed snapshot.
   */
  public record Survey(Option option, List<BlockPos> rails) {
    public Survey {
      rails = List.copyOf(rails);
    }
  }

  /**
   * Next allowed survey time, in overworld game ticks. Weak keys let entries for discarded players
   * and servers be collected. clear() removes them on purpose.
   */
  private static final Map<ServerPlayer, Long> NEXT_PLAYER = new WeakHashMap<>();
  private static final Map<MinecraftServer, Long> NEXT_WORLD = new WeakHashMap<>();

  private FactionRouteGuide() {
  }

  /**
   * A station is usable only in the player's dimension, with all three of its positions loaded and
   * accessible, territory CONTROL at the desk, and a "ready" condition.
   */
  private static boolean station(ServerPlayer p, StationState.Station s) {
    return s != null && s.desk().dimension().equals(p.level().dimension())
        && p.level().hasChunkAt(s.desk().pos())
        && p.level().hasChunkAt(s.rail())
        && p.level().hasChunkAt(s.sign())
        && PetService.access(p, s.desk().pos())
        && PetService.access(p, s.rail())
        && PetService.access(p, s.sign())
        && TerritoryCompatibility.allows(p.level(), s.desk().pos(), p.getUUID(),
            TerritoryCompatibility.Action.CONTROL)
        && StationService.condition(p.level(), s).equals("ready");
  }

  private static boolean relationship(ServerPlayer p, NpcFaction faction,
      StationState.Station destination, FactionConfig cfg) {
    ColonyTown town = ColonyRuntime.town(p.level(), destination.desk().pos());

    // A destination outside any town has no reputation requirement.
    if (town == null)
      return true;

    FactionAffiliation.Selection other = FactionAffiliation.inspect(town);

    if (other.invalid())
      return false;

    return FactionAffiliation.reputation(p, town.charter.town()) >= 0;
  }

  private static boolean relations(ServerPlayer p, List<BlockPos> rails, FactionConfig cfg) {
    // Keyed by town name, so a town crossed by many rails is checked once, in the order it is
    // first met.
    LinkedHashMap<String, ColonyTown> towns = new LinkedHashMap<>();

    for (BlockPos at : rails) {
      ColonyTown t = ColonyRuntime.town(p.level(), at);

      if (t != null)
        towns.put(t.charter.town(), t);
    }

    List<FactionAffiliation.Selection> affiliations = towns.values().stream()
        .map(FactionAffiliation::inspect)
        .toList();

    if (affiliations.stream().anyMatch(FactionAffiliation.Selection::invalid))
      return false;

    // Routes crossing both rival factions need the configured reputation with each of them
    boolean rival = affiliations.stream().anyMatch(a -> a.faction() == NpcFaction.WOODLAND)
        && affiliations.stream().anyMatch(a -> a.faction() == NpcFaction.HEARTH);

    // With rivals present, WOODLAND and HEARTH towns need cfg.reputation() and other towns need 0.
    // For example, with a threshold of 50, a route through a WOODLAND town at 40 and any HEARTH
    // town fails. The same route without the HEARTH town passes, because 40 ≥ 0.
    return towns.values().stream().allMatch(t -> {
      NpcFaction f = FactionAffiliation.inspect(t).faction();

      return FactionAffiliation.reputation(p, t.charter.town()) >= (rival
          && (f == NpcFaction.WOODLAND || f == NpcFaction.HEARTH) ? cfg.reputation() : 0);
    });
  }

  public static List<Option> options(ServerPlayer p, ColonyTown town, NpcFaction faction,
      FactionConfig cfg) {
    // Only ARCHIVES towns with faction features enabled, and only while the player stands in the
    // charter's dimension, get routes.
    if (town == null || faction != NpcFaction.ARCHIVES || !cfg.enabled()
        || !p.level().dimension().identifier().toString().equals(town.charter.dimension()))
      return List.of();

    StationState state = StationState.get(p.level().getServer());
    ArrayList<Option> out = new ArrayList<>();

    for (StationState.Station source : state.all()) {
      if (!town.charter.contains(source.desk().pos())
          || !ColonyExecution.authorizedStation(town, source.desk().pos())
          || !station(p, source))
        continue;

      for (GlobalPos destination : source.destinations()) {
        StationState.Station target = state.at(destination);

        if (target != null && station(p, target) && relationship(p, faction, target, cfg))
          out.add(new Option(source, target));

        // Checked after each destination, so the list never grows past eight entries, even in the
        // middle of one source's destinations.
        if (out.size() >= 8)
          return List.copyOf(out);
      }
    }

    return List.copyOf(out);
  }

  private static boolean endpoints(ServerPlayer p, ColonyTown town, NpcFaction faction,
      FactionConfig cfg, Option option) {
    if (option == null || town == null || faction != NpcFaction.ARCHIVES)
      return false;

    StationState state = StationState.get(p.level().getServer());
    StationState.Station a = option.source();
    StationState.Station b = option.destination();

    // Options can be stale. This repeats the listing checks and also makes sure both stations are
    // still stored unchanged and the source still links to the destination.
    return a.equals(state.at(a.desk()))
        && b.equals(state.at(b.desk()))
        && a.destinations().contains(b.desk())
        && town.charter.contains(a.desk().pos())
        && ColonyExecution.authorizedStation(town, a.desk().pos())
        && station(p, a)
        && station(p, b)
        && relationship(p, faction, b, cfg);
  }

  private static boolean permitted(ServerPlayer p, List<BlockPos> rails) {
    return rails.stream().allMatch(at -> p.level().hasChunkAt(at)
        && PetService.access(p, at)
        && TerritoryCompatibility.allows(p.level(), at, p.getUUID(),
            TerritoryCompatibility.Action.CONTROL));
  }

  public static Optional<Survey> survey(ServerPlayer p, ColonyTown town, NpcFaction faction,
      FactionConfig cfg, Option option) {
    MinecraftServer server = p.level().getServer();
    long now = server.overworld().getGameTime();

    // Rate-limit surveys per player and per server
    if (now < NEXT_PLAYER.getOrDefault(p, 0L)
        || now < NEXT_WORLD.getOrDefault(server, 0L)
        || !endpoints(p, town, faction, cfg, option))
      return Optional.empty();

    // Both cooldowns are set before the trace, so a trace that fails still uses up the player's 20
    // ticks and the server's 10 ticks.
    NEXT_PLAYER.put(p, now + 20L);
    NEXT_WORLD.put(server, now + 10L);

    RailNetwork.Trace trace = RailNetwork.trace(p.level(), option.source().rail(),
        option.destination().rail());

    // A connected trace must also stay within cfg.routeLimit() rails and pass every per-rail
    // access and reputation check.
    return trace.result() == RailNetwork.Result.CONNECTED
        && trace.rails().size() <= cfg.routeLimit()
        && permitted(p, trace.rails())
        && relations(p, trace.rails(), cfg)
            ? Optional.of(new Survey(option, trace.rails()))
            : Optional.empty();
  }

  public static boolean current(ServerPlayer p, ColonyTown town, NpcFaction faction,
      FactionConfig cfg, Survey survey) {
    // There is no cooldown here. Each call retraces, and the survey holds only if the new rail
    // list equals the stored one exactly.
    if (survey == null || !endpoints(p, town, faction, cfg, survey.option())
        || !permitted(p, survey.rails())
        || !relations(p, survey.rails(), cfg))
      return false;

    RailNetwork.Trace trace = RailNetwork.trace(p.level(), survey.option().source().rail(),
        survey.option().destination().rail());

    return trace.result() == RailNetwork.Result.CONNECTED
        && trace.rails().equals(survey.rails());
  }

  private static Component text(String key, Object... args) {
    return Component.translatable("faction.braritec_rpg." + key, args);
  }

  public static ItemStack book(ServerPlayer p, Survey survey, String author) {
    MutableComponent body = text("guide.route", survey.option().source().name(),
        survey.option().destination().name(), survey.rails().size()).copy();
    // Spreads the sample indices over the full rail list, including both ends. For example, 100
    // rails give 8 samples at i*99/7: 0, 14, 28, 42, 56, 70, 84, 99. A single rail gives index 0,
    // and an empty list adds no points.
    int samples = Math.min(8, survey.rails().size());

    // List up to eight evenly spaced points along the route
    for (int i = 0; i < samples; i++) {
      int n = samples == 1 ? 0 : i * (survey.rails().size() - 1) / (samples - 1);
      BlockPos at = survey.rails().get(n);

      body.append("\n").append(text("guide.point", i + 1, at.getX(), at.getY(), at.getZ()));
    }

    body.append("\n\n").append(text("guide.scope"));

    return LibraryDocuments.book(LibraryDocuments.plain(p, text("guide.title")), author,
        LibraryDocuments.pages(LibraryDocuments.plain(p, body)), 0);
  }

  public static void clear(MinecraftServer server) {
    // Drops every player cooldown belonging to this server, along with the server's own entry.
    NEXT_PLAYER.keySet().removeIf(p -> p.level().getServer() == server);
    NEXT_WORLD.remove(server);
  }
}
