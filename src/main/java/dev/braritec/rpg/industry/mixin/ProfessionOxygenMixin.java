/*
 * Gives server players a navigation-based chance to keep their air on a breathing tick, by
 * replacing vanilla's reduced value with the incoming air when the roll succeeds.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class ProfessionOxygenMixin {
    /**
     * Injected at RETURN so vanilla's result is known; if the result is not below air, nothing was
     * lost and no roll is made. For example, a bonus of 2500 under the cap succeeds whenever
     * nextInt(10000) is below 2500, a quarter of the time.
     */
    @Inject(method = "decreaseAirSupply", at = @At("RETURN"), cancellable = true)
    private void forest$dive(int air, CallbackInfoReturnable<Integer> ci) {
        // Chance out of 10000, capped by the config, to keep the air that would have been lost.
        if ((Object) this instanceof ServerPlayer p && ProfessionWork.ready() && ci.getReturnValueI() < air && p.getRandom().nextInt(10000) < Math.min(ProfessionConfig.get(p.level().getServer()).savingsCap(), ProfessionWork.bonus(p, Profession.NAVIGATION)))
            ci.setReturnValue(air);
    }
}
