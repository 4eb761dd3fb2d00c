/*
 * Decides whether a sneaking player's main-hand stick use should inspect a villager, then
 * classifies that villager's remembered job site into one status. The checks run cheapest first:
 * memory present, same dimension, within 32 blocks with every chunk loaded, block not air, a trial
 * path search, then the villager's current activity. show turns the result into one chat line
 * whose translation key follows the status name. It marks the station with particles only when the
 * player could see it.
 */
package dev.braritec.rpg.mobai;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Shift-right villager interaction with a stick shows its linked station state and location. */
public final class VillagerWorkstationInspection {
    public enum Status { NO_STATION, OTHER_DIMENSION, UNAVAILABLE, MISSING, UNREACHABLE, OFF_SHIFT, WORKING }
    public record Result(Status status, BlockPos position, Component station) {}
    public static final int MAX_DISTANCE = 32;
    private VillagerWorkstationInspection() {}

    /**
     * Requires all three conditions, so an off-hand event or a player who is not sneaking never
     * triggers an inspection.
     */
    public static boolean requested(Player player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown() && player.getItemInHand(hand).is(Items.STICK);
    }

    public static Result inspect(Villager villager) {
        Optional<GlobalPos> job = villager.getBrain().getMemory(MemoryModuleType.JOB_SITE);
        // Only NO_STATION, OTHER_DIMENSION and UNAVAILABLE carry a null position; every later
        // result carries the block position.
        if (job.isEmpty()) return new Result(Status.NO_STATION, null, Component.empty());
        GlobalPos target = job.get();
        if (!(villager.level() instanceof ServerLevel level) || !target.dimension().equals(level.dimension()))
            return new Result(Status.OTHER_DIMENSION, null, Component.empty());
        BlockPos pos = target.pos();
        // 1024 is MAX_DISTANCE squared, compared against squared block distance; a villager at
        // (0,64,0) and a station at (20,64,24) give 400+576=976, so the check passes. The chunk
        // check must pass before any block state is read or a path is searched.
        if (villager.blockPosition().distSqr(pos) > 1024D || !loadedNavigationArea(level, villager.blockPosition(), pos))
            return new Result(Status.UNAVAILABLE, null, Component.empty());
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return new Result(Status.MISSING, pos, Component.empty());
        Component station = state.getBlock().getName();
        // Copies the villager's traversal settings into a fresh evaluator so its own navigation stays untouched.
        NodeEvaluator nativeEvaluator = villager.getNavigation().getNodeEvaluator();
        WalkNodeEvaluator evaluator = new WalkNodeEvaluator();
        evaluator.setCanOpenDoors(nativeEvaluator.canOpenDoors());
        evaluator.setCanPassDoors(nativeEvaluator.canPassDoors());
        evaluator.setCanFloat(nativeEvaluator.canFloat());
        evaluator.setCanWalkOverFences(nativeEvaluator.canWalkOverFences());
        BlockPos origin = villager.blockPosition();
        // The search region spans MAX_DISTANCE in every direction around the villager, matching
        // the chunk span loadedNavigationArea verified.
        PathNavigationRegion region = new PathNavigationRegion(level, origin.offset(-MAX_DISTANCE, -MAX_DISTANCE, -MAX_DISTANCE), origin.offset(MAX_DISTANCE, MAX_DISTANCE, MAX_DISTANCE));
        // The search visits at most 32*32 nodes and stops within one block of the station, so a
        // station that is reachable but buried in a large maze can still report UNREACHABLE.
        Path path = new PathFinder(evaluator, 32 * 32).findPath(region, villager, Set.of(pos), MAX_DISTANCE, 1, 1f);
        if (path == null || !path.canReach()) return new Result(Status.UNREACHABLE, pos, station);
        // Reaching the station is not enough for WORKING; the brain's WORK activity must also be
        // active at this moment.
        return new Result(villager.getBrain().isActive(Activity.WORK) ? Status.WORKING : Status.OFF_SHIFT, pos, station);
    }

    private static boolean loadedNavigationArea(ServerLevel level, BlockPos origin, BlockPos target) {
        // The span covers both the villager and the station, padded by MAX_DISTANCE, and converted
        // to chunk coordinates by the arithmetic shift, which floors negative values. For villager
        // x=10 and station x=40 it checks chunk x from (10-32)>>4=-2 to (40+32)>>4=4. Height is
        // not checked.
        for (int x = (Math.min(origin.getX(), target.getX()) - MAX_DISTANCE) >> 4; x <= (Math.max(origin.getX(), target.getX()) + MAX_DISTANCE) >> 4; x++)
            for (int z = (Math.min(origin.getZ(), target.getZ()) - MAX_DISTANCE) >> 4; z <= (Math.max(origin.getZ(), target.getZ()) + MAX_DISTANCE) >> 4; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    public static void show(Villager villager, ServerPlayer player) {
        Result result = inspect(villager);
        // The status name is lowercased to complete the key, so OFF_SHIFT reads
        // "villager.braritec_rpg.inspection.off_shift".
        MutableComponent message = Component.translatable("villager.braritec_rpg.inspection.title", villager.getDisplayName())
                .append(": ").append(Component.translatable("villager.braritec_rpg.inspection." + result.status().name().toLowerCase(Locale.ROOT)));
        // MISSING has a position but no station name to show, so it gets only the status text.
        if (result.position() != null && result.status() != Status.MISSING) {
            BlockPos pos = result.position();
            message.append(" · ").append(Component.translatable("villager.braritec_rpg.inspection.linked", result.station(), pos.getX(), pos.getY(), pos.getZ()));
            if (villager.level() instanceof ServerLevel level && visibleTo(level, player, pos))
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5D, pos.getY() + 1.05D, pos.getZ() + 0.5D, 10, 0.3D, 0.1D, 0.3D, 0.0D);
        }
        player.sendSystemMessage(message);
    }

    /** Reveal nothing behind terrain a real player cannot see. */
    private static boolean visibleTo(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 end = Vec3.atCenterOf(pos);
        // Any station farther than 32 blocks from the player's eyes fails before the ray cast
        // runs.
        if (player.getEyePosition().distanceToSqr(end) > (double) MAX_DISTANCE * MAX_DISTANCE) return false;
        BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Uses collision shapes and ignores fluids, so the station counts as visible only when it
        // is the first solid block on the line from the eyes to its centre.
        return hit.getBlockPos().equals(pos);
    }
}
