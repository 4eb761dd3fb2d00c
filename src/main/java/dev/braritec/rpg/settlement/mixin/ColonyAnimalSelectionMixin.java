/*
 * Lets ColonyRuntime take over player clicks on any mob before vanilla interaction runs. A
 * non-PASS result from ColonyRuntime.selectionEntity becomes the interaction result. PASS leaves
 * vanilla handling untouched.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
abstract class ColonyAnimalSelectionMixin {
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void authorizedLivestock(Player player, InteractionHand hand, Vec3 location, CallbackInfoReturnable<InteractionResult> ci) {
        if (player instanceof ServerPlayer sp) {
            var result = ColonyRuntime.selectionEntity(sp, (Mob)(Object)this, hand);
            // Setting the value at HEAD skips the whole of Mob.interact, including leash handling
            // and the subclass's mobInteract. That is why PASS has to be returned for clicks the
            // colony does not claim.
            if (result != InteractionResult.PASS) ci.setReturnValue(result);
        }
    }
}
