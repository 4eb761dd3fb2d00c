/*
 * Keeps the last electric measurement and state string for each node in memory and turns them into
 * an ActionStatus and a multi-line document for players. measured records a Reading, invalidate
 * drops one, and clear resets everything. A reading counts as current only in its own loaded
 * level, for 40 game ticks. Partial readings hide detailed figures and reasons, and the weak maps
 * hold nothing once a node object is gone.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.MillRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

public final class ElectricStatus {
  /**
   * Snapshot of one measurement, stamped with the game time at creation. invalidate sets valid to
   * false, so code still holding the object sees it as stale.
   */
  static final class Reading {
    final ServerLevel level;
    final long tick;
    final long requested;
    final long continuous;
    final long reserve;
    final boolean partial;
    /**
     * requested is the sum of continuous and reserve demand.
     */
    boolean valid = true;

    Reading(ServerLevel level, boolean partial, long continuous, long reserve) {
      this.level = level;
      this.tick = level.getGameTime();
      this.partial = partial;
      this.continuous = continuous;
      this.reserve = reserve;
      this.requested = continuous + reserve;
    }
  }

  static Reading begin(ServerLevel level, boolean partial, long continuous, long reserve) {
    return new Reading(level, partial, continuous, reserve);
  }

  private static final Map<ElectricNode, Reading> READINGS = new WeakHashMap<>();
  private static final Map<ElectricNode, String> ALLOCATIONS = new WeakHashMap<>();

  public static void clear() {
    READINGS.clear();
    ALLOCATIONS.clear();
  }

  static void measured(ElectricNode node, Reading reading) {
    READINGS.put(node, reading);
    // The state string is copied now, so observedReason reports the state as it was when measured.
    ALLOCATIONS.put(node, node.string("state"));
  }

  public static void invalidate(ElectricNode node) {
    ALLOCATIONS.remove(node);
    Reading reading = READINGS.remove(node);
    if (reading != null) reading.valid = false;
  }

  /**
   * A reading taken at tick 100 is current through tick 140 and stale at 141. It is also stale if
   * game time has gone backwards past its tick.
   */
  public static boolean current(ServerLevel level, ElectricNode node) {
    Reading reading = READINGS.get(node);
    return reading != null
        && reading.valid
        && reading.level == level
        && level.hasChunkAt(node.pos)
        && level.getGameTime() >= reading.tick
        && level.getGameTime() - reading.tick <= 40L;
  }

  public static String observedReason(ServerLevel level, ElectricNode node) {
    return current(level, node) && !READINGS.get(node).partial
        ? ALLOCATIONS.getOrDefault(node, "unobserved")
        : "unobserved";
  }

  /**
   * Returns -1 when no reading exists for this level and clamps at 0 if time went back. Validity
   * and the 40-tick window are not checked here.
   */
  public static long age(ServerLevel level, ElectricNode node) {
    Reading reading = READINGS.get(node);
    return reading == null || reading.level != level
        ? -1L
        : Math.max(0L, level.getGameTime() - reading.tick);
  }

  /**
   * Both this and reserveDemand return -1 for stale or partial readings, so callers can tell
   * unknown from zero.
   */
  public static long continuous(ServerLevel level, ElectricNode node) {
    return current(level, node) && !READINGS.get(node).partial ? READINGS.get(node).continuous : -1L;
  }

  public static long reserveDemand(ServerLevel level, ElectricNode node) {
    return current(level, node) && !READINGS.get(node).partial ? READINGS.get(node).reserve : -1L;
  }

  /**
   * Partial readings still contribute here, and stale ones give 0.
   */
  public static long requested(ServerLevel level, ElectricNode node) {
    return current(level, node) ? READINGS.get(node).requested : 0L;
  }

  public static ActionStatus status(ServerLevel level, ElectricNode node) {
    // Checks run in priority order: settings, pause, then missing or partial observation, then
    // signal block, and only then the state string.
    if (!ElectricService.operational()) return ActionStatus.of(ActionStatus.Category.INTERVENTION, "settings");
    if (node.number("disabled") != 0) return ActionStatus.of(ActionStatus.Category.WAITING, "paused");
    if (!current(level, node) || READINGS.get(node).partial) {
      return ActionStatus.of(ActionStatus.Category.UNKNOWN, "unobserved");
    }
    if (node.number("signal_blocked") != 0) return ActionStatus.of(ActionStatus.Category.WAITING, "signal");
    String raw = node.string("state");
    ActionStatus.Category category;
    String code;
    switch (raw) {
      case "ready", "powered", "mechanical_work", "working", "manual_work" -> {
        // Demand above network output with zero load means the network refused the draw. Requested
        // 50, output 30 and load 0 gives an intervention with code "power".
        boolean deniedOutput = requested(level, node) > node.number("network_output") && node.number("network_load") == 0;
        category = deniedOutput ? ActionStatus.Category.INTERVENTION : ActionStatus.Category.WORKING;
        code = deniedOutput ? "power" : "working";
      }
      case "charging_reserve", "drive_missing" -> {
        category = ActionStatus.Category.WAITING;
        code = "reserve";
      }
      case "battery_missing", "no_battery" -> {
        category = ActionStatus.Category.INTERVENTION;
        code = "battery";
      }
      case "charge_low" -> {
        category = ActionStatus.Category.INTERVENTION;
        code = "battery_empty";
      }
      case "power_limit", "network_limit" -> {
        category = ActionStatus.Category.INTERVENTION;
        code = "power";
      }
      case "storage_full" -> {
        category = ActionStatus.Category.WAITING;
        code = "storage_full";
      }
      case "conditions_missing" -> {
        category = ActionStatus.Category.WAITING;
        code = "conditions";
      }
      case "fuel_missing", "fuel_invalid", "no_fuel", "ingredients", "component_input" -> {
        category = ActionStatus.Category.INTERVENTION;
        code = "materials";
      }
      case "output_full" -> {
        category = ActionStatus.Category.INTERVENTION;
        code = "output";
      }
      case "signal_paused", "off", "paused" -> {
        category = ActionStatus.Category.WAITING;
        code = "signal";
      }
      // An empty state counts as waiting and, further down, picks the generic reason text.
      case "result_ready", "waiting", "" -> {
        category = ActionStatus.Category.WAITING;
        code = "waiting";
      }
      default -> {
        category = ActionStatus.Category.UNKNOWN;
        code = "unobserved";
      }
    }
    // Mill machines take their description from MillRuntime; other machines use ElectricMenu.
    boolean mill =
        level.getBlockEntity(node.pos) instanceof ElectricBlockEntity blockEntity
            && MillRecipes.machine(blockEntity.kind());
    return new ActionStatus(
        category,
        code,
        code.equals("power") || raw.isEmpty()
            ? ActionStatus.text("reason." + code)
            : mill ? MillRuntime.text(raw) : ElectricMenu.text(raw));
  }

  public static Component document(ServerLevel level, ElectricNode node) {
    MutableComponent out = status(level, node).document().copy();
    // Flow figures are added for any current reading, partial ones included. The request
    // breakdown comes straight from the Reading rather than from continuous or reserveDemand, and
    // only for a reading that is not partial.
    if (current(level, node)) {
      out.append("\n")
          .append(
              ElectricMenu.text(
                  "measured_flow",
                  requested(level, node),
                  node.number("network_load"),
                  node.number("network_generation"),
                  node.number("network_stored"),
                  node.number("network_output")));
      if (!READINGS.get(node).partial) {
        out.append("\n")
            .append(
                ElectricMenu.text(
                    "request_breakdown",
                    READINGS.get(node).continuous,
                    READINGS.get(node).reserve,
                    node.number("reserve")));
      }
      out.append("\n")
          .append(ElectricMenu.text("measured_scope"));
    }
    return out;
  }

  private ElectricStatus() {
  }
}
