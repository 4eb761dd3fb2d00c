// Stand-in for Minecraft's net.minecraft.world.item.BowItem: the bow.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        ItemStack ammo = user.getProjectile(stack);
        if (ammo.isEmpty()) return false;
        float power = getPowerForTime(getUseDuration(stack, user) - remainingTicks);
        if (power < 0.1F) return false;
        List<ItemStack> projectiles = draw(stack, ammo, user);
        return !projectiles.isEmpty();
    }

    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        return Math.min((seconds * seconds + seconds * 2.0F) / 3.0F, 1.0F);
    }
}
