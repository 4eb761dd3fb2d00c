/*
 * After vanilla fills a witch render state, sets the throw flag and swaps the held item for the
 * witch's throw preview. Both run on every frame's extraction.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.WitchThrowPose;
import dev.braritec.rpg.mobai.life.WitchThrowPreparation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.WitchRenderer;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitchRenderer.class)
abstract class WitchThrowRendererMixin {
    @Inject(method = "extractRenderState("
            + "Lnet/minecraft/world/entity/monster/Witch;"
            + "Lnet/minecraft/client/renderer/entity/state/WitchRenderState;"
            + "F)V", at = @At("TAIL"))
    private void forest$preview(Witch witch, WitchRenderState state,
            float partial, CallbackInfo ci) {
        // The witch is cast to WitchThrowPreparation.Carrier, so every Witch is assumed to carry
        // that interface. An empty stack means no throw is pending.
        ItemStack preview = ((WitchThrowPreparation.Carrier) witch)
                .forest$throwPreview();
        // Drinking takes precedence: while a potion is being drunk the flag is written false, so
        // the vanilla drinking pose and item remain.
        boolean preparing = !witch.isDrinkingPotion() && !preview.isEmpty();
        ((WitchThrowPose) state).forest$preparingThrow(preparing);
        if (preparing) {
            // The preview is resolved into the state's held-item slot with the GROUND display
            // context, replacing whatever vanilla extracted there.
            Minecraft.getInstance().getItemModelResolver().updateForLiving(
                    state.heldItem, preview, ItemDisplayContext.GROUND, witch);
            // Marking the item held but not a potion makes the item layer draw it, and makes
            // WitchThrowItemPoseMixin's throw transform apply instead of the potion handling.
            state.isHoldingItem = true;
            state.isHoldingPotion = false;
        }
    }
}
