/*
 * Blocks cube mob contact damage for cubes the adventure combat goal supports, unless the mob's
 * combat state currently marks the strike as native.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.AdventureCombatGoal;
import dev.braritec.rpg.mobai.life.LivingWorldState;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractCubeMob.class)
abstract class AdventureCubeDamageMixin {
    @Inject(method = "dealDamage", at = @At("HEAD"), cancellable = true)
    private void noUnannouncedTouch(LivingEntity target, CallbackInfo ci) {
        AbstractCubeMob cube = (AbstractCubeMob) (Object) this;
        // Unsupported cubes keep their normal touch damage. Supported cubes only let dealDamage
        // through while nativeStrike is true, so any call into dealDamage, including through the
        // invoker, lands only under that flag.
        if (AdventureCombatGoal.supports(cube)
                && !LivingWorldState.of(cube).combat.nativeStrike) ci.cancel();
    }
}
