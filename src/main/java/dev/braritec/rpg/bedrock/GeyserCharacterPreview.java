/*
 * Runs a short private camera preview for Bedrock players connected through Geyser. start searches
 * for a clear camera spot around the player, stores a View, locks the Bedrock camera, hides the
 * chosen equipment from the player's own view and sends the first camera position. tick, called
 * once per server tick, moves the orbit every FRAME_TICKS ticks and resends the hidden equipment
 * each second. It ends the view through cancel when the player sneaks, moves, disconnects, fails a
 * check or DURATION runs out. cancel clears the camera, unlocks it, restores the real equipment
 * and may reopen the form. VIEWS holds the active views by UUID, and NEXT holds each player's
 * earliest next start tick.
 */
package dev.braritec.rpg.bedrock;

import com.mojang.datafixers.util.Pair;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.bedrock.camera.CameraEaseType;
import org.geysermc.geyser.api.bedrock.camera.CameraPosition;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.slf4j.LoggerFactory;

final class GeyserCharacterPreview {
  /**
   * Cap on previews running at once across all players; start answers "preview_busy" once it is
   * reached.
   */
  static final int MAXIMUM = 8;
  /**
   * Length of a preview in ticks; an orbit turns exactly once over it, so 160 / 4 gives 40 frames.
   */
  static final int DURATION = 160;
  static final int FRAME_TICKS = 4;
  // Stable owner id used when locking and unlocking the Bedrock camera.
  private static final UUID CAMERA_OWNER =
      UUID.nameUUIDFromBytes("Forest private character preview v1".getBytes(StandardCharsets.UTF_8));
  private static final List<EquipmentSlot> SLOTS = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
      EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
  private static final Map<UUID, View> VIEWS = new HashMap<>();
  /**
   * Weak keys let entries of discarded players be collected; tick also removes entries of
   * disconnected players.
   */
  private static final Map<ServerPlayer, Long> NEXT = new WeakHashMap<>();

  private GeyserCharacterPreview() {}

  /**
   * Returns null on success, otherwise a status key; zoom 0, 1 or 2 picks a camera distance of
   * 2.0, 2.8 or 3.6 blocks.
   */
  static String start(ServerPlayer player, int zoom, boolean armour, boolean hands, boolean orbit,
      BooleanSupplier valid, Runnable reopen) {
    GeyserApi api = GeyserApi.api();
    if (api == null || zoom < 0 || zoom > 2 || !valid(valid) || player.isShiftKeyDown()) {
      return "preview_unavailable";
    }
    // Ending this player's existing view first frees its VIEWS slot before the capacity check,
    // without reopening the form.
    cancel(player, false);
    long now = player.level().getServer().getTickCount();
    if (now < NEXT.getOrDefault(player, 0L) || VIEWS.size() >= MAXIMUM) {
      return "preview_busy";
    }
    GeyserConnection connection = api.connectionByUuid(player.getUUID());
    if (connection == null) {
      return "preview_unavailable";
    }
    try {
      if (connection.camera().isCameraLocked() || connection.camera().forcedCameraPerspective() != null
          || player.getCamera() != player) {
        return "preview_camera_busy";
      }
      double[] distances = {2.0D, 2.8D, 3.6D};
      // Minecraft yaw faces along (-sin yaw, cos yaw), which equals (cos(yaw+90°), sin(yaw+90°)),
      // so the first candidate sits in front of the player.
      double base = Math.toRadians(player.getYRot() + 90.0F);
      View view = null;
      // Try starting angles around the player; an orbit must have a clear path for every frame.
      for (int attempt = 0; attempt < 16 && view == null; ++attempt) {
        // Steps of π/8 over 16 attempts cover the whole circle once.
        double start = base + attempt * Math.PI / 8.0D;
        View candidate = new View(player, connection, distances[zoom], armour, hands, orbit, start, valid, reopen);
        if (point(candidate, start) == null) {
          continue;
        }
        boolean complete = true;
        if (orbit) {
          for (int frame = 0; frame < DURATION / FRAME_TICKS; ++frame) {
            if (point(candidate, start + Math.PI * 2D * frame / (DURATION / FRAME_TICKS)) == null) {
              complete = false;
              break;
            }
          }
        }
        if (complete) {
          view = candidate;
        } else if (orbit) {
          // For an orbit, the first candidate with a clear start but a blocked frame ends the
          // search, which gives "preview_space"; fixed views keep trying.
          break;
        }
      }
      if (view == null) {
        return "preview_space";
      }
      // The view is registered before the camera is locked, so the cancel calls on the failure
      // paths find it and undo the lock and the equipment.
      VIEWS.put(player.getUUID(), view);
      NEXT.put(player, now + 20L);
      connection.camera().lockCamera(true, CAMERA_OWNER);
      equipment(view, false);
      // On the first frame camera is still null, so there is no path check from a previous spot
      // and no easing.
      if (!frame(view, now)) {
        cancel(player, false);
        return "preview_unavailable";
      }
      return null;
    } catch (RuntimeException | LinkageError unavailable) {
      cancel(player, false);
      return "preview_unavailable";
    }
  }

  private static boolean valid(BooleanSupplier check) {
    try {
      return check.getAsBoolean();
    } catch (RuntimeException unavailable) {
      return false;
    }
  }

  private static Vec3 target(View view) {
    return view.anchor.add(0.0D, 1.05D, 0.0D);
  }

  private static boolean passage(View view, Vec3 from, Vec3 to) {
    ServerPlayer player = view.player;
    // Four samples per block; for example 3.6 blocks gives ceil(14.4) = 15 steps, checking 16
    // points including both ends.
    int samples = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 4D));
    for (int sample = 0; sample <= samples; ++sample) {
      BlockPos position = BlockPos.containing(from.lerp(to, sample / (double) samples));
      if (!view.level.hasChunkAt(position) || !view.level.getWorldBorder().isWithinBounds(position)
          || !CivicRuntime.allowed(player, position, false)
          || !TerritoryCompatibility.allows(view.level, position, player.getUUID(), TerritoryCompatibility.Action.ACCESS)) {
        return false;
      }
    }
    // After every sampled block is loaded, inside the border and allowed by both civic and
    // territory rules, a collider ray that ignores fluids must hit nothing.
    return view.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
  }

  private static Vec3 point(View view, double angle) {
    Vec3 destination = target(view);
    // The camera sits on a circle of the view's distance, 0.2 above the focus point, which is 1.05
    // above the anchor.
    Vec3 position = destination.add(Math.cos(angle) * view.distance, 0.2D, Math.sin(angle) * view.distance);
    return passage(view, destination, position) ? position : null;
  }

  private static boolean frame(View view, long now) {
    // For an orbit the angle grows with elapsed ticks; for example, 80 ticks in adds π, half a
    // turn.
    double angle = view.angle + (view.orbit ? Math.PI * 2D * (now - view.start) / DURATION : 0D);
    Vec3 destination = point(view, angle);
    // The path from the last sent position must also be clear, so the eased move does not pass
    // through blocked space.
    if (destination == null || view.camera != null && !passage(view, view.camera, destination)) {
      return false;
    }
    try {
      CameraPosition.Builder builder = CameraPosition.builder();
      // The vector type of the builder differs between Geyser versions, so it is resolved reflectively.
      Method position = Arrays.stream(CameraPosition.Builder.class.getMethods())
          .filter(method -> method.getName().equals("position") && method.getParameterCount() == 1).findFirst().orElseThrow();
      Method focus = Arrays.stream(CameraPosition.Builder.class.getMethods())
          .filter(method -> method.getName().equals("facingPosition") && method.getParameterCount() == 1).findFirst().orElseThrow();
      // The parameter type of position is used as the vector class, built through its static
      // from(float, float, float).
      Class<?> vector = position.getParameterTypes()[0];
      Method factory = vector.getMethod("from", float.class, float.class, float.class);
      position.invoke(builder, factory.invoke(null, (float) destination.x, (float) destination.y, (float) destination.z));
      Vec3 center = target(view);
      focus.invoke(builder, factory.invoke(null, (float) center.x, (float) center.y, (float) center.z));
      // Later frames ease linearly over 0.2 seconds, the same 4 ticks as FRAME_TICKS; the first
      // frame jumps straight into place.
      if (view.camera != null) {
        builder.easeType(CameraEaseType.LINEAR).easeSeconds(0.2F);
      }
      view.bridge.camera().sendCameraPosition(builder.renderPlayerEffects(true).playerPositionForAudio(true).build());
      view.camera = destination;
      return true;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      return false;
    }
  }

  /**
   * A view stays live only while the player is in the same level, on the same native and Geyser
   * connections, still listed and connected, viewing through themselves, and passing both checks.
   */
  private static boolean current(View view) {
    ServerPlayer player = view.player;
    GeyserApi api = GeyserApi.api();
    return api != null && player.level() == view.level && player.connection == view.nativeConnection
        && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
        && !player.hasDisconnected() && api.connectionByUuid(player.getUUID()) == view.bridge
        && player.getCamera() == player && valid(view.valid) && AccountRuntime.safe(player);
  }

  private static void equipment(View view, boolean original) {
    equipment(view.player, view.armour, view.hands, original);
  }

  // Sends the player's own equipment to them, hiding armour or hands unless the original is restored.
  private static void equipment(ServerPlayer player, boolean armour, boolean hands, boolean original) {
    ArrayList<Pair<EquipmentSlot, ItemStack>> changes = new ArrayList<>();
    for (EquipmentSlot slot : SLOTS) {
      boolean hand = slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
      // Restoring sends real copies of all six slots; otherwise hand slots follow hands and armour
      // slots follow armour, and a hidden slot is sent as EMPTY.
      changes.add(Pair.of(slot, original || (hand ? hands : armour)
          ? player.getItemBySlot(slot).copy() : ItemStack.EMPTY));
    }
    // The packet describes the player's own entity and goes only to that player's connection.
    player.connection.send(new ClientboundSetEquipmentPacket(player.getId(), changes));
  }

  static void tick(MinecraftServer server) {
    long now = server.getTickCount();
    // The values are copied because cancel removes entries from VIEWS during the loop.
    for (View view : List.copyOf(VIEWS.values())) {
      if (view.level.getServer() != server) {
        continue;
      }
      ServerPlayer player = view.player;
      try {
        boolean live = current(view);
        // 0.04 is a squared distance, so moving more than 0.2 blocks from the anchor ends the
        // preview.
        if (!live || player.isShiftKeyDown() || player.position().distanceToSqr(view.anchor) > 0.04D
            || now - view.start >= DURATION) {
          cancel(player, live);
          if (!live) {
            // When the view is no longer live, the player's skin work in GeyserAccountSkins is
            // cancelled as well.
            GeyserAccountSkins.cancel(player.getUUID());
          }
          continue;
        }
        // Ticks divisible by 20 are also frame ticks, so equipment is resent only after a
        // successful frame on those ticks.
        if (now % FRAME_TICKS == 0L && !frame(view, now)) {
          cancel(player, true);
        } else if (now % 20L == 0L) {
          equipment(view, false);
        }
      } catch (RuntimeException | LinkageError unavailable) {
        cancel(player, false);
        GeyserAccountSkins.cancel(player.getUUID());
      }
    }
    // Keeps the cooldown map limited to players still connected to this server.
    NEXT.keySet().removeIf(sender -> sender.level().getServer() == server && sender.hasDisconnected());
  }

  /**
   * Acts only when the stored view belongs to this exact player object; the entry is removed
   * before any client reset.
   */
  static void cancel(ServerPlayer player, boolean reopenForm) {
    View view = VIEWS.get(player.getUUID());
    if (view == null || view.player != player) {
      return;
    }
    VIEWS.remove(player.getUUID());
    GeyserApi api = GeyserApi.api();
    try {
      ServerPlayer live = view.level.getServer().getPlayerList().getPlayer(player.getUUID());
      // The client is reset only when the same native and Geyser connections are still in place.
      if (api != null && live != null && live.connection == view.nativeConnection && !live.hasDisconnected()
          && api.connectionByUuid(player.getUUID()) == view.bridge) {
        // The nested finally blocks make the unlock and the equipment restore run even if an
        // earlier step throws.
        try {
          view.bridge.camera().clearCameraInstructions();
        } finally {
          try {
            view.bridge.camera().lockCamera(false, CAMERA_OWNER);
          } finally {
            equipment(live, view.armour, view.hands, true);
          }
        }
      }
    } catch (RuntimeException | LinkageError unavailable) {
      LoggerFactory.getLogger("ForestCharacterPreview")
          .warn("Private preview reset awaits native disconnect ({})", unavailable.getClass().getSimpleName());
    }
    // current does not consult VIEWS, so the form can reopen after the entry is removed, as long
    // as the player is still live.
    if (reopenForm && current(view)) {
      view.reopen.run();
    }
  }

  /**
   * Ends every preview without reopening forms and drops all cooldowns.
   */
  static void clear() {
    for (View view : List.copyOf(VIEWS.values())) {
      cancel(view.player, false);
    }
    NEXT.clear();
  }

  /**
   * Snapshot taken when a candidate is built: level, connections, anchor position and start tick
   * stay fixed for the whole preview.
   */
  private static final class View {
    final ServerPlayer player;
    final ServerLevel level;
    final Object nativeConnection;
    final GeyserConnection bridge;
    final Vec3 anchor;
    final long start;
    final double distance;
    final double angle;
    final boolean armour;
    final boolean hands;
    final boolean orbit;
    final BooleanSupplier valid;
    final Runnable reopen;
    /**
     * Last camera position sent to the client; null until the first frame succeeds.
     */
    Vec3 camera;

    View(ServerPlayer player, GeyserConnection bridge, double distance, boolean armour, boolean hands,
        boolean orbit, double angle, BooleanSupplier valid, Runnable reopen) {
      this.player = player;
      level = player.level();
      nativeConnection = player.connection;
      this.bridge = bridge;
      anchor = player.position();
      start = player.level().getServer().getTickCount();
      this.distance = distance;
      this.armour = armour;
      this.hands = hands;
      this.orbit = orbit;
      this.angle = angle;
      this.valid = valid;
      this.reopen = reopen;
    }
  }
}
