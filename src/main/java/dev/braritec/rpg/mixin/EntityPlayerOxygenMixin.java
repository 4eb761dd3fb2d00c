/*
 * Lets PlayerOxygenRules set every entity's maximum air supply from the vanilla value and whether
 * the entity is a player. On the server, UnderwaterDoorBreathingFix also counts a player's eyes as
 * in water when a door at eye level is surrounded by water, so breathing there runs down air.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.survival.PlayerOxygenRules;
import dev.braritec.rpg.survival.UnderwaterDoorBreathingFix;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class EntityPlayerOxygenMixin {
    /**
     * Applied at RETURN to all entities, not only players; non-players still pass through
     * maximumAirSupply, with the flag set to false.
     */
    @Inject(method = "getMaxAirSupply()I", at = @At("RETURN"), cancellable = true)
    private void braritec$playerOxygenCapacity(CallbackInfoReturnable<Integer> callback) {
        callback.setReturnValue(PlayerOxygenRules.maximumAirSupply(
            (Object) this instanceof Player, callback.getReturnValueI()
        ));
    }

    @Inject(method = "isEyeInFluid", at = @At("RETURN"), cancellable = true)
    private void braritec$doorPocketBreathing(TagKey<Fluid> fluid, CallbackInfoReturnable<Boolean> callback) {
        if ((Object) this instanceof LivingEntity living && !living.level().isClientSide())
            callback.setReturnValue(UnderwaterDoorBreathingFix.countsAsEyesInWater(living, fluid, callback.getReturnValueZ()));
    }
}
