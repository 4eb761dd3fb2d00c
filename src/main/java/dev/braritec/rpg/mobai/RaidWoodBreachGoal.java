/*
 * Lets a raiding Vindicator stop, face and break one tagged wood block next to it, on the side
 * toward a nearby player, villager or iron golem. canUse checks up to two neighbouring columns at
 * feet and head height, then asks DifficultyBalanceRules whether the break is allowed, and stores
 * the chosen target and block for the run. tick counts toward a break time based on difficulty
 * while showing crack stages, then destroys the block. stop always clears the crack overlay and
 * starts a short cooldown only after a successful break.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.balance.DifficultyBalanceRules;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Lets a Vindicator break tagged wood blocking the direct path to its target.
 * The block is re-validated while the goal runs.
 */
public final class RaidWoodBreachGoal extends Goal {
    public static final TagKey<Block> RAID_BREACHABLE_WOOD = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("braritec_rpg", "raid_breachable_wood"));
    /**
     * The target must stay within 24 blocks, which is 576 when squared.
     */
    private static final double MAX_TARGET_DISTANCE_SQUARED = 24.0D * 24.0D;
    /**
     * Squared value; the block centre must stay within 2 blocks of the vindicator for the break to
     * continue.
     */
    private static final double MAX_BLOCK_DISTANCE_SQUARED = 4.0D;
    private static final int POST_BREAK_COOLDOWN_TICKS = 20;

    private final Vindicator vindicator;
    private LivingEntity target;
    private BlockPos breachPos;
    private int breakingTicks;
    private int requiredTicks;
    /**
     * -1 lies outside the 0 to 9 crack stages, so the first tick always sends a stage update.
     */
    private int lastProgress = -1;
    /**
     * A tickCount value; canUse refuses before it, and it is set only after a completed break.
     */
    private int nextBreakTick;
    private boolean completedBreak;

    public RaidWoodBreachGoal(Vindicator vindicator) {
        this.vindicator = vindicator;
        // MOVE and LOOK keep other goals that need those flags from steering or turning the
        // vindicator while it breaks.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The cooldown and server checks come first, so no blocks are scanned while waiting.
        if (vindicator.tickCount < nextBreakTick || !(vindicator.level() instanceof ServerLevel level)) {
            return false;
        }
        LivingEntity currentTarget = vindicator.getTarget();
        if (!eligibleTarget(currentTarget) || vindicator.distanceToSqr(currentTarget) > MAX_TARGET_DISTANCE_SQUARED) {
            return false;
        }
        // May be null; canBreak then passes false for both tagged and blockEntity.
        BlockPos obstacle = findDirectObstacle(level, currentTarget);
        if (!canBreak(level, obstacle, currentTarget)) {
            return false;
        }
        this.target = currentTarget;
        this.breachPos = obstacle;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // The run ends if the vindicator changes target, the target dies, or the target moves
        // beyond 24 blocks.
        if (!(vindicator.level() instanceof ServerLevel level) || breachPos == null || target == null
                || vindicator.getTarget() != target || !target.isAlive()
                || vindicator.distanceToSqr(target) > MAX_TARGET_DISTANCE_SQUARED) {
            return false;
        }
        double distance = vindicator.distanceToSqr(breachPos.getX() + 0.5D, breachPos.getY() + 0.5D, breachPos.getZ() + 0.5D);
        // canBreak is evaluated again with current block, held item, raid and game rule values, so
        // changes to any of these are seen during the break.
        return distance <= MAX_BLOCK_DISTANCE_SQUARED && canBreak(level, breachPos, target);
    }

    @Override
    public void start() {
        breakingTicks = 0;
        lastProgress = -1;
        completedBreak = false;
        // The break time is fixed at start, so a difficulty change in mid-break does not alter it.
        requiredTicks = DifficultyBalanceRules.vindicatorWoodBreakTicks(vindicator.level().getDifficulty());
        vindicator.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (!(vindicator.level() instanceof ServerLevel level) || breachPos == null) {
            return;
        }
        // Stopping navigation again each tick cancels any path set since the previous tick.
        vindicator.getNavigation().stop();
        vindicator.getLookControl().setLookAt(
                breachPos.getX() + 0.5D, breachPos.getY() + 0.5D, breachPos.getZ() + 0.5D);
        breakingTicks++;
        // Swings on the first tick and then on every tenth.
        if (breakingTicks == 1 || breakingTicks % 10 == 0) {
            vindicator.swingForAttack(InteractionHand.MAIN_HAND);
        }

        // Maps elapsed ticks to crack stage 0 to 9. With requiredTicks 60, tick 6 gives 1, tick 30
        // gives 5 and tick 59 gives 590 / 60 = 9. Math.max guards against dividing by zero.
        int progress = Math.min(9, breakingTicks * 10 / Math.max(1, requiredTicks));
        if (progress != lastProgress) {
            level.destroyBlockProgress(vindicator.getId(), breachPos, progress);
            lastProgress = progress;
        }
        if (breakingTicks < requiredTicks) {
            return;
        }

        // Drops are enabled and the vindicator is passed as the breaker. The result records
        // whether a block was really removed, which stop uses for the cooldown. On the next check
        // canBreak finds the block gone, so the goal ends.
        completedBreak = level.destroyBlock(breachPos, true, vindicator, 512);
        level.destroyBlockProgress(vindicator.getId(), breachPos, -1);
    }

    @Override
    public void stop() {
        // The overlay is cleared even when the goal is interrupted mid-break, so no cracks are
        // left on the block.
        if (vindicator.level() instanceof ServerLevel level && breachPos != null) {
            level.destroyBlockProgress(vindicator.getId(), breachPos, -1);
        }
        if (completedBreak) {
            // Only a successful break starts the 20 tick cooldown; an interrupted attempt can
            // restart at once.
            nextBreakTick = vindicator.tickCount + POST_BREAK_COOLDOWN_TICKS;
        }
        this.target = null;
        this.breachPos = null;
        breakingTicks = 0;
        lastProgress = -1;
        completedBreak = false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Steps one cell along the dominant horizontal axis, preferring X on ties. For example, with
     * the target 5 east and 3 north (deltaX 5, deltaZ -3), the cell at (+1,0) is tried first and
     * then (0,-1). With a target straight along Z there is no second cell.
     */
    private BlockPos findDirectObstacle(ServerLevel level, LivingEntity currentTarget) {
        BlockPos origin = vindicator.blockPosition();
        BlockPos destination = currentTarget.blockPosition();
        int deltaX = destination.getX() - origin.getX();
        int deltaZ = destination.getZ() - origin.getZ();
        // A target in the same column gives no direction, so no obstacle is reported.
        if (deltaX == 0 && deltaZ == 0) {
            return null;
        }
        int primaryX = Math.abs(deltaX) >= Math.abs(deltaZ) ? Integer.signum(deltaX) : 0;
        int primaryZ = primaryX == 0 ? Integer.signum(deltaZ) : 0;
        BlockPos found = taggedObstacleAt(level, origin.offset(primaryX, 0, primaryZ));
        if (found != null) {
            return found;
        }
        // Only diagonal movement produces a second candidate.
        int secondaryX = primaryX == 0 ? Integer.signum(deltaX) : 0;
        int secondaryZ = primaryZ == 0 ? Integer.signum(deltaZ) : 0;
        return secondaryX == 0 && secondaryZ == 0
                ? null : taggedObstacleAt(level, origin.offset(secondaryX, 0, secondaryZ));
    }

    /**
     * Returns the feet-level cell if it is tagged, otherwise the cell above, otherwise null.
     */
    private BlockPos taggedObstacleAt(ServerLevel level, BlockPos feet) {
        if (isTaggedStructuralWood(level, feet)) {
            return feet.immutable();
        }
        BlockPos head = feet.above();
        return isTaggedStructuralWood(level, head) ? head.immutable() : null;
    }

    private boolean canBreak(ServerLevel level, BlockPos pos, LivingEntity currentTarget) {
        boolean tagged = pos != null && isTaggedStructuralWood(level, pos);
        // Only the inputs are gathered here and the decision is left to DifficultyBalanceRules. A
        // null position gives false for both tagged and blockEntity.
        boolean blockEntity = pos != null && level.getBlockEntity(pos) != null;
        return DifficultyBalanceRules.canVindicatorBreachWood(
                vindicator.hasActiveRaid(), holdsAxe(), eligibleTarget(currentTarget),
                level.getGameRules().get(GameRules.MOB_GRIEFING), tagged, blockEntity);
    }

    private boolean isTaggedStructuralWood(ServerLevel level, BlockPos pos) {
        // Unloaded positions count as untagged, so getBlockState is never called on them.
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block, so such blocks are excluded even
        // when tagged.
        return state.is(RAID_BREACHABLE_WOOD) && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    private boolean holdsAxe() {
        // An axe in either hand counts.
        return vindicator.getMainHandItem().is(ItemTags.AXES)
                || vindicator.getOffhandItem().is(ItemTags.AXES);
    }

    private static boolean eligibleTarget(LivingEntity target) {
        // Only players, villagers and iron golems qualify, both when the goal starts and inside
        // canBreak.
        return target != null && target.isAlive()
                && (target instanceof Player || target instanceof AbstractVillager || target instanceof IronGolem);
    }
}
