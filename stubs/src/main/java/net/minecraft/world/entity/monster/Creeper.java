// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: a creeper with its swell and charge.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final EntityDataAccessor<Boolean> DATA_IS_POWERED = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.BOOLEAN);
    private int swell;
    private int oldSwell;
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public float getSwelling(float partialTick) {
        return (oldSwell + (swell - oldSwell) * partialTick) / 28.0F;
    }

    public int getSwellDir() {
        return swellDir;
    }

    public boolean isPowered() {
        return getEntityData().get(DATA_IS_POWERED);
    }

    public boolean isIgnited() {
        return ignited;
    }

    public void ignite() {
        this.ignited = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_POWERED, false);
    }

    @Override
    public void tick() {
        super.tick();
    }

    private void explodeCreeper() {
        if (level().isClientSide()) return;
        level().explode(this, getX(), getY(), getZ(), isPowered() ? 6.0F : 3.0F, Level.ExplosionInteraction.MOB);
        discard();
    }
}
