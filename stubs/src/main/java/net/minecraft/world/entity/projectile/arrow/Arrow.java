// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.Arrow: a plain arrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z, ItemStack stack, ItemStack weapon) {
        super(EntityTypes.ARROW, x, y, z, level, stack, weapon);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack stack, ItemStack weapon) {
        super(EntityTypes.ARROW, owner, level, stack, weapon);
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * No effects reach the target here, unlike Minecraft, where a tipped arrow's potion contents
     * are applied.
     */
    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
    }
}
