/*
 * Rewrites client-bound packets so that display entities registered as ship cells reach a verified
 * viewer as falling-block entities placed by the ship's current pose. register records each cell's
 * local offset and block state, publish stores the root's position and yaw, and removed drops them
 * as entities go. project swaps spawn packets and records per connection which cell ids it
 * replaced and with which pose. It also strips cells from passenger lists and turns movement
 * packets into absolute teleports. tick resends teleports whenever a ship's pose changes, and
 * prunes gone connections and cells.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.mixin.ShipBaseDataAccess;
import dev.braritec.rpg.industry.mixin.ShipHeadPacketAccess;
import dev.braritec.rpg.industry.mixin.ShipMovePacketAccess;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class ShipProjection {
    private ShipProjection() {
    }

    /**
     * nativeId is both the display's entity id and its CELLS key; uuid is kept to catch a reused
     * id.
     */
    private record Cell(
            UUID uuid,
            UUID root,
            int nativeId,
            ResourceKey<Level> dimension,
            Vec3 local,
            int blockState) {
    }

    private record Pose(Vec3 position, float yaw) {
    }

    /**
     * Keyed by entity id and capped at 2048 entries by register.
     */
    private static final Map<Integer, Cell> CELLS = new ConcurrentHashMap<>();
    private static final Map<UUID, Pose> POSES = new ConcurrentHashMap<>();
    /**
     * Per connection, maps each cell id sent in replaced form to the pose last sent for it; capped
     * at 128 connections when spawns are replaced.
     */
    private static final Map<ServerGamePacketListenerImpl, Map<Integer, Pose>> VIEWERS =
            new ConcurrentHashMap<>();

    public static void register(Display display, ShipService.Live ship, ShipLedger.Cell cell) {
        // Past 2048 cells, new displays are simply not registered and their packets pass through
        // unchanged.
        if (CELLS.size() >= 2048 || display.level().isClientSide()) return;
        // Publishing first ensures a pose exists when the spawn packet is projected.
        publish(ship);
        CELLS.put(display.getId(), new Cell(display.getUUID(), ship.root.getUUID(), display.getId(),
                display.level().dimension(), new Vec3(cell.local().getX(), cell.local().getY(),
                        cell.local().getZ()), Block.getId(ShipService.decode(cell.state()))));
    }

    public static void publish(ShipService.Live ship) {
        POSES.put(ship.root.getUUID(), new Pose(ship.ship.position, ship.ship.yaw));
    }

    public static void removed(Entity entity) {
        if (entity.level().isClientSide()) return;
        if (entity instanceof Display) {
            // Returning null removes the entry, but only when the UUID matches, so a newer cell
            // that reused the id survives.
            CELLS.computeIfPresent(entity.getId(), (id, cell) ->
                    cell.uuid().equals(entity.getUUID()) ? null : cell);
        }
        if (ShipService.root(entity)) POSES.remove(entity.getUUID());
    }

    private static Vec3 position(Cell cell, Pose pose) {
        // Adds the yaw-rotated local offset to the ship position and lowers it by half a block.
        // Position (100, 64, 200) with a rotated offset of (1, 0, 0) gives (101, 63.5, 200).
        return pose.position().add(ShipRules.rotate(cell.local(), pose.yaw())).add(0.0D, -0.5D, 0.0D);
    }

    private static ClientboundTeleportEntityPacket movement(Cell cell, Pose pose) {
        // Absolute teleport with no relative flags, zero velocity, pitch 0 and the ship's yaw.
        return new ClientboundTeleportEntityPacket(cell.nativeId(),
                new PositionMoveRotation(position(cell, pose), Vec3.ZERO, pose.yaw(), 0.0F), Set.of(), false);
    }

    /**
     * Returns a cell only if this viewer received it in replaced form, so other entities with
     * registered ids pass untouched.
     */
    private static Cell known(ServerGamePacketListenerImpl viewer, int id) {
        var tracked = VIEWERS.get(viewer);
        return tracked != null && tracked.containsKey(id) ? CELLS.get(id) : null;
    }

    @SuppressWarnings("unchecked")
    public static Packet<?> project(ServerGamePacketListenerImpl viewer, Packet<?> packet,
            boolean verified) {
        // Children are projected one by one, and a child mapped to null is left out. A new bundle
        // is built only if some child changed.
        if (packet instanceof ClientboundBundlePacket bundle) {
            var changed = false;
            var result = new ArrayList<Packet<? super ClientGamePacketListener>>();
            for (var child : bundle.subPackets()) {
                var mapped = project(viewer, child, verified);
                changed |= mapped != child;
                if (mapped != null) result.add((Packet<? super ClientGamePacketListener>) mapped);
            }
            return changed ? new ClientboundBundlePacket(result) : packet;
        }
        // ShipSurface gets the first chance, and any replacement it returns is used as it is.
        var surface = ShipSurface.project(viewer, packet, verified);
        if (surface != packet) return surface;
        if (!verified) return packet;
        // Intercept and Replace Block Display creation
        if (packet instanceof ClientboundAddEntityPacket add) {
            var cell = CELLS.get(add.getId());
            // Rejects a spawn whose UUID differs from the registered one, or whose entity is not a
            // block or item display.
            if (cell == null || !cell.uuid().equals(add.getUUID())
                    || add.getType() != EntityTypes.BLOCK_DISPLAY && add.getType() != EntityTypes.ITEM_DISPLAY)
                return packet;
            var pose = POSES.get(cell.root());
            if (pose == null || viewer.player.level().dimension() != cell.dimension()) return packet;
            // Connections already tracked may keep adding cells even at the 128 limit.
            if (!VIEWERS.containsKey(viewer) && VIEWERS.size() >= 128) return packet;
            VIEWERS.computeIfAbsent(viewer, ignored -> new ConcurrentHashMap<>()).put(cell.nativeId(), pose);
            var world = position(cell, pose);
            // Spawned as a falling block carrying the cell's block state id as its data, with zero
            // velocity.
            return new ClientboundAddEntityPacket(add.getId(), add.getUUID(), world.x, world.y,
                    world.z, 0.0F, pose.yaw(), EntityTypes.FALLING_BLOCK, cell.blockState(), Vec3.ZERO,
                    pose.yaw());
        }
        if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            var tracked = VIEWERS.get(viewer);
            // Removed ids are forgotten so a later entity that reuses the id is not rewritten.
            if (tracked != null) for (var id : remove.entityIds()) tracked.remove(id);
            return packet;
        }
        if (packet instanceof ClientboundSetPassengersPacket riders) {
            var tracked = VIEWERS.get(viewer);
            // Drops passengers that are registered cells or tracked by this viewer. If none are
            // dropped the original packet is kept; otherwise a new one is decoded from a buffer
            // holding the vehicle and the remaining ids, and the buffer is released in finally.
            var values = Arrays.stream(riders.getPassengers())
                    .filter(id -> !CELLS.containsKey(id) && (tracked == null || !tracked.containsKey(id)))
                    .toArray();
            if (values.length == riders.getPassengers().length) return packet;
            var buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                buffer.writeVarInt(riders.getVehicle());
                buffer.writeVarIntArray(values);
                return ClientboundSetPassengersPacket.STREAM_CODEC.decode(buffer);
            } finally {
                buffer.release();
            }
        }
        if (packet instanceof ClientboundSetEntityDataPacket data && known(viewer, data.id()) != null) {
            var value = ShipBaseDataAccess.forestShipNoGravity();
            // The display's own data values are discarded and only one boolean value, set true, is
            // sent.
            return new ClientboundSetEntityDataPacket(data.id(),
                    List.of(SynchedEntityData.DataValue.create(value, true)));
        }
        // Stays -1 for packet types that are not entity movement.
        var entity = -1;
        if (packet instanceof ClientboundEntityPositionSyncPacket sync) entity = sync.id();
        else if (packet instanceof ClientboundTeleportEntityPacket teleport) entity = teleport.id();
        else if (packet instanceof ClientboundMoveEntityPacket move)
            entity = ((ShipMovePacketAccess) move).forestShipEntityId();
        else if (packet instanceof ClientboundRotateHeadPacket head)
            entity = ((ShipHeadPacketAccess) head).forestShipHeadEntityId();
        else if (packet instanceof ClientboundSetEntityMotionPacket motion) entity = motion.id();
        var cell = known(viewer, entity);
        if (cell == null) return packet;
        var pose = POSES.get(cell.root());
        // The original motion is discarded in favour of a teleport to the ship-relative position.
        return pose == null ? packet : movement(cell, pose);
    }

    public static void tick(MinecraftServer server) {
        if (server.getPlayerList() == null) return;
        VIEWERS.entrySet().removeIf(entry -> {
            var connection = entry.getKey();
            var player = connection.player;
            // Drops a connection that no longer accepts messages, whose player is no longer the
            // current one for that UUID, or that FunctionMenus.bridged rejects.
            if (!connection.isAcceptingMessages() || server.getPlayerList().getPlayer(player.getUUID()) != player
                    || !FunctionMenus.bridged(player)) return true;
            var updates = new ArrayList<Packet<? super ClientGamePacketListener>>();
            // Forgets cells that are gone, in another dimension or without a pose; when the pose
            // has changed, it queues a teleport and records the new pose.
            entry.getValue().entrySet().removeIf(known -> {
                var cell = CELLS.get(known.getKey());
                if (cell == null || cell.dimension() != player.level().dimension()) return true;
                var pose = POSES.get(cell.root());
                if (pose == null) return true;
                if (!pose.equals(known.getValue())) {
                    updates.add(movement(cell, pose));
                    entry.getValue().put(known.getKey(), pose);
                }
                return false;
            });
            // All of a connection's updates for this tick go out in one bundle.
            if (!updates.isEmpty()) connection.send(new ClientboundBundlePacket(updates));
            // A connection left with no tracked cells is removed as well.
            return entry.getValue().isEmpty();
        });
    }

    public static void clear() {
        VIEWERS.clear();
        CELLS.clear();
        POSES.clear();
    }
}
