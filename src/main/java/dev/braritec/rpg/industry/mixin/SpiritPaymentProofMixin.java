/*
 * When a server player is saved, appends the current seal payment id from SpiritSealProof to the
 * player's data as a UUID.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.SpiritSealProof;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class SpiritPaymentProofMixin {
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$nativeReceipt(ValueOutput out, CallbackInfo ci) {
        // The key is written only when a payment id is present. With no current payment, the saved
        // data has no such key.
        SpiritSealProof.current((ServerPlayer) (Object) this).ifPresent(id ->
                out.store("forest_spirit_seal_payment", UUIDUtil.CODEC, id));
    }
}
