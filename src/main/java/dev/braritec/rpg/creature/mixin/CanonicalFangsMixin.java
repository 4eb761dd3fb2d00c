/*
 * Puts evoker fangs tagged forest_canonical_fangs under CanonicalFangs' control, while untagged
 * fangs keep vanilla behavior. On each server tick, a tagged fang that CanonicalFangs no longer
 * reports as active is removed before any vanilla tick logic runs. When a tagged fang tries to
 * hurt a target, CanonicalFangs first decides whether the hit happens at all, then supplies the
 * amount passed to hurtServer. Every hook checks the tag itself, so a fang is governed only while
 * it carries that tag.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.bestiary.CanonicalFangs;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.EvokerFangs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EvokerFangs.class)
abstract class CanonicalFangsMixin {
    /** Server side, tagged fangs that are no longer active are discarded before ticking. */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void forest$finiteAuthority(CallbackInfo ci) {
        EvokerFangs fang = (EvokerFangs) (Object) this;
        // Removal is decided only on the server; the client side never runs this discard.
        if (!fang.level().isClientSide()
                && fang.entityTags().contains("forest_canonical_fangs")
                && !CanonicalFangs.active(fang)) {
            fang.discard();
            // Cancelling keeps vanilla tick from running on a fang that has just been discarded.
            ci.cancel();
        }
    }

    /** Tagged fangs only hit targets that CanonicalFangs permits. */
    @Inject(method = "dealDamageTo", at = @At("HEAD"), cancellable = true)
    private void forest$actualPermission(LivingEntity target, CallbackInfo ci) {
        EvokerFangs fang = (EvokerFangs) (Object) this;
        if (fang.entityTags().contains("forest_canonical_fangs")
                && !CanonicalFangs.mayHit(fang, target)) {
            // Cancelling at HEAD skips the whole damage step, including the hurtServer call, so a
            // refused target takes nothing.
            ci.cancel();
        }
    }

    /** Tagged fangs deal the damage computed by CanonicalFangs at the moment of the hurt call. */
    @ModifyArg(method = "dealDamageTo", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            index = 2)
    private float forest$singleAttributeDamage(float base) {
        EvokerFangs fang = (EvokerFangs) (Object) this;
        // Index 2 is hurtServer's float amount, so only the damage changes while the level and
        // damage source stay vanilla.
        return fang.entityTags().contains("forest_canonical_fangs") ? CanonicalFangs.damage(fang, base) : base;
    }
}
