// Stand-in for Minecraft's UseDuration item model property: how long the holder has been using the item.
package net.minecraft.client.renderer.item.properties.numeric;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class UseDuration {
    public static int useDuration(ItemStack stack, LivingEntity user) {
        return user != null && user.getUseItem() == stack ? user.getTicksUsingItem() : 0;
    }
}
