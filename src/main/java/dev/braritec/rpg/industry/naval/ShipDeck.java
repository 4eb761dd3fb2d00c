/*
 * Builds collision boxes for each ship in deck-local block cells, caches them per root armor
 * stand, and answers world-space collision, ray and standing queries by transforming through
 * DeckGeometry. Moving a ship on the server takes two steps: prepare checks every entity standing
 * on the deck against permissions, capacity, loaded chunks, the world border, territory and
 * collisions at the next pose, and carry then applies the planned moves. A single refusal
 * therefore leaves nobody moved. While riders are carried, ignoring marks the root on the current
 * thread so collisions skips that deck. On clients, clientTick applies the root's pose change to
 * the local player standing on it.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.mixin.FossilBlockDisplayAccess;
import dev.braritec.rpg.industry.mixin.ShipItemDisplayAccess;
import dev.braritec.rpg.industry.mixin.ShipTranslationAccess;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

/** Deck collision geometry, built from the live ship's cells or, without a live ship, from its display passengers. */
public final class ShipDeck {
    /**
     * Weakly keyed by root, so dropped ship entities release their meshes; synchronized because
     * both client and server roots are stored here.
     */
    private static final Map<Entity, Mesh> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the root whose deck collisions skip on this thread, so a rider being carried is not
     * pushed back by the deck that carries it.
     */
    private static final ThreadLocal<Entity> IGNORED = new ThreadLocal<>();
    private static Predicate<UUID> bedrock = id -> false;
    private static volatile boolean bedrockWalking;
    /**
     * Horizontal reach of a deck from its root: cells lie at most 24 out on each local axis plus
     * half a cell, and a yawed deck can place that corner diagonally.
     */
    public static final double DECK_REACH = Math.sqrt(2) * 24.5;

    public static void identity(Predicate<UUID> verified) { bedrock = Objects.requireNonNull(verified); }
    public static void bedrockWalking(boolean supported) { bedrockWalking = supported; }
    /**
     * True for any player the predicate does not match; a matched player passes only when
     * ShipSurface is available and ready for them.
     */
    public static boolean platform(UUID player) {
        return !bedrock.test(player) || (ShipSurface.available() && ShipSurface.ready(player));
    }

    private ShipDeck() {}

    /**
     * A root counts only while it is not removed; on the server it also needs a live ship, while
     * the client accepts any root and builds its mesh from displays.
     */
    private static boolean valid(Entity entity) { return ShipService.root(entity) && entity.isRemoved() == false
        && (entity.level().isClientSide() || ShipService.live(entity) != null); }
    /**
     * Needed when cells change but the passenger count does not, since mesh compares only that
     * count.
     */
    public static void invalidate(Entity root) { if (root != null) CACHE.remove(root); }
    /**
     * Saves and restores the previous root so nested calls return to the outer one, and removes
     * the thread-local instead of leaving it set when there was none.
     */
    public static void ignoring(Entity root, Runnable action) {
        Entity old = IGNORED.get(); IGNORED.set(root);
        try { action.run(); } finally { if (old == null) IGNORED.remove(); else IGNORED.set(old); }
    }
    public static <T> T ignoring(Entity root, Supplier<T> action) {
        Entity old = IGNORED.get(); IGNORED.set(root);
        try { return action.get(); } finally { if (old == null) IGNORED.remove(); else IGNORED.set(old); }
    }

    /**
     * children is the passenger count at build time, used as the staleness check; cells maps each
     * deck-local block position to boxes already shifted into deck space.
     */
    private record Mesh(int children, Map<BlockPos, List<AABB>> cells) {}
    private static Mesh mesh(Entity root) {
        Mesh cached = CACHE.get(root); if (cached != null && cached.children() == root.getPassengers().size()) return cached;
        var cells = new HashMap<BlockPos, List<AABB>>();
        // Clients never use the live ship and always build from display passengers.
        var live = root.level().isClientSide() ? null : ShipService.live(root);
        if (live == null) { for (var passenger : root.getPassengers()) if (passenger instanceof Display display) {
            // Block displays supply their block state; an item display counts only when it shows a
            // chest, and then as a default chest; any other display is skipped.
            BlockState state; if (display instanceof Display.BlockDisplay block) state = ((FossilBlockDisplayAccess) block).forest$readBlock();
            else if (display instanceof Display.ItemDisplay item && ((ShipItemDisplayAccess) item).forest$readShipItem().is(Items.CHEST))
                state = Blocks.CHEST.defaultBlockState();
            else continue;
            Vector3fc t = display.getEntityData().get(ShipTranslationAccess.forestDeckTranslation());
            // A block display's translation marks its corner, so adding .5 gives the cell centre;
            // item displays are taken as centred already.
            double x = t.x() + (display instanceof Display.BlockDisplay ? .5 : 0), y = t.y() + (display instanceof Display.BlockDisplay ? .5 : 0), z = t.z() + (display instanceof Display.BlockDisplay ? .5 : 0);
            // Skips non-finite positions, anything more than 24 out sideways or 14 vertically, and
            // positions off the integer grid by over .001 summed. Example: translation (2.5, 0.5,
            // -1.5) gives (3, 1, -1) and is kept; (2, 0, 0) gives 2.5 and is skipped.
            if (Double.isFinite(x + y + z) == false || Math.abs(x) > 24 || Math.abs(z) > 24 || Math.abs(y) > 14 || Math.abs(x - Math.rint(x)) + Math.abs(y - Math.rint(y)) + Math.abs(z - Math.rint(z)) > .001) continue;
            BlockPos local = new BlockPos((int)Math.rint(x), (int)Math.rint(y), (int)Math.rint(z));
            VoxelShape shape = state.getCollisionShape(root.level(), root.blockPosition());
            // Collision boxes span 0..1 within a block; shifting by centre minus .5 makes a full
            // cube at cell 3 span 2.5..3.5 on x.
            cells.put(local, shape.toAabbs().stream().map(box -> box.move(x - .5, y - .5, z - .5)).toList());
            // Duplicate positions overwrite and do not grow the map; checking after put admits at
            // most 257 cells.
            if (cells.size() > 256) break;
        } } else for (var cell : live.ship.allCells()) {
            BlockState state = ShipService.decode(cell.state());
            VoxelShape shape = state.getCollisionShape(root.level(), root.blockPosition());
            cells.put(cell.local(), shape.toAabbs().stream().map(box -> box.move(cell.local().getX() - .5, cell.local().getY() - .5, cell.local().getZ() - .5)).toList());
        }
        Mesh result = new Mesh(root.getPassengers().size(), Map.copyOf(cells)); CACHE.put(root, result); return result;
    }
    public static List<AABB> boxes(Entity root, Vec3 at, float yaw, AABB query) {
        if (valid(root) == false) return List.of();
        // The query is moved into deck-local space and grown by .001 so boxes touching its faces
        // are still found.
        AABB local = DeckGeometry.localQuery(query, at, yaw).inflate(.001); Mesh mesh = mesh(root); var out = new ArrayList<AABB>();
        // Cell n covers n-.5 to n+.5, hence the +.5 before floor: local minX 2.4 and maxX 3.6
        // select cells 2 through 4.
        int x0 = (int)Math.floor(local.minX + .5), x1 = (int)Math.floor(local.maxX + .5), y0 = (int)Math.floor(local.minY + .5), y1 = (int)Math.floor(local.maxY + .5), z0 = (int)Math.floor(local.minZ + .5), z1 = (int)Math.floor(local.maxZ + .5);
        // A negative volume, from int overflow or an inverted span, falls to the full scan.
        long volume = (long)(x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // Small queries look up at most 1024 cells directly; larger ones scan every cell for
        // intersection. Each hit goes to DeckGeometry.boxes with the pose and the world query.
        if (volume <= 1024 && volume >= 0) for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (AABB box : mesh.cells().getOrDefault(new BlockPos(x, y, z), List.of())) out.addAll(DeckGeometry.boxes(box, at, yaw, query));
        else for (List<AABB> row : mesh.cells().values()) for (AABB box : row) if (box.intersects(local)) out.addAll(DeckGeometry.boxes(box, at, yaw, query));
        return out;
    }
    public static List<VoxelShape> collisions(Level level, Entity mover, AABB query) {
        // Ship roots, displays and anything riding a root get no deck collisions at all.
        if (mover != null && (ShipService.root(mover) || (mover instanceof Display) || (mover.isPassenger() && ShipService.root(mover.getVehicle())))) return List.of();
        // Roots are searched 13 blocks above and below the query and a full deck reach sideways,
        // keeping the first 16 valid armor stands.
        var out = new ArrayList<VoxelShape>(); for (var root : level.getEntitiesOfClass(ArmorStand.class, query.inflate(DECK_REACH, 13, DECK_REACH), ShipDeck::valid).stream().limit(16).toList()) {
            if (root == IGNORED.get()) continue; for (AABB box : boxes(root, root.position(), root.getYRot(), query)) out.add(Shapes.create(box));
        } return out;
    }
    public record Ray(Entity root, Vec3 hit) {}
    public static Ray ray(Level level, Vec3 start, Vec3 end) {
        // Non-finite endpoints return null. distance starts at the full squared length and shrinks
        // to each nearer clip, so the closest hit across all decks wins, or null if none.
        if (Double.isFinite(start.x + start.y + start.z + end.x + end.y + end.z) == false) return null; AABB area = new AABB(start, end).inflate(.001); Ray closest = null; double distance = start.distanceToSqr(end);
        for (var root : level.getEntitiesOfClass(ArmorStand.class, area.inflate(DECK_REACH, 13, DECK_REACH), ShipDeck::valid).stream().limit(16).toList()) for (AABB box : boxes(root, root.position(), root.getYRot(), area)) {
            var hit = box.clip(start, end); if (hit.isEmpty()) continue; double actual = start.distanceToSqr(hit.get()); if (actual < distance) { distance = actual; closest = new Ray(root, hit.get()); }
        } return closest;
    }

    /**
     * Tests standing at a given pose, which may differ from the root's current one; removed
     * entities, riders, displays and the root itself never count.
     */
    public static boolean supported(Entity root, Entity entity, Vec3 position, float yaw) {
        if (entity.isRemoved() || entity.isPassenger() || entity instanceof Display || entity == root) return false;
        // The feet probe is the footprint shrunk .015 per side, reaching from .12 below the soles
        // to .025 above.
        AABB body = entity.getBoundingBox(), feet = new AABB(body.minX + .015, body.minY - .12, body.minZ + .015, body.maxX - .015, body.minY + .025, body.maxZ - .015);
        // A box supports when its top is within .12 of the soles and it overlaps the probe
        // sideways. Example: soles at 64.0 and top at 63.9 give .1 and support; a top at 63.85
        // gives .15 and does not.
        for (AABB box : boxes(root, position, yaw, feet)) if (Math.abs(box.maxY - body.minY) <= .12 && box.maxX > feet.minX && box.minX < feet.maxX && box.maxZ > feet.minZ && box.minZ < feet.maxZ) return true;
        return false;
    }
    public static boolean supported(Entity root, Entity entity) { return supported(root, entity, root.position(), root.getYRot()); }
    public static List<LivingEntity> occupants(ShipService.Live live) {
        // Searches the ship bounds at its stored pose, widened .6 sideways and 2 vertically.
        AABB area = ShipService.bounds(live, live.ship.position, live.ship.yaw).inflate(.6, 2, .6);
        return live.root.level().getEntitiesOfClass(LivingEntity.class, area, entity -> entity != live.root && supported(live.root, entity));
    }
    public record Move(Entity entity, Vec3 destination) {}
    /**
     * An empty problem means every move passed; any other value is a message key and comes with no
     * moves.
     */
    public record Plan(String problem, List<Move> moves) { public Plan { moves = List.copyOf(moves); } }
    public static Plan prepare(ShipService.Live live, Vec3 next, float yaw) {
        ArmorStand root = live.root; if (!(root.level() instanceof ServerLevel level)) return new Plan("deck_blocked", List.of());
        AABB area = ShipService.bounds(live, live.ship.position, live.ship.yaw).inflate(.6, 2, .6);
        List<Entity> bodies = level.getEntities(root, area, entity -> !(entity instanceof Display) && supported(root, entity));
        // people starts at the root's current riders, so seated players count against the seats
        // too.
        var moves = new ArrayList<Move>(); int people = ShipService.rootPlayers(root).size(); int loose = 0;
        for (Entity body : bodies) {
            boolean permitted; if (body instanceof ServerPlayer passenger) {
                if (platform(passenger.getUUID()) == false) return new Plan(ShipSurface.problem(passenger), List.of());
                // Players need ship permission level 1 and must be alive, not spectating, not
                // sleeping and not blocked by AccountRuntime.
                permitted = live.ship.permits(passenger.getUUID(), 1) && passenger.isAlive() && passenger.isSpectator() == false && passenger.isSleeping() == false && AccountRuntime.blocked(passenger) == false; people++;
            } else if (body instanceof OwnableEntity pet && pet.getOwner() instanceof ServerPlayer keeper) {
                // Pets use their online owner's permission and count as people; pets without a
                // server-player owner fall to the unlisted case.
                permitted = live.ship.permits(keeper.getUUID(), 1) && body.isAlive(); people++;
            } else if (body instanceof ItemEntity item) {
                permitted = item.isAlive(); loose++;
            } else return new Plan("deck_unlisted", List.of());
            if (permitted == false) return new Plan("deck_unlisted", List.of());
            // Checked after each body, so the first one past the seats or past 32 items refuses
            // the plan.
            if (people > live.ship.seats.size() || loose > 32) return new Plan("deck_full", List.of());
            Vec3 destination = DeckGeometry.carried(body.position(), live.ship.position, live.ship.yaw, next, yaw);
            // The body box is placed at its destination and shrunk .001 so faces that only touch
            // do not count as overlap.
            AABB box = body.getBoundingBox().move(destination.subtract(body.position())).deflate(.001);
            for (BlockPos block : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
                if (level.hasChunkAt(block) == false || level.getWorldBorder().isWithinBounds(block) == false || (body instanceof ServerPlayer mover && TerritoryCompatibility.allows(level, block, mover.getUUID(), TerritoryCompatibility.Action.ACCESS) == false)) return new Plan("deck_blocked", List.of());
            // World collision runs with this root ignored so the old deck does not block; the deck
            // at its new pose must not overlap the box either.
            if (ignoring(root, () -> level.noCollision(body, box)) == false || boxes(root, next, yaw, box).stream().anyMatch(box::intersects)) return new Plan("deck_blocked", List.of());
            moves.add(new Move(body, destination));
        } return new Plan("", moves);
    }
    public static void carry(Entity root, Plan plan) {
        // Does nothing for a refused plan. The delta is measured from the current position, so a
        // body that moved after prepare still aims at the planned spot. Matched players with a
        // ready surface are sent a teleport to their new position after any real move.
        if (plan.problem().isEmpty() == false) return; for (Move move : plan.moves()) { Entity body = move.entity(); if (body.isRemoved()) continue; Vec3 delta = move.destination().subtract(body.position()); ignoring(root, () -> body.move(MoverType.SELF, delta)); if (delta.lengthSqr() > 1.0E-9 && body instanceof ServerPlayer player && (bedrock.test(player.getUUID()) && ShipSurface.ready(player))) player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()); body.resetFallDistance(); }
    }

    private record Pose(Vec3 position, float yaw) {}
    private static final Map<Entity, Pose> CLIENT_POSES = Collections.synchronizedMap(new WeakHashMap<>());
    public static void clientTick(ArmorStand root) {
        if (root.level().isClientSide() == false || valid(root) == false) return; Pose now = new Pose(root.position(), root.getYRot()), last = CLIENT_POSES.put(root, now);
        // Skips the first tick, an unchanged pose, and a jump of more than 2 blocks (squared
        // distance over 4).
        if (last == null || last.equals(now) || last.position().distanceToSqr(now.position()) > 4) return;
        // The local player must have stood on the deck at the previous pose.
        Player local = root.level().players().stream().filter(Player::isLocalPlayer).findFirst().orElse(null); if (local == null || supported(root, local, last.position(), last.yaw()) == false) return;
        Vec3 destination = DeckGeometry.carried(local.position(), last.position(), last.yaw(), now.position(), now.yaw());
        ignoring(root, () -> local.move(MoverType.SELF, destination.subtract(local.position()))); local.resetFallDistance();
    }

    public static void clear(MinecraftServer server) {
        // Iterating a synchronized map's key set requires its lock; only this server's roots are
        // removed, and client roots stay.
        synchronized (CACHE) { CACHE.keySet().removeIf(root -> root.level().isClientSide() == false && root.level().getServer() == server); }
    }
}
