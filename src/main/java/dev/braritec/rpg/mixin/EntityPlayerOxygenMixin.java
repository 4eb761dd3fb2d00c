/*
 * Lets PlayerOxygenRules set every entity's maximum air supply from the vanilla value and whether
 * the entity is a player.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.survival.PlayerOxygenRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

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
}
