// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enderman: an enderman that teleports.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Enderman extends Monster {
    private BlockState carriedBlock;

    public Enderman(EntityType<? extends Enderman> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.STEP_HEIGHT, 1.0);
    }

    public BlockState getCarriedBlock() {
        return carriedBlock;
    }

    public void setCarriedBlock(BlockState state) {
        this.carriedBlock = state;
    }

    protected boolean teleport() {
        return teleport(getX() + (getRandom().nextDouble() - 0.5) * 64.0, getY() + (getRandom().nextInt(64) - 32), getZ() + (getRandom().nextDouble() - 0.5) * 64.0);
    }

    public boolean teleport(double x, double y, double z) {
        // Always moves to the exact point and returns true, unlike Minecraft, which first drops to
        // solid ground and can fail.
        teleportTo(x, y, z);
        return true;
    }

    public boolean isSensitiveToWater() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage never makes it teleport here, unlike Minecraft, where a hurt enderman teleports
        // away.
        return super.hurtServer(level, source, amount);
    }

    protected boolean canRandomlyTeleportTo(double x, double y, double z) {
        return level().hasChunkAt(BlockPos.containing(x, y, z));
    }

    static class EndermanLeaveBlockGoal extends Goal {
        private final Enderman enderman;

        EndermanLeaveBlockGoal(Enderman enderman) {
            this.enderman = enderman;
        }

        @Override
        public boolean canUse() {
            return enderman.getCarriedBlock() != null;
        }
    }

    static class EndermanTakeBlockGoal extends Goal {
        private final Enderman enderman;

        EndermanTakeBlockGoal(Enderman enderman) {
            this.enderman = enderman;
        }

        @Override
        public boolean canUse() {
            return enderman.getCarriedBlock() == null;
        }
    }
}
