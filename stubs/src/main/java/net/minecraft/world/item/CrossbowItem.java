// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: the crossbow; charged when it holds projectiles.
package net.minecraft.world.item;

import java.util.List;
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
        net.minecraft.world.item.component.ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }

    /** A second and a quarter, as the crossbow's enchantments change it. */
    public static int getChargeDuration(ItemStack stack, LivingEntity user) {
        return (int) Math.floor(net.minecraft.world.item.enchantment.EnchantmentHelper.modifyCrossbowChargingTime(stack, user, 1.25F) * 20.0F);
    }

    // A loaded crossbow shoots what it holds; an unloaded one starts charging when the player carries ammunition it accepts (or needs none).
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            net.minecraft.world.item.component.ChargedProjectiles loaded = stack.get(DataComponents.CHARGED_PROJECTILES);
            stack.set(DataComponents.CHARGED_PROJECTILES, net.minecraft.world.item.component.ChargedProjectiles.EMPTY);
            if (level instanceof net.minecraft.server.level.ServerLevel server)
                shoot(server, player, hand, stack, loaded.itemCopies().toList(), 3.15F, 1.0F, true, null);
            return InteractionResult.CONSUME;
        }
        if (player.getProjectile(stack).isEmpty() && !player.hasInfiniteMaterials()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** How far the charge has come, 1 once the charge duration has passed. */
    private static float getPowerForTime(int ticks, ItemStack stack, LivingEntity user) {
        return Math.min(1.0F, (float) ticks / getChargeDuration(stack, user));
    }

    /** Held until fully charged, the crossbow loads. */
    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        if (!level.isClientSide() && getPowerForTime(getUseDuration(stack, user) - remainingTicks, stack, user) >= 1.0F && !isCharged(stack))
            tryLoadProjectiles(user, stack);
    }

    /** Let go once fully charged, the crossbow loads (unless it already has). */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        return getPowerForTime(getUseDuration(stack, user) - remainingTicks, stack, user) >= 1.0F && !isCharged(stack) && tryLoadProjectiles(user, stack);
    }

    /** Takes the ammunition a shot draws into the crossbow's charged projectiles. */
    private static boolean tryLoadProjectiles(LivingEntity user, ItemStack stack) {
        ItemStack ammo = user.getProjectile(stack);
        if (ammo.isEmpty() && user instanceof Player player && player.hasInfiniteMaterials()) ammo = new ItemStack(Items.ARROW);
        List<ItemStack> drawn = draw(stack, ammo, user);
        if (drawn.isEmpty()) return false;
        stack.set(DataComponents.CHARGED_PROJECTILES, net.minecraft.world.item.component.ChargedProjectiles.EMPTY.copyWithContents(drawn.stream()));
        return true;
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
