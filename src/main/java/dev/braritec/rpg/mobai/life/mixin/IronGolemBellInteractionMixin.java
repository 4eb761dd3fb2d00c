/*
 * Lets a player assign or clear an iron golem's bell guard home by sneaking and using a bell on it
 * with the main hand. On the server the assignment is toggled and the outcome is reported to the
 * player in a message. Both sides return success, so the golem's normal interaction does not run
 * for this gesture.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.BellGuardHome;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IronGolem.class)
abstract class IronGolemBellInteractionMixin {
    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void forest$bell(Player player, InteractionHand hand,
                             CallbackInfoReturnable<InteractionResult> cir) {
        // Off-hand uses, clicks without sneaking and other held items fall through to the golem's
        // usual interaction.
        if (hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown()
                && player.getItemInHand(hand).is(Items.BELL)) {
            if (player instanceof ServerPlayer serverPlayer) {
                var outcome = BellGuardHome.toggle(serverPlayer,
                        (IronGolem) (Object) this);
                BellGuardHome.message(serverPlayer, outcome);
            }
            cir.setReturnValue(InteractionResult.SUCCESS);
        }
    }
}
