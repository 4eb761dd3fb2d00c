/*
 * Keeps, for each player that FunctionMenus bridges, a pool of invisible, invulnerable armor
 * stands placed over the deck boxes around that player, so the server has solid surfaces on a
 * ship. prepare builds or reuses a pool from ShipDeck and DeckSurfaceGeometry, and publish records
 * each stand as a View keyed by entity id and by UUID. project rewrites the stands' spawn and data
 * packets so that only the verified viewer receives them, as shulkers. Clients report views back
 * through observed, and ready holds only once every stand is acknowledged with the same viewer,
 * root and size. tick expires retired views, drops pools that no longer qualify, re-prepares the
 * rest, finishes pending walk requests and pushes the view list through bridge.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.mixin.ShipBaseDataAccess;
import dev.braritec.rpg.industry.mixin.ShipSurfaceStandAccess;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Exact-footprint dynamic deck helpers. The server-side armor stands provide
 * collision; their add and data packets are dropped for every client except the
 * verified viewing player, who receives them projected as shulkers.
 */
public final class ShipSurface {
    /**
     * Entity tag put on every stand created here; helper and removed use it to recognise them.
     */
    public static final String TAG = "forest_ship_surface";

    /**
     * width is the box's X size and height its Y size, and position is the box's bottom centre.
     */
    public record View(UUID uuid, int nativeId, UUID viewer, UUID root, Vec3 position, float width, float height) {}
    private record Surface(ArmorStand actor, UUID root) {}
    /**
     * actors is indexed like the cover boxes, so slot i is reused for box i on the next prepare.
     * prepared is the game time of the last accepted check, or -1 when there is none. walkUntil
     * set to -1 means no walk request is pending.
     */
    private static final class Pool {
        final List<Surface> actors = new ArrayList<>();
        UUID root;
        long prepared = -1L;
        boolean ready;
        Stamp stamp;
        String problem = "deck_channel";
        long walkUntil = -1L;
        AbstractContainerMenu walkMenu;
    }
    /**
     * The inputs a cover was built from; an equal stamp on a ready pool with no removed stands
     * lets prepare skip rebuilding.
     */
    private record Stamp(Vec3 position, float yaw, long revision, AABB body) {}
    /**
     * Keyed by player object identity, so a reconnect with a new ServerPlayer gets a new pool, and
     * tick drops the old one once the player list no longer returns that exact object.
     */
    private static final Map<ServerPlayer, Pool> POOLS = new IdentityHashMap<>();
    private static final Map<Integer, View> VIEWS = new ConcurrentHashMap<>();
    /**
     * An entry here outlives its VIEWS entry until its RETIRED deadline passes and tick removes
     * it.
     */
    private static final Map<UUID, View> UUIDS = new ConcurrentHashMap<>();
    /**
     * Stand UUID mapped to a System.nanoTime deadline after which tick may forget it.
     */
    private static final Map<UUID, Long> RETIRED = new ConcurrentHashMap<>();
    private static final Set<UUID> OBSERVED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, View> ACKNOWLEDGED = new ConcurrentHashMap<>();
    private static volatile boolean available;
    private static Consumer<List<View>> bridge = unused -> {};

    public static void bridge(Consumer<List<View>> update) { bridge = Objects.requireNonNull(update); }
    public static void available(boolean value) { available = value; }
    public static boolean available() { return available; }
    public static boolean any() { return !VIEWS.isEmpty(); }
    public static View view(UUID uuid) { return UUIDS.get(uuid); }
    /**
     * Any report for a known stand marks it observed, even a mismatched one. Only a report whose
     * viewer, root, width and height equal the published view is stored as the acknowledgement.
     * Position is not compared, so moving a stand keeps its acknowledgement.
     */
    public static void observed(View view) {
        View current = UUIDS.get(view.uuid());
        if (current != null) { OBSERVED.add(view.uuid()); if (current.viewer().equals(view.viewer()) && current.root().equals(view.root())
                && current.width() == view.width() && current.height() == view.height()) ACKNOWLEDGED.put(view.uuid(), view); }
    }
    public static List<View> views() { return List.copyOf(VIEWS.values()); }
    public static boolean helper(Entity entity) { return entity.entityTags().contains(TAG); }
    /**
     * Both id and UUID must match the published view, so a different entity that reuses the id is
     * not treated as a stand.
     */
    public static Entity root(Entity entity) {
        View view = VIEWS.get(entity.getId());
        return view != null && view.uuid().equals(entity.getUUID()) && entity.level() instanceof ServerLevel level
                ? level.getEntity(view.root()) : null;
    }
    /**
     * Besides an alive, acknowledged stand for every slot and a still-valid ship, the pool must
     * have been prepared within two game ticks: prepared at 100 still passes at 102 and fails at
     * 103.
     */
    public static boolean ready(ServerPlayer player) {
        if (!FunctionMenus.bridged(player)) return true;
        Pool pool = POOLS.get(player);
        return available && pool != null && pool.root != null && pool.ready
                && pool.prepared >= player.level().getGameTime() - 2L
                && pool.actors.stream().allMatch(surface -> { View wanted = UUIDS.get(surface.actor().getUUID()); View ack = ACKNOWLEDGED.get(surface.actor().getUUID()); return !surface.actor().isRemoved() && wanted != null && ack != null && ack.viewer().equals(wanted.viewer()) && ack.root().equals(wanted.root()) && ack.width() == wanted.width() && ack.height() == wanted.height(); })
                && valid(player, ShipService.live(player.level().getEntity(pool.root)));
    }
    /**
     * Linear scan, because POOLS is keyed by player object rather than UUID; a player with no pool
     * is not ready.
     */
    public static boolean ready(UUID player) {
        for (var entry : POOLS.entrySet()) if (entry.getKey().getUUID().equals(player)) return ready(entry.getKey());
        return false;
    }
    /**
     * Checks run from channel, to config, to the pool's own key. A player without a pool is
     * reported busy only when the viewer limit is already reached.
     */
    public static String problem(ServerPlayer player) {
        if (!available) return "deck_channel";
        Optional<DeckSurfaceConfig> config = DeckSurfaceConfig.get(player.level().getServer());
        if (config.isEmpty() || !config.get().enabled()) return "deck_surface_config";
        Pool pool = POOLS.get(player);
        return pool != null ? pool.problem : POOLS.size() >= config.get().maximumViewers() ? "deck_surface_busy" : "deck_channel";
    }

    /**
     * Unbridged players pass at once. Moving to a different ship root discards every old stand
     * before the new root is recorded.
     */
    public static boolean prepare(ServerPlayer player, ShipService.Live ship) {
        if (!FunctionMenus.bridged(player)) return true;
        if (!available || !valid(player, ship)) return false;
        Optional<DeckSurfaceConfig> setting = DeckSurfaceConfig.get(player.level().getServer());
        if (setting.isEmpty() || !setting.get().enabled()) return false;
        DeckSurfaceConfig config = setting.get();
        Pool pool = POOLS.get(player);
        if (pool == null) {
            if (POOLS.size() >= config.maximumViewers()) return false;
            POOLS.put(player, pool = new Pool());
        }
        if (pool.root != null && !pool.root.equals(ship.root.getUUID())) retire(pool);
        pool.root = ship.root.getUUID();

        AABB body = player.getBoundingBox();
        Stamp stamp = new Stamp(ship.ship.position, ship.ship.yaw,
                ship.ship.deckRevision(), body);
        // Fast path: nothing changed, so only prepared is refreshed to keep ready's two-tick
        // window open.
        if (pool.ready && stamp.equals(pool.stamp)
                && pool.actors.stream().noneMatch(surface -> surface.actor().isRemoved())) {
            pool.prepared = player.level().getGameTime();
            boolean ready = ready(player);
            pool.problem = ready ? "deck_channel" : "deck_surface_preparing";
            return ready;
        }
        // The query box reaches radiusEighths / 8 blocks sideways, 1.5 below the feet and 0.5
        // above the head; radiusEighths 12 gives 1.5 blocks on each side.
        double radius = config.radiusEighths() / 8D;
        AABB query = new AABB(body.minX - radius, body.minY - 1.5D, body.minZ - radius,
                body.maxX + radius, body.maxY + .5D, body.maxZ + radius);
        var deck = ShipDeck.boxes(ship.root, ship.ship.position, ship.ship.yaw, query);
        DeckSurfaceGeometry.Result cover = DeckSurfaceGeometry.cover(deck, ship.ship.position,
                query, player.position(), config.actorsPerViewer());
        // An incomplete cover is reported as too complex, and a complete but empty one as lacking
        // standing space.
        if (!cover.complete() || cover.boxes().isEmpty()) {
            pool.ready = false;
            pool.problem = cover.complete() ? "deck_standing_space" : "deck_surface_complex";
            return false;
        }
        // Cleared before any stand moves, so a failure partway through leaves the pool not ready.
        pool.ready = false;
        for (int index = 0; index < cover.boxes().size(); index++) {
            AABB box = cover.boxes().get(index);
            ArmorStand actor;
            if (index < pool.actors.size() && !pool.actors.get(index).actor().isRemoved()) {
                actor = pool.actors.get(index).actor();
            } else {
                // Global cap on tracked stand UUIDs across all pools, counting retired ones that
                // have not yet expired.
                if (UUIDS.size() >= 8192) {
                    pool.ready = false;
                    pool.problem = "deck_surface_busy";
                    return false;
                }
                actor = new ArmorStand(EntityTypes.ARMOR_STAND, player.level());
                actor.addTag(TAG);
                actor.setInvisible(true);
                actor.setSilent(true);
                actor.setNoGravity(true);
                actor.setPermanentlyInvulnerable(true);
                actor.noPhysics = true;
                ((ShipSurfaceStandAccess) actor).forestShipMarker(true);
                Surface surface = new Surface(actor, ship.root.getUUID());
                if (index < pool.actors.size()) pool.actors.set(index, surface); else pool.actors.add(surface);
            }
            // A box from (0, 64, 0) to (2, 64.5, 1) gives point (1, 64, 0.5), width 2 and height
            // 0.5.
            Vec3 point = new Vec3((box.minX + box.maxX) * .5D, box.minY,
                    (box.minZ + box.maxZ) * .5D);
            View view = new View(actor.getUUID(), actor.getId(), player.getUUID(), ship.root.getUUID(), point,
                    (float) box.getXsize(), (float) box.getYsize());
            // Published before the spawn below, so project already finds the view when the add
            // packet is sent.
            publish(view);
            actor.setPos(point);
            actor.setDeltaMovement(Vec3.ZERO);
            // Only stands that have never ticked and are absent from the level get spawned. A
            // rejected spawn discards the whole pool.
            if (actor.tickCount == 0 && player.level().getEntity(actor.getId()) == null
                    && !player.level().addFreshEntity(actor)) {
                actor.discard();
                retire(pool);
                pool.problem = "deck_surface_recovery";
                return false;
            }
        }
        while (pool.actors.size() > cover.boxes().size()) pool.actors.removeLast().actor().discard();
        pool.prepared = player.level().getGameTime(); pool.stamp = stamp; pool.ready = true;
        boolean ready = ready(player);
        pool.problem = ready ? "deck_channel" : "deck_surface_preparing";
        return ready;
    }

    /**
     * Accepted only while the pool waits for acknowledgement and the player rides the ship root.
     * tick then watches the recorded menu and the deadline 100 game ticks ahead.
     */
    public static boolean requestWalk(ServerPlayer player, ShipService.Live ship) {
        Pool pool = POOLS.get(player);
        if (pool == null || !"deck_surface_preparing".equals(pool.problem) || !valid(player, ship)
                || player.getVehicle() != ship.root) return false;
        pool.walkMenu = player.containerMenu;
        pool.walkUntil = player.level().getGameTime() + 100L;
        return true;
    }

    /**
     * When an entity id now belongs to another stand, the old UUID mapping is removed only if it
     * still points at that old view.
     */
    private static void publish(View view) {
        View old = VIEWS.put(view.nativeId(), view);
        if (old != null && !old.uuid().equals(view.uuid())) UUIDS.remove(old.uuid(), old);
        UUIDS.put(view.uuid(), view);
    }
    /**
     * Only the id mapping goes now. The UUID entry stays for five more seconds, so later client
     * reports can still be matched.
     */
    public static void removed(Entity entity) {
        if (entity.level().isClientSide() || !helper(entity)) return;
        View old = VIEWS.get(entity.getId());
        if (old != null && old.uuid().equals(entity.getUUID())) {
            VIEWS.remove(entity.getId(), old);
            RETIRED.put(old.uuid(), System.nanoTime() + 5_000_000_000L);
        }
    }
    /**
     * Resets the pool to having no root; problem is left unchanged.
     */
    private static void retire(Pool pool) { pool.ready = false; pool.walkUntil = -1L; pool.walkMenu = null; for (Surface surface : pool.actors) surface.actor().discard(); pool.actors.clear(); pool.prepared = -1L; pool.root = null; pool.stamp = null; }
    /**
     * A rider of the ship root passes; otherwise the player must not be a passenger and must be
     * supported by the deck.
     */
    private static boolean valid(ServerPlayer player, ShipService.Live ship) {
        return ship != null && !ship.root.isRemoved() && ship.root.level() == player.level()
                && ship.ship.phase.equals("AFLOAT") && ship.ship.permits(player.getUUID(), 1)
                && player.isAlive() && !player.isSpectator() && !player.isSleeping()
                && !AccountRuntime.blocked(player) && !MorphRuntime.active(player) && !AstralRuntime.active(player)
                && (player.getVehicle() == ship.root || (!player.isPassenger() && ShipDeck.supported(ship.root, player)));
    }
    public static void tick(MinecraftServer server) {
        long now = System.nanoTime();
        // An expired entry is kept while its viewer is still online and has never reported it.
        // After that, all its UUID-keyed state is dropped together.
        RETIRED.entrySet().removeIf(entry -> {
            if (now - entry.getValue() < 0L) return false;
            View view = UUIDS.get(entry.getKey());
            ServerPlayer viewer = view == null ? null : server.getPlayerList().getPlayer(view.viewer());
            if (!OBSERVED.contains(entry.getKey()) && viewer != null && !viewer.hasDisconnected()) return false;
            UUIDS.remove(entry.getKey()); OBSERVED.remove(entry.getKey()); ACKNOWLEDGED.remove(entry.getKey()); return true;
        });
        if (!available && POOLS.isEmpty()) return;
        Optional<DeckSurfaceConfig> config = DeckSurfaceConfig.get(server);
        // Runs every updateTicks server ticks, or every 2 when there is no config.
        if (server.getTickCount() % (config.isPresent() ? config.get().updateTicks() : 2) != 0) return;
        // Pools survive only while the channel and config are enabled, the player list still
        // returns this exact player object and the player is bridged.
        POOLS.entrySet().removeIf(entry -> {
            ServerPlayer p = entry.getKey();
            if (available && !config.isEmpty() && config.get().enabled()
                    && server.getPlayerList().getPlayer(p.getUUID()) == p && FunctionMenus.bridged(p)) return false;
            retire(entry.getValue()); return true;
        });
        // Iterates a copy, because the loop removes entries from POOLS.
        for (var entry : List.copyOf(POOLS.entrySet())) {
            ServerPlayer player = entry.getKey(); Pool pool = entry.getValue();
            // A pool without a root falls back to the vehicle the player rides.
            Entity root = pool.root == null ? player.getVehicle() : player.level().getEntity(pool.root);
            ShipService.Live ship = ShipService.live(root);
            if (!valid(player, ship)) { retire(pool); POOLS.remove(player); continue; }
            prepare(player, ship);
            if (pool.walkUntil < 0L) continue;
            // A changed menu or a dismount cancels the walk silently. The timeout message is sent
            // only when the deadline passed with menu and vehicle unchanged.
            if (player.containerMenu != pool.walkMenu || player.getVehicle() != ship.root
                    || player.level().getGameTime() > pool.walkUntil) {
                boolean timeout = player.containerMenu == pool.walkMenu && player.getVehicle() == ship.root
                        && player.level().getGameTime() > pool.walkUntil;
                pool.walkUntil = -1L; pool.walkMenu = null;
                if (timeout) player.sendOverlayMessage(ShipService.text("deck_surface_timeout"));
                continue;
            }
            // The walk starts on the first update where ready holds, and the request is cleared
            // first so it runs once.
            if (!ready(player)) continue; pool.walkUntil = -1L; pool.walkMenu = null;
            ShipService.walk(player, ship);
        }
        bridge.accept(views());
    }
    /**
     * Returns the packet unchanged for entities that are not published stands, and null to drop
     * it. Data packets are matched by id alone, while add packets must also match the UUID.
     */
    public static Packet<?> project(ServerGamePacketListenerImpl viewer, Packet<?> packet, boolean verified) {
        if (packet instanceof ClientboundAddEntityPacket add) {
            View view = VIEWS.get(add.getId());
            if (view == null || !view.uuid().equals(add.getUUID())) return packet;
            if (!verified || !available || !view.viewer().equals(viewer.player.getUUID())) return null;
            Vec3 point = view.position();
            // Respawned as a shulker at the view's position with no rotation or motion.
            return new ClientboundAddEntityPacket(add.getId(), add.getUUID(), point.x, point.y, point.z, 0F, 0F, EntityTypes.SHULKER, 0, Vec3.ZERO, 0D);
        }
        if (packet instanceof ClientboundSetEntityDataPacket data) {
            View view = VIEWS.get(data.id());
            if (view == null) return packet;
            if (!verified || !available || !view.viewer().equals(viewer.player.getUUID())) return null;
            // All original data values are replaced by no-gravity set true and flags set to zero.
            return new ClientboundSetEntityDataPacket(data.id(), List.of(
                    SynchedEntityData.DataValue.create(ShipBaseDataAccess.forestShipNoGravity(), true),
                    SynchedEntityData.DataValue.create(ShipBaseDataAccess.forestShipFlags(), (byte) 0)));
        }
        return packet;
    }
    /**
     * Discards every pool's stands, then empties all shared maps and sets.
     */
    public static void clear() { for (Pool pool : POOLS.values()) retire(pool); POOLS.clear(); VIEWS.clear(); UUIDS.clear(); RETIRED.clear(); OBSERVED.clear(); ACKNOWLEDGED.clear(); }
    private ShipSurface() {}
}
