// Stand-in for Minecraft's net.minecraft.world.item.BowItem: the bow, drawn while in use and shot on release.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    // Drawing starts when the player carries ammunition the bow accepts (or needs none).
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.getProjectile(player.getItemInHand(hand)).isEmpty() && !player.hasInfiniteMaterials()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        ItemStack ammo = user.getProjectile(stack);
        if (ammo.isEmpty()) return false;
        float power = getPowerForTime(getUseDuration(stack, user) - remainingTicks);
        if (power < 0.1F) return false;
        List<ItemStack> projectiles = draw(stack, ammo, user);
        if (projectiles.isEmpty()) return false;
        // Unlike Minecraft, whose bow fires only for players and then plays the shooting sound and
        // records a use statistic, this stub shoots for any user and does neither.
        if (level instanceof net.minecraft.server.level.ServerLevel server) shoot(server, user, user.getUsedItemHand(), stack, projectiles, power * 3.0F, 1.0F, power == 1.0F, null);
        return true;
    }

    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        return Math.min((seconds * seconds + seconds * 2.0F) / 3.0F, 1.0F);
    }
}
