/*
 * Hooks LivingEntityRenderer so that each living entity's render state receives its VariantKind
 * and that kind's colour after vanilla extraction. It also adjusts the model tint so custodian
 * vexes turn reddish while charging. The casts to VariantRenderData work because
 * VariantRenderDataMixin adds that interface to LivingEntityRenderState.
 */
package dev.braritec.rpg.client.creature.mixin;

import dev.braritec.rpg.client.creature.VariantRenderData;
import dev.braritec.rpg.creature.VariantKind;
import dev.braritec.rpg.creature.VariantState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Überträgt die Variante in den Render-State und tönt angreifende Custodian-Vexe rötlich. */
@Mixin(LivingEntityRenderer.class)
abstract class VariantRendererMixin {

    /**
     * Runs at TAIL, after the vanilla fields are filled. Both values are written on every
     * extraction, so nothing stale from an earlier entity survives in a reused state.
     */
    @Inject(
            method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"))
    private void forest$identity(LivingEntity mob, LivingEntityRenderState state,
                                 float partialTick, CallbackInfo ci) {
        VariantKind kind = VariantState.kind(mob);
        VariantRenderData data = (VariantRenderData) state;
        data.forest$variantKind(kind);
        data.forest$variantColor(kind.color);
    }

    /**
     * Works on the tint that was already computed and changes it only for a charging custodian
     * vex.
     */
    @Inject(method = "getModelTint", at = @At("RETURN"), cancellable = true)
    private void forest$tint(LivingEntityRenderState state, CallbackInfoReturnable<Integer> cir) {
        VariantKind kind = ((VariantRenderData) state).forest$variantKind();
        if (kind == VariantKind.CUSTODIAN_VEX
                && (Object) state instanceof VexRenderState vex
                && vex.isCharging) {
            // Multiplies each colour channel by 0xFF6666 over 255 and keeps the original alpha.
            // For example, white 0xFFFFFFFF gives red 255·255/255 = 255, and green and blue
            // 255·102/255 = 102, which makes 0xFFFF6666.
            int color = 0xFF6666;
            int original = cir.getReturnValue();
            int red = ((original >> 16) & 0xFF) * ((color >> 16) & 0xFF) / 255;
            int green = ((original >> 8) & 0xFF) * ((color >> 8) & 0xFF) / 255;
            int blue = (original & 0xFF) * (color & 0xFF) / 255;
            cir.setReturnValue((original & 0xFF000000) | (red << 16) | (green << 8) | blue);
        }
    }
}
