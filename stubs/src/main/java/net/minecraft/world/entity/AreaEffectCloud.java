// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: a cloud of potion effects with radius, duration and owner.
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

/**
 * Its tick is only Entity's: unlike Minecraft's cloud, it never applies effects, grows by
 * radiusPerTick, waits out waitTime or goes after its duration.
 */
public class AreaEffectCloud extends Entity implements TraceableEntity {
    private float radius = 3.0F;
    private int duration = 600;
    private int waitTime = 20;
    private float radiusPerTick;
    private EntityReference<LivingEntity> owner;
    private ParticleOptions customParticle;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityTypes.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        super.tick();
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void setCustomParticle(ParticleOptions particle) {
        this.customParticle = particle;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    public LivingEntity getOwner() {
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }
}
