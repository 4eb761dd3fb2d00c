// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: the trident.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /**
     * A trident drawn for 10 ticks or more is let go. One with riptide (getTridentSpinAttackStrength) goes only in water or
     * rain, with its thrower: it wears by one (never breaking) and flings the thrower along its look by its strength, lifted
     * off the ground; any other is thrown where the thrower looks, wearing by one, and leaves the thrower's hand.
     */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        if (getUseDuration(stack, user) - remainingTicks < 10) return false;
        float spin = net.minecraft.world.item.enchantment.EnchantmentHelper.getTridentSpinAttackStrength(stack, user);
        if (spin > 0.0F && !user.isInWaterOrRain()) return false;
        if (spin > 0.0F) {
            if (user instanceof Player player) {
                stack.hurtWithoutBreaking(1, player);
                player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(this));
            }
            net.minecraft.world.phys.Vec3 fling = user.getLookAngle().scale(spin);
            user.push(fling.x, fling.y, fling.z);
            if (user.onGround()) user.move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0.0, 1.2, 0.0));
            return true;
        }
        if (spin == 0.0F && level instanceof net.minecraft.server.level.ServerLevel server) {
            stack.hurtAndBreak(1, user, user.getUsedItemHand());
            if (stack.isEmpty()) return true;
            net.minecraft.world.phys.Vec3 look = user.getLookAngle();
            net.minecraft.world.entity.projectile.Projectile.spawnProjectileUsingShoot(
                    new net.minecraft.world.entity.projectile.arrow.ThrownTrident(server, user, stack.copyWithCount(1)), server, stack, look.x, look.y, look.z, 2.5F, 1.0F);
            if (!(user instanceof Player player && player.hasInfiniteMaterials())) stack.shrink(1);
        }
        return true;
    }
}
