// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentEffectComponents: the enchantment effect component types.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public class EnchantmentEffectComponents {
    public static final DataComponentType<Object> REPAIR_WITH_XP = new DataComponentType<>("repair_with_xp");
}
