// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile: a thrown projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    /** The thrown projectile hits what it flies into (onHit), else moves on, slowed by the air (or water) and pulled down by gravity (0.03). */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 movement = getDeltaMovement();
        HitResult hit = level() instanceof ServerLevel ? hitOnTheWay() : null;
        if (isRemoved()) return;
        Vec3 next = hit != null && hit.getType() != HitResult.Type.MISS ? hit.getLocation() : position().add(movement);
        setPos(next);
        applyInertia();
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().subtract(0.0, 0.03, 0.0));
    }

    protected void applyInertia() {
        float inertia = isInWater() ? 0.8F : 0.99F;
        setDeltaMovement(getDeltaMovement().scale(inertia));
    }
}
