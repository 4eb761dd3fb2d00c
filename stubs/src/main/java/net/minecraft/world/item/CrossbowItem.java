// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: the crossbow; charged when it holds projectiles.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        Object projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.equals(stack.getItem().defaultComponents().get(DataComponents.CHARGED_PROJECTILES));
    }

    /** A second and a quarter, as the crossbow's enchantments change it. */
    public static int getChargeDuration(ItemStack stack, LivingEntity user) {
        return (int) Math.floor(net.minecraft.world.item.enchantment.EnchantmentHelper.modifyCrossbowChargingTime(stack, user, 1.25F) * 20.0F);
    }

    // An unloaded crossbow starts charging when the player carries ammunition it accepts (or needs none).
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack) || player.getProjectile(stack).isEmpty() && !player.hasInfiniteMaterials()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return getChargeDuration(stack, user) + 3;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.CROSSBOW;
    }
}
