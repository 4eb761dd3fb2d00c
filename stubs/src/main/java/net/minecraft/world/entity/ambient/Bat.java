// Stand-in for Minecraft's net.minecraft.world.entity.ambient.Bat: a bat that rests upside down (saved as BatFlags).
package net.minecraft.world.entity.ambient;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Bat extends Mob {
    private boolean resting;

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    public boolean isResting() {
        return resting;
    }

    public void setResting(boolean value) {
        this.resting = value;
    }

    private BlockPos targetPosition;

    /** A living bat bears its own weight on its wings: gravity pulls only a dead one. */
    @Override
    protected double getGravity() {
        return isAlive() ? 0.0 : super.getGravity();
    }

    /** A hanging bat stays where it hangs; a flying one's climb or fall slows each tick. */
    @Override
    public void tick() {
        super.tick();
        if (resting) {
            // It hangs from the block above, its top at that block's underside.
            setDeltaMovement(Vec3.ZERO);
            setPos(getX(), Math.floor(getY()) + 1.0 - getBbHeight(), getZ());
        } else setDeltaMovement(getDeltaMovement().multiply(1.0, 0.6, 1.0));
    }

    /**
     * A flying bat keeps its motion and steers a little toward its target each step, up and down as well; it picks a new
     * target, a few blocks away in free air, when it has none, the old one is no longer free air or the bat is in it, and
     * now and then (one step in 30) on a whim.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // A resting bat with nothing solid above it to hang from takes off.
        if (resting && !level.getBlockState(blockPosition().above()).isRedstoneConductor(level, blockPosition().above())) resting = false;
        if (resting) return;
        if (targetPosition != null && (!level.isEmptyBlock(targetPosition) || targetPosition.getY() <= level.getMinY())) targetPosition = null;
        if (targetPosition == null || random.nextInt(30) == 0 || blockPosition().equals(targetPosition)) {
            BlockPos here = blockPosition();
            targetPosition = here.offset(random.nextInt(13) - 6, random.nextInt(6) - 2, random.nextInt(13) - 6);
        }
        Vec3 toward = Vec3.atCenterOf(targetPosition).subtract(position());
        if (toward.lengthSqr() < 1.0E-7) return;
        Vec3 wanted = toward.normalize().scale(0.5);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.add(wanted.subtract(motion).scale(0.1)));
        setYRot((float) (Math.atan2(toward.z, toward.x) * (180.0 / Math.PI)) - 90.0F);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putByte("BatFlags", (byte) (resting ? 1 : 0));
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        resting = (input.getByteOr("BatFlags", (byte) 0) & 1) != 0;
    }
}
