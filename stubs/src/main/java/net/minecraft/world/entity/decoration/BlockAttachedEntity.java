// Stand-in for Minecraft's net.minecraft.world.entity.decoration.BlockAttachedEntity: an entity attached to a block position.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class BlockAttachedEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;

    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) {
        super(type, level);
    }

    public BlockPos getPos() {
        return pos;
    }

    /** It hangs in the block its position is in. */
    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        this.pos = BlockPos.containing(x, y, z);
    }

    protected void recalculateBoundingBox() {
    }

    public void playPlacementSound() {
    }

    public void dropItem(ServerLevel level, Entity breaker) {
    }

    public void kill(ServerLevel level, Entity breaker) {
        kill(level);
    }

    /**
     * Kills without dropping anything here; the game's entity also drops its item.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved()) return false;
        kill(level, source.getEntity());
        return true;
    }

    @Override
    public void tick() {
        super.tick();
    }
}
