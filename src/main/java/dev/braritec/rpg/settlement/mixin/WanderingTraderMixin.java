/*
 * Gives each wandering trader an integer region marker that survives saving and loading, and lets
 * the wandering service claim a player's right-click before the trader's own interaction runs.
 * Other code reads and sets the marker through the WanderingVisit.Holder methods. The value -1
 * means no region and is never written to save data.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.WanderingService;
import dev.braritec.rpg.settlement.WanderingVisit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a saved caravan region marker to the wanderer and lets the wandering
 * service take over the interaction when it handles it.
 */
@Mixin(WanderingTrader.class)
abstract class WanderingTraderMixin implements WanderingVisit.Holder {
    @Unique private int forest$region = -1;

    @Override public int forest$region() { return forest$region; }
    @Override public void forest$region(int region) { forest$region = region; }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void save(ValueOutput output, CallbackInfo call) {
        if (forest$region >= 0) {
            output.putInt("forest_caravan_region", forest$region);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void read(ValueInput input, CallbackInfo call) {
        // A save without the key loads as -1, the unassigned value.
        forest$region = input.getIntOr("forest_caravan_region", -1);
    }

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void interact(Player player, InteractionHand hand,
                          CallbackInfoReturnable<InteractionResult> callback) {
        // When the service reports the click as handled, setting SUCCESS cancels the rest of the
        // vanilla interaction; when it returns false, or the player is not server-side, vanilla
        // runs unchanged.
        if (player instanceof ServerPlayer serverPlayer
            && WanderingService.interact(serverPlayer, (WanderingTrader) (Object) this, hand)) {
            callback.setReturnValue(InteractionResult.SUCCESS);
        }
    }
}
