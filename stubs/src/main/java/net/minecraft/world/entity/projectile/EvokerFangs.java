// Stand-in for Minecraft's net.minecraft.world.entity.projectile.EvokerFangs: evoker fangs with their warmup and owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity implements TraceableEntity {
    private int warmupDelayTicks;
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityTypes.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot(yRot * (180.0F / (float) Math.PI));
        setPos(x, y, z);
    }

    public LivingEntity getOwner() {
        return owner;
    }

    /** After its warmup the fangs bite (8 ticks in) the living entities they stand on, and are gone 22 ticks later. */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel) || --warmupDelayTicks >= 0) return;
        if (warmupDelayTicks == -8) {
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2))) dealDamageTo(target);
        }
        if (warmupDelayTicks < -22) discard();
    }

    private void dealDamageTo(LivingEntity target) {
        // Only the owner itself is spared in this stub, so the owner's allies are bitten too,
        // unlike Minecraft, which also spares any target the owner is allied with.
        if (target.isAlive() && target != owner && level() instanceof ServerLevel server) target.hurtServer(server, damageSources().indirectMagic(this, owner), 6.0F);
    }
}
