/*
 * Makes a melee mob build a one-block scaffold under itself when a player stands at least 1.5
 * blocks higher and within 1.5 blocks horizontally, and the mob's ground path to that player keeps
 * failing. canUse probes navigation at most once every PATH_CHECK_INTERVAL_TICKS, and the shared
 * MeleePillarPathGate must see consecutive blocked probes before the feet block is checked for
 * placement. start records the target and the mob's foot height. tick then runs CENTERING, JUMPING
 * and LANDING, and any phase ends the attempt by setting finished, which canContinueToUse turns
 * into stop. stop sets a short cooldown after a placement and a longer one after a failure.
 */
package dev.braritec.rpg.enemy.pillar;

import dev.braritec.rpg.enemy.mount.MountedFormationAttachments;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MeleePillarGoal extends Goal {
    private final Mob mob;
    /**
     * Shared by canUse, start and stop. It counts blocked probes for one target and is cleared
     * whenever an attempt starts or ends.
     */
    private final MeleePillarPathGate pathGate = new MeleePillarPathGate();
    /**
     * Target captured by start. The attempt ends if the mob switches to any other target.
     */
    private ServerPlayer activeTarget;
    /**
     * Column locked when the jump begins. It is null until then and is cleared by stop.
     */
    private BlockPos placementPos;
    private Phase phase = Phase.CENTERING;
    private int phaseTicks;
    /**
     * Game time before which canUse skips the path probe. It is pushed forward after every probe
     * and again in stop.
     */
    private long nextPathCheckGameTime;
    /**
     * Cooldown end set by stop: 10 ticks after a placement, 40 after a failed attempt.
     */
    private long nextActivationGameTime;
    /**
     * Never reset in this class, so once it reaches MAX_BLOCKS_PER_LOADED_MOB (12), canUse always
     * rejects for this goal instance.
     */
    private int blocksPlaced;
    /**
     * Mob foot height when the attempt started. Target height is later measured from here, so the
     * mob rising during its jump does not shrink the required 1.5-block gap.
     */
    private double activationBaseY;
    /**
     * Records whether this attempt placed a block, which picks the cooldown length in stop.
     */
    private boolean placed;
    /**
     * Set by any phase to end the attempt. canContinueToUse then returns false.
     */
    private boolean finished;

    public MeleePillarGoal(Mob mob) {
        this.mob = mob;
        // Claiming MOVE, LOOK and JUMP lets the goal selector suspend other goals that use these
        // controls while pillaring runs.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (!(this.mob.level() instanceof ServerLevel level)) return false;
        long gameTime = level.getGameTime();
        // The cooldown is checked first, so nothing else is evaluated while it lasts.
        if (gameTime < this.nextActivationGameTime) return false;
        ServerPlayer target = this.validTarget();
        // A streak of blocked probes survives only while the target stays valid and the mob stays
        // on the ground.
        if (target == null || !this.mob.onGround()) {
            this.pathGate.reset();
            return false;
        }
        // With one probe per 10 ticks, three blocked probes in a row take at least 20 ticks.
        if (this.blocksPlaced >= MeleePillarRules.MAX_BLOCKS_PER_LOADED_MOB
                || gameTime < this.nextPathCheckGameTime) {
            return false;
        }
        this.nextPathCheckGameTime = gameTime + MeleePillarRules.PATH_CHECK_INTERVAL_TICKS;
        Path path = this.mob.getNavigation().getPath();
        // A path counts as aimed at the player when its end node is within 2 blocks of the
        // player's block.
        boolean pathTargetsPlayer = path != null && path.getTarget().closerThan(target.blockPosition(), 2.0D);
        boolean navigationBlocked = MeleePillarRules.navigationBlocked(
                this.mob.getNavigation().isStuck(), this.mob.getNavigation().isInProgress(),
                path != null, pathTargetsPlayer, path != null && path.canReach(),
                path == null ? Double.POSITIVE_INFINITY : path.getDistToTarget());
        // Goes on only once the gate has recorded REQUIRED_FAILED_PATH_CHECKS blocked probes in a
        // row for the same player UUID.
        if (!this.pathGate.record(target.getUUID(), navigationBlocked)) return false;
        // The scaffold will be placed into the block the mob's feet occupy now.
        BlockPos candidate = this.feetBlock();
        return this.canPrepare(level, candidate);
    }

    @Override
    public boolean canContinueToUse() {
        // Ends the attempt once a phase sets finished or the mob retargets.
        if (this.finished || this.activeTarget == null || this.mob.getTarget() != this.activeTarget) return false;
        if (!this.baseContextEligible()) return false;
        ServerPlayer target = this.activeTarget;
        // Reaching melee range ends pillaring, so normal melee behaviour can take over.
        if (!target.isAlive() || !EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(target)
                || this.mob.isAlliedTo(target) || !this.mob.canAttack(target)
                || this.mob.isWithinMeleeAttackRange(target)) return false;

        // Height is measured from activationBaseY, not from the current feet. For example, with a
        // start at 64.0 and the target at 65.5, the check still passes while the airborne mob is
        // at 65.2.
        double dx = target.getX() - this.mob.getX();
        double dz = target.getZ() - this.mob.getZ();
        return target.getBoundingBox().minY - this.activationBaseY >= MeleePillarRules.MIN_TARGET_HEIGHT_DELTA
                && (dx * dx + dz * dz) <= MeleePillarRules.MAX_HORIZONTAL_DISTANCE_SQUARED;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Per-tick updates keep the phase timeouts counting real ticks, so the moment the feet
        // clear the block is not missed.
        return true;
    }

    @Override
    public void start() {
        // If the target is no longer a ServerPlayer, finished is set so the goal ends at the next
        // continue check without acting.
        if (this.mob.getTarget() instanceof ServerPlayer target) {
            this.activeTarget = target;
            this.activationBaseY = this.mob.getBoundingBox().minY;
            this.placementPos = null;
            this.phase = Phase.CENTERING;
            this.phaseTicks = 0;
            this.placed = false;
            this.finished = false;
            this.pathGate.reset();
            // Stops path following so navigation does not fight the manual move control during
            // centering.
            this.mob.getNavigation().stop();
        } else {
            this.activeTarget = null;
            this.finished = true;
        }
    }

    @Override
    public void tick() {
        if (!(this.mob.level() instanceof ServerLevel level) || this.activeTarget == null) {
            this.finished = true;
            return;
        }
        this.mob.getLookControl().setLookAt(this.activeTarget, 30.0F, 30.0F);
        // Phase transitions reset phaseTicks to 0, so the first tick of each phase counts as 1.
        this.phaseTicks++;
        switch (this.phase) {
            case CENTERING -> this.centerAndJump(level);
            case JUMPING -> this.placeAfterJump(level);
            case LANDING -> this.waitForLanding();
        }
    }

    @Override
    public void stop() {
        // Drops any wanted position left over from centering or from steering during the jump.
        this.mob.getMoveControl().setWait();
        this.pathGate.reset();
        if (this.mob.level() instanceof ServerLevel level) {
            long gameTime = level.getGameTime();
            // After a placement both delays are 10 ticks. After a failure the 40-tick activation
            // cooldown is the later bound.
            this.nextPathCheckGameTime = gameTime + MeleePillarRules.PATH_CHECK_INTERVAL_TICKS;
            this.nextActivationGameTime = gameTime + (this.placed
                    ? MeleePillarRules.SUCCESS_COOLDOWN_TICKS
                    : MeleePillarRules.FAILED_ATTEMPT_COOLDOWN_TICKS);
        }
        // blocksPlaced and the cooldowns survive this reset, while the per-attempt state is
        // cleared.
        this.activeTarget = null;
        this.placementPos = null;
        this.finished = false;
        this.phaseTicks = 0;
    }

    private void centerAndJump(ServerLevel level) {
        BlockPos candidate = this.feetBlock();
        // Gives up after 30 ticks of centering, or as soon as the current feet block fails its
        // checks, for example when the mob has been pushed onto another block.
        if (this.phaseTicks > MeleePillarRules.CENTER_TIMEOUT_TICKS
                || !this.canPrepare(level, candidate)) {
            this.finished = true;
            return;
        }

        double exactX = candidate.getX() + 0.5D;
        double exactZ = candidate.getZ() + 0.5D;
        // Requires the mob to be within 0.18 of the block centre on both axes. On block x 10,
        // position 10.65 is 0.15 off and passes, while 10.70 fails.
        if (!MeleePillarRules.centered(this.mob.getX(), this.mob.getZ(),
                candidate.getX(), candidate.getZ())) {
            this.mob.getMoveControl().setWantedPosition(exactX, this.mob.getY(), exactZ, 0.70D);
            return;
        }
        // Centred but airborne: it waits to land before jumping, still under the 30-tick timeout.
        if (!this.mob.onGround()) return;

        // From here on the block is placed at this locked position even if the mob drifts.
        this.placementPos = candidate.immutable();
        this.mob.getMoveControl().setWait();
        this.mob.getJumpControl().jump();
        this.phase = Phase.JUMPING;
        this.phaseTicks = 0;
    }

    private void placeAfterJump(ServerLevel level) {
        if (this.placementPos == null) {
            this.finished = true;
            return;
        }
        // Slower steering at 0.35 keeps the airborne mob over the locked column.
        this.mob.getMoveControl().setWantedPosition(this.placementPos.getX() + 0.5D,
                this.mob.getY(), this.placementPos.getZ() + 0.5D, 0.35D);

        // Places only once the feet are above the top of the block. For a block at y 64 that means
        // minY must exceed 65.001.
        if (MeleePillarRules.clearedPlacementCube(
                this.mob.getBoundingBox().minY, this.placementPos.getY())) {
            // Everything is checked again here because the target, world or mob may have changed
            // during the jump. Clearance is now tested on the mob's current box instead of the
            // swept box.
            if (!this.canCommit(level, this.placementPos)) {
                this.finished = true;
                return;
            }
            BlockState scaffold = MeleePillarBlocks.SCAFFOLD.defaultBlockState();
            // A false result means the block was not set, so the attempt ends without counting a
            // placement.
            if (!level.setBlockAndUpdate(this.placementPos, scaffold)) {
                this.finished = true;
                return;
            }
            level.gameEvent(this.mob, GameEvent.BLOCK_PLACE, this.placementPos);
            level.playSound(this.mob, this.placementPos, scaffold.getSoundType().getPlaceSound(),
                    SoundSource.HOSTILE, 1.0F, 1.0F);
            // Clears the fall distance built up in the jump before the mob drops onto the new
            // block.
            this.mob.resetFallDistance();
            this.blocksPlaced++;
            this.placed = true;
            this.phase = Phase.LANDING;
            this.phaseTicks = 0;
            return;
        }

        // Fails if the feet never clear the block within 20 ticks, or if the mob is back on the
        // ground after more than 4 ticks, meaning the jump fell short. The 4-tick grace skips the
        // takeoff ticks.
        if (this.phaseTicks > MeleePillarRules.JUMP_TIMEOUT_TICKS
                || (this.mob.onGround() && this.phaseTicks > 4)) {
            this.finished = true;
        }
    }

    /**
     * Landing ends the attempt. Any further block needs a new cooldown and a fresh streak of
     * blocked probes.
     */
    private void waitForLanding() {
        if (this.mob.onGround()) {
            this.mob.resetFallDistance();
            this.finished = true;
        } else if (this.phaseTicks > MeleePillarRules.LAND_TIMEOUT_TICKS) {
            this.finished = true;
        }
    }

    /**
     * Returns the current target only if it is a living player who is not in creative or spectator
     * mode, not allied, attackable and outside melee range. The mob's context must also allow
     * pillaring, and the player must be high and close enough measured from the mob's current
     * feet.
     */
    private ServerPlayer validTarget() {
        if (!(this.mob.getTarget() instanceof ServerPlayer target)) return null;
        if (!target.isAlive() || !EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(target)
                || this.mob.isAlliedTo(target) || !this.mob.canAttack(target)
                || this.mob.isWithinMeleeAttackRange(target)) return null;
        if (!this.baseContextEligible()) return null;
        if (!MeleePillarRules.targetGeometryEligible(
                this.mob.getX(), this.mob.getBoundingBox().minY, this.mob.getZ(),
                target.getX(), target.getBoundingBox().minY, target.getZ())) {
            return null;
        }
        return target;
    }

    /**
     * Collects the mob and world facts for runtimeContextEligible. Because the mobGriefing game
     * rule is one of them, turning it off blocks new attempts and ends running ones.
     */
    private boolean baseContextEligible() {
        if (!(this.mob.level() instanceof ServerLevel level)) return false;
        return MeleePillarRules.runtimeContextEligible(
                MeleePillarEligibility.supports(this.mob),
                MeleePillarEligibility.currentlyMelee(this.mob),
                this.mob.getNavigation().canNavigateGround(), this.mob.isNoAi(),
                this.mob.isLeashed(), this.mob.isPassenger(), this.mob.isVehicle(),
                MountedFormationAttachments.get(this.mob) != null, this.mob.isInLiquid(),
                level.getGameRules().get(GameRules.MOB_GRIEFING), this.mob.getBbWidth());
    }

    private BlockPos feetBlock() {
        // Nudges up by 0.01 so a foot height a hair under a whole number, like 63.995, maps to
        // block 64 rather than the block below.
        return BlockPos.containing(this.mob.getX(), this.mob.getBoundingBox().minY + 0.01D, this.mob.getZ());
    }

    private boolean canPrepare(ServerLevel level, BlockPos pos) {
        // Sweeps the box 1.05 blocks upward so the jump has headroom. A mob 1.95 tall with feet at
        // 64 needs clear space up to 67.0.
        AABB swept = this.mob.getBoundingBox().minmax(
                this.mob.getBoundingBox().move(0.0D, 1.05D, 0.0D));
        return this.worldPlacementChecks(level, pos,
                level.noBlockCollision(this.mob, swept));
    }

    private boolean worldPlacementChecks(ServerLevel level, BlockPos pos, boolean verticalClearance) {
        BlockState scaffold = MeleePillarBlocks.SCAFFOLD.defaultBlockState();
        BlockPos below = pos.below();
        // The scaffold's collision shape is moved to world coordinates so entity overlap can be
        // tested where the block will be.
        VoxelShape placedShape = scaffold.getCollisionShape(level, pos)
                .move(pos.getX(), pos.getY(), pos.getZ());
        // Both the block and the space above it must be inside build height, up to ceil(mob
        // height)+1 blocks higher. For a height of 1.95 that is three blocks above.
        boolean buildHeight = level.isInsideBuildHeight(pos) && level.isInsideBuildHeight(
                pos.above((int) Math.ceil(this.mob.getBbHeight()) + 1));
        return MeleePillarRules.placementChecksPass(
                level.isLoaded(pos) && level.isLoaded(below),
                buildHeight,
                level.getWorldBorder().isWithinBounds(pos), level.isEmptyBlock(pos),
                level.getFluidState(pos).isEmpty(),
                level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                        && scaffold.canSurvive(level, pos),
                verticalClearance, level.isUnobstructed(this.mob, placedShape),
                MeleePillarProtection.allows(level, this.mob, pos));
    }

    /**
     * Stricter than canPrepare. It also checks the nearby scaffold count, that the mob is still
     * centred with its feet above the block, and that the mob's box does not overlap the block's
     * cube.
     */
    private boolean canCommit(ServerLevel level, BlockPos pos) {
        return this.commitContextEligible()
                && this.worldPlacementChecks(level, pos,
                level.noBlockCollision(this.mob, this.mob.getBoundingBox()))
                && this.hasNearbyCapacity(level, pos)
                && MeleePillarRules.centered(this.mob.getX(), this.mob.getZ(),
                pos.getX(), pos.getZ())
                && MeleePillarRules.clearedPlacementCube(this.mob.getBoundingBox().minY, pos.getY())
                && !this.mob.getBoundingBox().intersects(new AABB(pos));
    }

    /**
     * Like validTarget, but the height gap is measured from activationBaseY because the mob is in
     * the air here.
     */
    private boolean commitContextEligible() {
        if (this.activeTarget == null || this.mob.getTarget() != this.activeTarget
                || !this.activeTarget.isAlive()
                || !EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(this.activeTarget)
                || this.mob.isAlliedTo(this.activeTarget)
                || !this.mob.canAttack(this.activeTarget)
                || this.mob.isWithinMeleeAttackRange(this.activeTarget)
                || !this.baseContextEligible()) return false;
        return MeleePillarRules.targetGeometryEligible(
                this.mob.getX(), this.activationBaseY, this.mob.getZ(),
                this.activeTarget.getX(), this.activeTarget.getBoundingBox().minY,
                this.activeTarget.getZ());
    }

    /**
     * Counts scaffold blocks in a 9x9 area, up to 16 blocks above and below the spot and clamped
     * to the world's height. It refuses at the 32nd block found and skips unloaded positions.
     */
    private boolean hasNearbyCapacity(ServerLevel level, BlockPos center) {
        int active = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = center.getX() - MeleePillarRules.SCAFFOLD_SCAN_HORIZONTAL_RADIUS;
             x <= center.getX() + MeleePillarRules.SCAFFOLD_SCAN_HORIZONTAL_RADIUS; x++) {
            for (int z = center.getZ() - MeleePillarRules.SCAFFOLD_SCAN_HORIZONTAL_RADIUS;
                 z <= center.getZ() + MeleePillarRules.SCAFFOLD_SCAN_HORIZONTAL_RADIUS; z++) {
                int minY = Math.max(level.getMinY(), center.getY() - MeleePillarRules.SCAFFOLD_SCAN_VERTICAL_RADIUS);
                int maxY = Math.min(level.getMaxY() - 1, center.getY() + MeleePillarRules.SCAFFOLD_SCAN_VERTICAL_RADIUS);
                for (int y = minY; y <= maxY; y++) {
                    cursor.set(x, y, z);
                    if (level.isLoaded(cursor) && level.getBlockState(cursor).is(MeleePillarBlocks.SCAFFOLD)) {
                        active++;
                        if (!MeleePillarRules.activeScaffoldCapacityAvailable(active)) return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * CENTERING walks the mob to the block centre and jumps, JUMPING places the block once the
     * feet clear it, and LANDING waits for touchdown.
     */
    private enum Phase { CENTERING, JUMPING, LANDING }
}
