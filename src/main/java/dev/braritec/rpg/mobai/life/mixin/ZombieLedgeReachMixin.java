/*
 * Widens Mob.isWithinMeleeAttackRange for adult zombies, and only ever turns a false result into
 * true. When vanilla reports that a player is out of reach, the hook checks whether the zombie
 * stands at most about half a block above the player's hitbox. If it does, the reach test runs
 * again with the attack box stretched downward by that amount. The target hitbox comes from
 * MeleeHitboxAccess and the boxes from the shadowed getAttackBoundingBox, so horizontal reach
 * stays as vanilla computes it.
 */
package dev.braritec.rpg.mobai.life.mixin;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A grown zombie standing on a small ledge may hit a player just below it. The attack box only
 * extends downward; horizontal zombie reach remains vanilla.
 */
@Mixin(Mob.class)
abstract class ZombieLedgeReachMixin {
    @Shadow @Final private static double DEFAULT_ATTACK_REACH;

    @Shadow protected abstract AABB getAttackBoundingBox(double effectiveMaxRange);

    @Inject(method = "isWithinMeleeAttackRange", at = @At("RETURN"), cancellable = true)
    private void forest$shallowLedge(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // A hit that vanilla already allows is kept as it is.
        if (cir.getReturnValueZ()) return;
        Mob self = (Mob) (Object) this;
        if (!(self instanceof Zombie zombie) || zombie.isBaby()
                || !(target instanceof Player player) || player.isCreative() || player.isSpectator()
                || !self.onGround() || !target.onGround() || self.isPassenger() || self.isVehicle()
                || !self.isAlive() || !target.isAlive()) {
            return;
        }

        AABB hitbox = ((MeleeHitboxAccess) target).forest$attackHitbox();
        // Gap from the top of the target hitbox to the zombie's feet. For example, feet at 65.0
        // and a hitbox top at 64.6 give 0.4, which passes; a negative gap means the two overlap
        // vertically and vanilla's answer stands.
        double gap = self.getBoundingBox().minY - hitbox.maxY;
        if (gap < 0.0 || gap > 0.5001) return;

        // With no attack range on the active item, the shadowed default reach is used and there is
        // no minimum.
        AttackRange range = self.getActiveItem().get(DataComponents.ATTACK_RANGE);
        double max = range == null ? DEFAULT_ATTACK_REACH : range.effectiveMaxRange(self);
        double min = range == null ? 0.0 : range.effectiveMinRange(self);
        // A negative y in expandTowards grows only the box's bottom, by the same 0.5001 allowed
        // for the gap.
        boolean reaches = getAttackBoundingBox(max).expandTowards(0.0, -0.5001, 0.0).intersects(hitbox);
        // A positive minimum range applies the same downward stretch, and a target inside that
        // smaller box is refused as too close.
        boolean tooClose = min > 0.0 && getAttackBoundingBox(min).expandTowards(0.0, -0.5001, 0.0).intersects(hitbox);
        if (reaches && !tooClose) cir.setReturnValue(true);
    }
}
