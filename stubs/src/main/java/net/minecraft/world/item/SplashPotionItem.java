// Stand-in for Minecraft's net.minecraft.world.item.SplashPotionItem: a splash potion, thrown when used.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SplashPotionItem extends Item {
    public SplashPotionItem(Item.Properties properties) {
        super(properties);
    }

    /** The potion is thrown along the player's look, 20 degrees up, at 0.5 a tick; one is used up. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            Vec3 direction = Entity.calculateViewVector(player.getXRot() - 20.0F, player.getYRot());
            Projectile.spawnProjectileUsingShoot(new ThrownSplashPotion(server, player, stack), server, stack, direction.x, direction.y, direction.z, 0.5F, 1.0F);
        }
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
