// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: the crossbow; charged when it holds projectiles.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        Object projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.equals(stack.getItem().defaultComponents().get(DataComponents.CHARGED_PROJECTILES));
    }

    public static int getChargeDuration(ItemStack stack, LivingEntity user) {
        return 25;
    }
}
