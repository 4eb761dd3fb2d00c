// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile: a thrown projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
    }

    protected void applyInertia() {
        float inertia = isInWater() ? 0.8F : 0.99F;
        setDeltaMovement(getDeltaMovement().scale(inertia));
    }
}
