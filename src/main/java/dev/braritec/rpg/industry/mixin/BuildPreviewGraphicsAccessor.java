/*
 * Exposes GuiGraphicsExtractor's guiRenderState field through a generated getter; callers cast a
 * GuiGraphicsExtractor to this interface to read it.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface BuildPreviewGraphicsAccessor {
    @Accessor("guiRenderState")
    GuiRenderState forest$previewRenderState();
}
