/*
 * Decides where a player-made iron golem may be bound and where it may move. allowed gates single
 * blocks with server bounds, the lobby and arena exclusion, the stored controller, a pluggable
 * Policy and territory CONTROL rights. permittedBody and permittedPath extend that check to every
 * block the golem's box covers at a position or along a path. active combines these with the bell
 * still standing, and toggle binds the golem to the nearest reachable bell or releases it. Home
 * and controller live in LivingWorldState and are read by BellGuardGoal.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Validated bell home for a player-made iron golem. */
public final class BellGuardHome {
    /**
     * Patrol and target radius in blocks, compared as the squared distance 144 from the bell
     * position.
     */
    public static final int RADIUS = 12;

    @FunctionalInterface public interface Policy {
        boolean allows(IronGolem golem, BlockPos pos, UUID controller);
    }

    /**
     * The default denies everything, so no position is allowed until configure installs a policy.
     */
    private static Policy policy = (golem, pos, controller) -> false;

    private BellGuardHome() {}

    public static void configure(Policy value) {
        policy = Objects.requireNonNull(value);
    }

    /**
     * Accepts any object. Only iron golems with a stored home count, whether or not that home is
     * still valid.
     */
    public static boolean assigned(Object mob) {
        return mob instanceof IronGolem && LivingWorldState.of(mob).bellHome != null;
    }

    public static boolean allowed(IronGolem golem, BlockPos pos, UUID controller) {
        // A missing controller and positions that are unloaded, outside build height or outside
        // the border are refused before any policy runs.
        if (controller == null || !(golem.level() instanceof ServerLevel level)
                || !level.isLoaded(pos) || level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        String dimension = level.dimension().identifier().toString();
        if (dimension.equals("braritec_rpg:official_lobby") || dimension.equals("braritec_rpg:official_arena")) {
            return false;
        }
        UUID current = LivingWorldState.of(golem).bellController;
        // Once a golem has a controller, only that UUID passes. Another player's toggle therefore
        // fails at permittedBody and is denied.
        if (current != null && !current.equals(controller)) return false;
        try {
            return policy.allows(golem, pos, controller) && TerritoryCompatibility.allows(level, pos,
                    controller, TerritoryCompatibility.Action.CONTROL);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    public static boolean active(IronGolem golem) {
        LivingWorldState data = LivingWorldState.of(golem);
        GlobalPos home = data.bellHome;
        // Every check reruns on each call, including a scan of every block in the golem's box.
        return home != null && golem.isPlayerCreated() && home.dimension().equals(golem.level().dimension())
                && allowed(golem, home.pos(), data.bellController) && permittedBody(golem, golem.position(), data.bellController)
                && golem.level().getBlockState(home.pos()).is(Blocks.BELL);
    }

    public static boolean inside(IronGolem golem, BlockPos pos) {
        GlobalPos home = LivingWorldState.of(golem).bellHome;
        // Uses squared distance, vertical included. For example, a target 8 blocks east and 8
        // north of the bell gives 128, which is within 144, while 9 and 9 gives 162, which is
        // outside.
        return home != null && home.dimension().equals(golem.level().dimension())
                && home.pos().distSqr(pos) <= RADIUS * RADIUS;
    }

    public static boolean permitsTarget(IronGolem golem, LivingEntity target) {
        // The target must share the golem's level, stand within the radius and be on a block the
        // current controller may control.
        return active(golem) && target.level() == golem.level() && inside(golem, target.blockPosition())
                && allowed(golem, target.blockPosition(), LivingWorldState.of(golem).bellController);
    }

    public static String toggle(ServerPlayer player, IronGolem golem) {
        LivingWorldState state = LivingWorldState.of(golem);
        // The player must be within 6 blocks (36 squared) and not spectating, and the golem's body
        // must stand on blocks that player may control.
        if (!golem.isPlayerCreated() || !golem.isAlive() || golem.isNoAi() || player.isSpectator()
                || player.level() != golem.level() || player.distanceToSqr(golem) > 36.0D
                || !permittedBody(golem, golem.position(), player.getUUID())) return "denied";
        if (state.bellHome != null) {
            // Releasing keeps bellController, so any later binding stays limited to the same
            // player.
            state.bellHome = null;
            golem.setTarget(null);
            golem.getNavigation().stop();
            return "released";
        }
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // Scans a 17x7x17 box but keeps only loaded bells within 8 blocks (64 squared) of the
        // golem.
        for (BlockPos pos : BlockPos.betweenClosed(golem.blockPosition().offset(-8, -3, -8), golem.blockPosition().offset(8, 3, 8))) {
            if (golem.level().isLoaded(pos) && pos.distSqr(golem.blockPosition()) <= 64.0D
                    && golem.level().getBlockState(pos).is(Blocks.BELL)) {
                candidates.add(pos.immutable());
            }
        }
        // Bells are tried nearest first, so the first one that passes every check wins.
        candidates.sort(Comparator.comparingDouble(golem.blockPosition()::distSqr));
        for (BlockPos pos : candidates) {
            if (!allowed(golem, pos, player.getUUID()) || !LoadedMobNavigation.loaded(golem, pos)) continue;
            Path path = golem.getNavigation().createPath(pos, 1);
            // Binding needs a full path to the bell whose remaining nodes all stay on permitted
            // blocks.
            if (path == null || !path.canReach() || !permittedPath(golem, path, player.getUUID())) continue;
            state.bellController = player.getUUID();
            state.bellHome = GlobalPos.of(golem.level().dimension(), pos);
            golem.setTarget(null);
            golem.getNavigation().stop();
            player.level().sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1.0,
                    pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.0);
            return "bound";
        }
        return "unavailable";
    }

    public static boolean permittedPath(IronGolem golem, Path path, UUID controller) {
        // Paths with more than 128 nodes are refused outright, and nodes already passed are not
        // checked.
        if (path.getNodeCount() > 128) return false;
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            if (!permittedBody(golem, path.getEntityPosAtNode(golem, i), controller)) return false;
        }
        return true;
    }

    public static boolean permittedBody(IronGolem golem, Vec3 position, UUID controller) {
        // Moves the current box to the given position and shrinks it by 0.001, so an edge lying
        // exactly on a block boundary does not pull in the neighbouring block.
        AABB box = golem.getBoundingBox().move(position.subtract(golem.position())).deflate(0.001D);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!allowed(golem, pos, controller)) return false;
        }
        return true;
    }

    public static void message(ServerPlayer player, String result) {
        player.sendSystemMessage(Component.translatable("mob.braritec_rpg.bell_guard." + result));
    }
}
