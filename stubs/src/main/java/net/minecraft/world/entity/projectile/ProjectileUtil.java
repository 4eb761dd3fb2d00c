// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: helpers to find what a projectile or a look hits.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnViewVector(Entity viewer, Predicate<Entity> filter, double range) {
        return null;
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Item item) {
        return entity.getMainHandItem().is(item) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, ItemStack weapon) {
        return new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
    }
}
