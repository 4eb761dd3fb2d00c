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

    // What a projectile flies into this tick: the nearest entity the filter accepts before the first block on its way, else that block (or a miss).
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 from = projectile.position();
        Vec3 move = projectile.getDeltaMovement();
        Vec3 to = from.add(move);
        HitResult block = projectile.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (block instanceof net.minecraft.world.phys.BlockHitResult struck && block.getType() != HitResult.Type.MISS) {
            // The hit lands on the face of the block the flight enters.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(struck.getBlockPos());
            Optional<Vec3> at = box.clip(from, to);
            if (at.isPresent()) block = new net.minecraft.world.phys.BlockHitResult(at.get(), face(box, at.get(), struck.getDirection()), struck.getBlockPos(), false);
            to = block.getLocation();
        }
        EntityHitResult entity = getEntityHitResult(projectile.level(), projectile, from, to, projectile.getBoundingBox().expandTowards(move).inflate(1.0), filter);
        return entity != null ? entity : block;
    }

    private static net.minecraft.core.Direction face(net.minecraft.world.phys.AABB box, Vec3 at, net.minecraft.core.Direction otherwise) {
        if (Math.abs(at.x - box.minX) < 1.0E-7) return net.minecraft.core.Direction.WEST;
        if (Math.abs(at.x - box.maxX) < 1.0E-7) return net.minecraft.core.Direction.EAST;
        if (Math.abs(at.y - box.minY) < 1.0E-7) return net.minecraft.core.Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < 1.0E-7) return net.minecraft.core.Direction.UP;
        if (Math.abs(at.z - box.minZ) < 1.0E-7) return net.minecraft.core.Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < 1.0E-7) return net.minecraft.core.Direction.SOUTH;
        return otherwise;
    }

    // The entity whose box (grown by 0.3) the segment from-to enters first.
    public static EntityHitResult getEntityHitResult(net.minecraft.world.level.Level level, Entity projectile, Vec3 from, Vec3 to, net.minecraft.world.phys.AABB box, Predicate<Entity> filter) {
        Entity nearest = null;
        Vec3 nearestAt = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            net.minecraft.world.phys.AABB grown = entity.getBoundingBox().inflate(0.3);
            Optional<Vec3> at = grown.contains(from) ? Optional.of(from) : grown.clip(from, to);
            if (at.isEmpty() || from.distanceToSqr(at.get()) >= nearestDistance) continue;
            nearest = entity;
            nearestAt = at.get();
            nearestDistance = from.distanceToSqr(nearestAt);
        }
        return nearest == null ? null : new EntityHitResult(nearest, nearestAt);
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Item item) {
        return entity.getMainHandItem().is(item) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    /**
     * This always makes a plain Arrow and ignores power. Minecraft instead lets the ammo's arrow
     * item make the arrow, so a spectral or tipped arrow can result, and sets its base damage from
     * power.
     */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, ItemStack weapon) {
        return new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
    }
}
