// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.SpectralArrow: a plain entity kept in its level.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * The target is not made to glow here, unlike Minecraft.
     */
    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
    }
}
