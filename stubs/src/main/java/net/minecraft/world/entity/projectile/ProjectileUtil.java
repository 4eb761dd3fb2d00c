// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: helpers to find what a projectile or a look hits.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    // What the viewer looks at within range: the nearest entity the filter accepts before the first block, else that block (or a miss).
    public static HitResult getHitResultOnViewVector(Entity viewer, Predicate<Entity> filter, double range) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 view = viewer.getViewVector(1.0F).scale(range);
        Vec3 end = eye.add(view);
        HitResult block = viewer.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        Entity nearest = null;
        Vec3 nearestAt = null;
        double nearestDistance = eye.distanceToSqr(end);
        for (Entity entity : viewer.level().getEntities(viewer, viewer.getBoundingBox().expandTowards(view).inflate(1.0), filter)) {
            Optional<Vec3> at = entity.getBoundingBox().clip(eye, end);
            if (at.isEmpty() || eye.distanceToSqr(at.get()) >= nearestDistance) continue;
            nearest = entity;
            nearestAt = at.get();
            nearestDistance = eye.distanceToSqr(nearestAt);
        }
        return nearest != null ? new EntityHitResult(nearest, nearestAt) : block;
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Item item) {
        return entity.getMainHandItem().is(item) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, ItemStack weapon) {
        return new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
    }
}
