/*
 * Moves players between two same-color plates inside one beacon claim. Each server tick, every
 * player standing on a plate is throttled, then tryTravel runs if the arrival cooldown allows.
 * tryTravel checks footing, cooldown, the installed anchor lookup, permissions, beacon power, an
 * exact pair of plates and a safe destination before teleporting and recording the arrival in
 * WayplateState. The anchor lookup is swappable static state, and the throttle is kept per server.
 */
package dev.braritec.rpg.wayplate;

import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WayplateService {
    /**
     * Default lookup finds no anchor, so travel reports NO_BEACON until install is called.
     */
    private static WayplateAccess access = (player, pos) -> null;
    /**
     * Maps each player to the earliest server tick of their next attempt. Weak server keys let a
     * dropped server's entry be collected even without clear.
     */
    private static final Map<MinecraftServer, Map<UUID, Integer>> attempts = new WeakHashMap<>();
    public static void install(WayplateAccess platform) { access = Objects.requireNonNull(platform); }
    public static void clear(MinecraftServer server) { attempts.remove(server); }
    public static WayplateAccess.Anchor anchor(ServerPlayer p, BlockPos pos) { return access.at(p, pos); }
    public enum Result { TRAVELLED, NOT_STANDING, WAIT_EXIT, NO_BEACON, DENIED, PAIR_REQUIRED, UNSAFE, RIDING }
    /**
     * Sampling slightly below the feet keeps the position inside the plate cell. Feet at 64.125
     * sample 64.085, which is block 64.
     */
    public static BlockPos standing(ServerPlayer p) { return BlockPos.containing(p.getX(), p.getY() - 0.04, p.getZ()); }

    public static void tick(MinecraftServer s) { for (ServerPlayer p : s.getPlayerList().getPlayers()) { tickPlayer(p); } }
    public static void tickPlayer(ServerPlayer p) {
        ServerLevel l = p.level(); BlockPos pos = standing(p); long now = System.currentTimeMillis();
        // ready runs before the early return below because it has side effects: stepping off the
        // arrival plate clears its exit flag even on ticks spent off any plate.
        WayplateState state = WayplateState.get(l.getServer()); boolean ready = state.ready(p.getUUID(), l.dimension().identifier().toString(), pos, now);
        if (!p.onGround() || !l.hasChunkAt(pos) || !(l.getBlockState(pos).getBlock() instanceof WayplateBlock)) { return; }
        // At most one travel attempt per player every 20 server ticks
        Map<UUID, Integer> times = attempts.computeIfAbsent(l.getServer(), s -> new HashMap<>()); int tick = l.getServer().getTickCount();
        // An attempt at tick 100 stores 120, so ticks 101 to 119 return early. The MIN_VALUE
        // default lets a player's first attempt through.
        if (tick < times.getOrDefault(p.getUUID(), Integer.MIN_VALUE)) { return; } times.put(p.getUUID(), tick + 20);
        Result result = ready ? tryTravel(p) : Result.WAIT_EXIT;
        // TRAVELLED already sent its own message in tryTravel, and NOT_STANDING stays silent.
        // Every other result is shown on the action bar under a key such as
        // wayplate.braritec_rpg.pair_required.
        if (result != Result.NOT_STANDING && result != Result.TRAVELLED) {
            p.sendSystemMessage(Component.translatable("wayplate.braritec_rpg." + result.name().toLowerCase(Locale.ROOT)), true);
        }
    }

    /**
     * Counts a beacon as powered only if it has beam sections, a full 3x3 layer of beacon base
     * blocks directly beneath it, and no block of light dampening 15 or more above it up to max
     * height. Bedrock is the one exception.
     */
    public static boolean powered(ServerLevel l, BlockPos p) {
        l.getChunkAt(p); if (!l.getBlockState(p).is(Blocks.BEACON) || !(l.getBlockEntity(p) instanceof BeaconBlockEntity b) || b.getBeamSections().isEmpty()) { return false; }
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) if (!l.getBlockState(p.offset(x, -1, z)).is(BlockTags.BEACON_BASE_BLOCKS)) { return false; }
        for (int y = p.getY() + 1; y < l.getMaxY(); y++) {
            BlockState above = l.getBlockState(new BlockPos(p.getX(), y, p.getZ()));
            if (above.getLightDampening() >= 15 && !above.is(Blocks.BEDROCK)) { return false; }
        }
        return true;
    }
    private static boolean allows(ServerPlayer p, BlockPos pos) { return TerritoryCompatibility.allows(p.level(), pos, p.getUUID(), TerritoryCompatibility.Action.CONTROL) && TerritoryCompatibility.allows(p.level(), pos, p.getUUID(), TerritoryCompatibility.Action.ACCESS); }
    public static Result tryTravel(ServerPlayer p) {
        ServerLevel l = p.level(); BlockPos from = standing(p);
        // The chunk check comes before any block read so an unloaded source is never queried.
        if (!p.isAlive() || p.isSpectator() || !p.onGround() || !l.hasChunkAt(from)) { return Result.NOT_STANDING; }
        BlockState source = l.getBlockState(from);
        // Feet must be within 0.12 of the plate top at y + 0.125, so between y + 0.005 and y +
        // 0.245.
        if (!p.isAlive() || p.isSpectator() || !p.onGround() || Math.abs(p.getY() - (from.getY() + .125)) > .12 || !(source.getBlock() instanceof WayplateBlock block)) { return Result.NOT_STANDING; }
        if (p.isPassenger() || p.isVehicle()) { return Result.RIDING; }

        WayplateState state = WayplateState.get(l.getServer()); String dim = l.dimension().identifier().toString(); long now = System.currentTimeMillis();
        // Rechecked here because tryTravel is public and can be called without tickPlayer.
        if (!state.ready(p.getUUID(), dim, from, now)) { return Result.WAIT_EXIT; }
        // Authorization is checked before beacon power, so an unpowered beacon in a foreign claim
        // reports DENIED.
        WayplateAccess.Anchor a = access.at(p, from); if (a == null) { return Result.NO_BEACON; } if (!a.authorized() || !allows(p, from)) { return Result.DENIED; } if (!powered(l, a.beacon())) { return Result.NO_BEACON; }
        // Exactly two plates of this color must exist in the anchor area, one of them the source.
        // A third plate makes the pair ambiguous.
        List<WayplateState.Plate> pair = state.within(l, a, block.color); if (pair.size() != 2 || pair.stream().noneMatch(e -> e.pos().equals(from))) { return Result.PAIR_REQUIRED; }
        BlockPos to = pair.stream().filter(e -> !e.pos().equals(from)).findFirst().orElseThrow().pos(); l.getChunkAt(to);
        // Drops a stale destination entry whose block is gone or changed color, so the next
        // attempt sees the true count.
        if (!(l.getBlockState(to).getBlock() instanceof WayplateBlock target) || target.color != block.color) { state.remove(dim, to); return Result.PAIR_REQUIRED; }
        // Both plates must resolve to the same claim identity.
        WayplateAccess.Anchor b = access.at(p, to); if (b == null || !a.identity().equals(b.identity())) { return Result.PAIR_REQUIRED; }
        if (!b.authorized() || !allows(p, to)) { return Result.DENIED; }
        // Targets the plate centre, 0.001 above its top face, with a box at least 1.8 tall.
        double x = to.getX() + .5, y = to.getY() + .125 + .001, z = to.getZ() + .5, half = p.getBbWidth() / 2;
        AABB box = new AABB(x - half, y, z - half, x + half, y + Math.max(1.8, p.getBbHeight()), z + half);
        // Rejects spots past the world border, blocked by collision or another living pickable
        // entity, or lacking a sturdy top face under the plate.
        if (!l.getWorldBorder().isWithinBounds(box) || !l.noCollision(p, box) || !l.getEntities(p, box, e -> e.isAlive() && e.isPickable()).isEmpty() || !l.getBlockState(to.below()).isFaceSturdy(l, to.below(), Direction.UP)) { return Result.UNSAFE; }
        // Every block cell the box touches must lie inside the anchor, be free of fluid and the
        // listed hazard blocks, and pass the territory checks.
        for (BlockPos cell : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState s = l.getBlockState(cell); if (!a.contains(cell) || !s.getFluidState().isEmpty() || s.is(BlockTags.FIRE) || s.is(Blocks.CACTUS) || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.WITHER_ROSE)) { return Result.UNSAFE; }
            if (!allows(p, cell)) { return Result.DENIED; }
        }
        // A refused teleport returns before any arrival is recorded.
        if (!p.teleportTo(l, x, y, z, Set.of(), p.getYRot(), p.getXRot(), true)) { return Result.UNSAFE; }
        // The arrival starts the cooldown that ready enforces. Motion and fall state are cleared
        // so no velocity or damage carries over.
        state.arrive(p.getUUID(), dim, to, now); p.stopFallFlying(); p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance();
        for (BlockPos pos : List.of(from, to)) { l.sendParticles(ParticleTypes.ENCHANT, pos.getX() + .5, pos.getY() + .35, pos.getZ() + .5, 18, .3, .2, .3, .08); l.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, .5f, 1.2f); }
        p.sendSystemMessage(Component.translatable("wayplate.braritec_rpg.travelled"), true); return Result.TRAVELLED;
    }
    private WayplateService() { }
}
