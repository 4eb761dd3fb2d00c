/*
 * Tints the decorated pot's model parts as each one is submitted for drawing, based on pigment
 * data in the pot's decorations. The wrapped submitModelPart call passes the part being drawn, and
 * the handler also receives the arguments of the enclosing submit call, which carry the
 * PotDecorations. Side faces take their colour from the dyed colour of the matching sherd. The
 * neck, top and bottom take a rim colour picked by the decorations' finish. Every chosen colour
 * goes through forest$color before the original call goes ahead.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.industry.archaeology.PotteryCatalog;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.DecoratedPotRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.block.entity.PotDecorations;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Tints the pot's per-face and rim model parts from pigment data. */
@Mixin(DecoratedPotRenderer.class)
abstract class PotteryRenderMixin {
    /**
     * The parts are compared by reference against the part being drawn, so these shadows must name
     * the same instances the renderer submits.
     */
    @Shadow @Final private ModelPart neck;
    @Shadow @Final private ModelPart top;
    @Shadow @Final private ModelPart bottom;
    @Shadow @Final private ModelPart frontSide;
    @Shadow @Final private ModelPart rightSide;
    @Shadow @Final private ModelPart backSide;
    @Shadow @Final private ModelPart leftSide;
    /**
     * RGB rim colours indexed by the finish value; index 0 is never read, because the finish > 0
     * check leaves the vanilla colour in place.
     */
    @Unique private static final int[] forest$rims = { 0xFFFFFF, 0xFFE39C, 0xABDCC5, 0xA4CFED, 0xE6DCC8, 0xD6B5EE };

    /**
     * Handler parameters are the wrapped call's receiver and arguments, then the Operation, then
     * the captured arguments of the enclosing submit method.
     */
    @WrapOperation(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IILnet/minecraft/world/level/block/entity/PotDecorations;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModelPart(Lnet/minecraft/client/model/geom/ModelPart;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IILnet/minecraft/client/renderer/texture/UvMapping;II)V"))
    private void forest$pigment(SubmitNodeCollector collector, ModelPart part, PoseStack pose, RenderType type,
            int light, int overlay, UvMapping sprite, int color, int outline, Operation<Void> original,
            PoseStack matrices, SubmitNodeCollector nodes, int dropLight, int overlay2, PotDecorations decorations, int outline2) {
        // Maps the four sides to face indices 0 to 3 (front, right, back, left) and every other
        // part to -1.
        int face = part == this.frontSide ? 0 : part == this.rightSide ? 1 : part == this.backSide ? 2 : part == this.leftSide ? 3 : -1;
        if (face >= 0) {
            // side(...) yields an optional sherd stack; a missing sherd or a sherd with no
            // DYED_COLOR component gives null, and the colour is left as passed.
            DyedItemColor pigment = PotteryCatalog.side(decorations, face).map(sherd -> sherd.get(DataComponents.DYED_COLOR)).orElse(null);
            if (pigment != null) color = forest$color(pigment.rgb());
        } else if (part == this.neck || part == this.top || part == this.bottom) {
            int finish = PotteryCatalog.finish(decorations);
            if (finish > 0) color = forest$color(forest$rims[finish]);
        }
        // Always forwards the call, so every part is still drawn, with either the vanilla colour
        // or the replaced one.
        original.call(collector, part, pose, type, light, overlay, sprite, color, outline);
    }

    @Unique
    private static int forest$color(int rgb) {
        // Each channel is divided by its own fixed divisor, so equal channels come out unequal;
        // for example 0xFFFFFF gives 1.7, 2.83 and 3.92.
        float red = ((rgb >> 16) & 0xFF) / 150f;
        float green = ((rgb >> 8) & 0xFF) / 90f;
        float blue = (rgb & 0xFF) / 65f;
        // The channels are scaled so the largest one reaches 255, but only when it is above 1.
        // Because max is at least 1.0, dark inputs are not brightened, and 0x000000 stays black.
        float max = Math.max(1.0F, Math.max(red, Math.max(green, blue)));
        // Alpha is forced to opaque. Continuing 0xFFFFFF: 0.433*255 rounds to 111, 0.722*255 to
        // 184, and blue is 255, giving 0xFF6FB8FF. Any grey gives the same result.
        return 0xFF000000 | (Math.round(red / max * 255) << 16) | (Math.round(green / max * 255) << 8) | Math.round(blue / max * 255);
    }
}
