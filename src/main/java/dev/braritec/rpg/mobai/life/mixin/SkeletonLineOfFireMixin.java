/*
 * Changes how bow-drawing mobs behave inside RangedBowAttackGoal. The constructor hook remembers
 * the mob that owns the goal. A hook at the start of each goal tick cancels a skeleton's draw when
 * its target is gone, dead or out of sight. A hook at the end of the tick looks once per draw for
 * another skeleton in the line of fire and, if one is found, sets a short sidestep window and
 * direction that later ticks replay. Once the draw has lasted long enough with no sidestep active,
 * the mob stands still and a pose is started through LivingWorldPose.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skeleton archers only keep drawing at a visible target and step aside when another skeleton blocks the shot.
 */
@Mixin(RangedBowAttackGoal.class)
abstract class SkeletonLineOfFireMixin {
    /**
     * Owner of this goal instance, set only by the constructor hook; while it is null both tick
     * hooks do nothing.
     */
    @Unique private Mob forest$archer;
    /**
     * True once the blocker check has run for the current draw, so that check runs at most once
     * per draw.
     */
    @Unique private boolean forest$checkedDraw;
    /**
     * Game tick before which the mob keeps sidestepping; 0 means no sidestep is pending.
     */
    @Unique private long forest$strafeUntil;
    /**
     * Sideways strafe amount, +0.5 or -0.5, picked at random when a blocker is found.
     */
    @Unique private float forest$side;

    @Inject(
            method = {"<init>(Lnet/minecraft/world/entity/monster/Monster;DIF)V", "<init>(Lnet/minecraft/world/entity/Mob;DIF)V"},
            at = @At("TAIL"),
            require = 1
    )
    private void forest$captureArcher(@Coerce Mob mob, double speed, int interval, float radius, CallbackInfo ci) {
        forest$archer = mob;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void forest$requireObservedShot(CallbackInfo ci) {
        Mob mob = forest$archer;
        if (mob == null || !skeleton(mob) || !mob.isUsingItem()) return;
        LivingEntity target = mob.getTarget();
        // Cancelling the draw also clears the per-draw state, so the next draw gets a fresh
        // blocker check.
        if (target == null || !target.isAlive() || !mob.getSensing().hasLineOfSight(target)) {
            mob.stopUsingItem();
            forest$checkedDraw = false;
            forest$strafeUntil = 0L;
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$clearShot(CallbackInfo ci) {
        Mob mob = forest$archer;
        if (mob == null) return;
        LivingEntity target = mob.getTarget();
        // This reset runs for every mob using the goal, not only skeletons, whenever the draw ends
        // or the target is lost.
        if (!mob.isUsingItem() || target == null) {
            forest$checkedDraw = false;
            forest$strafeUntil = 0L;
            return;
        }
        // Mounted, carrying or sightless skeletons skip both the blocker check and the hold below.
        if (!skeleton(mob) || mob.isPassenger() || mob.isVehicle() || !mob.getSensing().hasLineOfSight(target)) return;
        if (!forest$checkedDraw && mob.getTicksUsingItem() >= 8) {
            forest$checkedDraw = true;
            Vec3 start = mob.getEyePosition();
            Vec3 end = target.getEyePosition();
            // The shot counts as blocked if any other living skeleton besides the target within
            // 3 blocks of the archer, itself visible to the archer, has a box (grown by 0.2) that
            // the eye-to-eye segment crosses.
            boolean blocked = !mob.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(3.0),
                    other -> other != mob && other != target && skeleton(other) && other.isAlive()
                            && mob.getSensing().hasLineOfSight(other)
                            && other.getBoundingBox().inflate(0.2).clip(start, end).isPresent()).isEmpty();
            if (blocked) {
                // For example, a blocker found at game time 1000 keeps the mob strafing through
                // tick 1005.
                forest$strafeUntil = mob.level().getGameTime() + 6L;
                forest$side = mob.getRandom().nextBoolean() ? 0.5F : -0.5F;
            }
        }
        // While the sidestep lasts, the hold below is skipped, so the mob keeps moving instead of
        // freezing.
        if (mob.level().getGameTime() < forest$strafeUntil) {
            mob.getMoveControl().strafe(0.0F, forest$side);
            return;
        }
        // From 12 ticks of drawing, the mob halts and pose 1 is renewed each tick to last two
        // ticks ahead.
        if (mob.getTicksUsingItem() >= 12) {
            mob.getNavigation().stop();
            mob.getMoveControl().strafe(0.0F, 0.0F);
            LivingWorldPose.begin(mob, (byte) 1, mob.level().getGameTime() + 2L);
        }
    }

    @Unique
    private static boolean skeleton(Mob mob) {
        // Matches by registry id string, so only the five listed entity types count as skeletons.
        return switch (BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString()) {
            case "minecraft:skeleton", "minecraft:stray", "minecraft:bogged", "minecraft:parched", "minecraft:wither_skeleton" -> true;
            default -> false;
        };
    }
}
