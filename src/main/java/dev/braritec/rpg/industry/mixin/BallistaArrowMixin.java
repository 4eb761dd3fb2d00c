/*
 * Routes arrows that carry ballista data through BallistaProjectiles and BallistaCommit instead of
 * vanilla flight and hit code. Each tick, beforeTick decides whether the vanilla tick may run.
 * Entity and block hits share one intercept: on the server it discards invalid bolts or commits a
 * valid shot's impact, and it always cancels vanilla hit handling.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.siege.BallistaCarrier;
import dev.braritec.rpg.industry.siege.BallistaCommit;
import dev.braritec.rpg.industry.siege.BallistaProjectiles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
abstract class BallistaArrowMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void finiteBolt(CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        BallistaCarrier carrier = (BallistaCarrier) self;
        // If beforeTick returns false, the vanilla tick is cancelled for this tick; if it returns
        // true, vanilla runs as usual. It is also called for invalid arrows, whose shot is null.
        if ((carrier.forest$ballistaShot() != null || carrier.forest$ballistaInvalid())
                && !BallistaProjectiles.beforeTick(self)) ci.cancel();
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void target(EntityHitResult hit, CallbackInfo ci) { intercept(hit, ci); }

    @Inject(method = "onHitBlock", at = @At("HEAD"), cancellable = true)
    private void cover(BlockHitResult hit, CallbackInfo ci) { intercept(hit, ci); }

    /**
     * Shared by both hit hooks, so entity and block impacts follow the same discard-or-commit
     * rule.
     */
    private void intercept(HitResult hit, CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        BallistaCarrier carrier = (BallistaCarrier) self;
        if (carrier.forest$ballistaShot() == null && !carrier.forest$ballistaInvalid()) return;
        if (self.level() instanceof ServerLevel level) {
            // Invalid bolts are discarded; only a valid shot resolves its impact.
            if (carrier.forest$ballistaInvalid() || carrier.forest$ballistaShot() == null) self.discard();
            else BallistaCommit.impact(level, self, carrier.forest$ballistaShot(), hit);
        }
        // The cancel runs on the client as well, so vanilla hit handling never runs for a tagged
        // arrow on either side.
        ci.cancel();
    }
}
