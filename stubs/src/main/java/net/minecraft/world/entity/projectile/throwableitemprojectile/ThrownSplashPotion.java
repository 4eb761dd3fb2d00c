// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion: a thrown potion.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownSplashPotion extends AbstractThrownPotion {
    public ThrownSplashPotion(EntityType<? extends ThrownSplashPotion> type, Level level) {
        super(type, level);
    }

    public ThrownSplashPotion(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityTypes.SPLASH_POTION, level, x, y, z, stack);
    }

    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityTypes.SPLASH_POTION, level, owner, stack);
    }
}
