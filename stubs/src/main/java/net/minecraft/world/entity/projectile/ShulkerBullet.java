// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ShulkerBullet: a shulker bullet with its target and axis.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class ShulkerBullet extends Projectile {
    private Entity finalTarget;
    private Direction.Axis axis;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    public ShulkerBullet(Level level, LivingEntity owner, Entity target, Direction.Axis axis) {
        this(EntityTypes.SHULKER_BULLET, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getY() + owner.getBbHeight() / 2.0, owner.getZ());
        this.finalTarget = target;
        this.axis = axis;
    }

    public Entity getTarget() {
        return finalTarget;
    }

    /** The bullet flies at its target (0.15 a tick, homing), hits what it flies into (onHit), and is gone once its target is. */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel) || isRemoved()) return;
        if (finalTarget == null || !finalTarget.isAlive() || finalTarget.level() != level()) {
            discard();
            return;
        }
        // The bullet flies straight at the target and never uses the axis. In Minecraft the bullet
        // steps along one axis at a time toward its target.
        Vec3 to = new Vec3(finalTarget.getX(), finalTarget.getY(0.5), finalTarget.getZ()).subtract(position());
        if (to.lengthSqr() > 1.0E-7) setDeltaMovement(to.normalize().scale(Math.min(0.15, to.length())));
        HitResult hit = hitOnTheWay();
        if (isRemoved()) return;
        setPos(hit.getType() != HitResult.Type.MISS ? hit.getLocation() : position().add(getDeltaMovement()));
    }

    @Override
    public boolean canBeHitByProjectile() {
        return true;
    }

    /**
     * A hit bullet takes ordinary damage here, unlike Minecraft, where any hit destroys it at
     * once.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    /** The entity hit takes 4 damage and levitates for 10 seconds; the bullet is spent. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity target = hit.getEntity();
        LivingEntity owner = getOwner() instanceof LivingEntity living ? living : null;
        if (level() instanceof ServerLevel server && target.hurtServer(server, damageSources().mobProjectile(this, owner), 4.0F) && target instanceof LivingEntity living)
            living.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200), this);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        discard();
    }

    /**
     * Neither the target nor the axis is saved, unlike Minecraft, which stores both.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}
