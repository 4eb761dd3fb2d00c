/*
 * An effect another player's action gives to a player goes through
 * NewPlayerPvpProtectionService.allowIncomingEffect first; a refused harmful effect is not added.
 * Effects with no source entity are left to vanilla.
 */
package dev.braritec.rpg.pvp.mixin;

import dev.braritec.rpg.pvp.NewPlayerPvpProtectionService;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class NewPlayerEffectMixin {
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void braritecRpg$protectNewPlayer(MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> callback) {
        if (source != null && !NewPlayerPvpProtectionService.allowIncomingEffect((LivingEntity) (Object) this, effect, source))
            callback.setReturnValue(false);
    }
}
