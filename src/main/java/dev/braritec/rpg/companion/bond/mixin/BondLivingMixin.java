/*
 * Lets BondService rule on every living entity's damage, death and effects. A hit can be refused
 * before vanilla runs, and its outcome is reported afterwards. A death can be cancelled on the
 * server, and an effect can be rejected outright.
 */
package dev.braritec.rpg.companion.bond.mixin;

import dev.braritec.rpg.companion.bond.BondService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LivingEntity.class, priority = 2200)
abstract class BondLivingMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void forest$before(final ServerLevel level, final DamageSource source, final float amount, final CallbackInfoReturnable<Boolean> cir) {
        if (!BondService.allowDamage((LivingEntity) (Object) this, source)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void forest$after(final ServerLevel level, final DamageSource source, final float amount, final CallbackInfoReturnable<Boolean> cir) {
        BondService.damage((LivingEntity) (Object) this, source, cir.getReturnValueZ());
    }

    @Inject(method = "die", at = @At("HEAD"), cancellable = true)
    private void forest$die(final DamageSource source, final CallbackInfo ci) {
        // Deaths are only intercepted on the server; when death returns true the whole vanilla
        // death sequence is skipped and the entity stays alive.
        if (!((LivingEntity) (Object) this).level().isClientSide() && BondService.death((LivingEntity) (Object) this, source)) {
            ci.cancel();
        }
    }

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void forest$effect(final MobEffectInstance effect, final Entity source, final CallbackInfoReturnable<Boolean> cir) {
        if (!BondService.allowEffect((LivingEntity) (Object) this, effect, source)) {
            cir.setReturnValue(false);
        }
    }
}
