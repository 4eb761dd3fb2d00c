/*
 * Makes a widget's hover tooltip use the inside height of its tab's screen in place of the 113
 * literal in extractHover.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.advancement.AdvancementPanelViewport;
import dev.braritec.rpg.client.advancement.ProgressiveAdvancementWidget;

import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(AdvancementWidget.class)
abstract class AdvancementWidgetAdaptiveTooltipMixin {
    @ModifyConstant(method = "extractHover", constant = @Constant(intValue = 113), require = 1)
    private int braritecRpg$tooltipViewportHeight(int vanilla) {
        AdvancementTab owner = ((ProgressiveAdvancementWidget) this).braritecRpg$owner();
        // If the widget has no owner yet (one is bound only when a tab adds it) or the screen is
        // not adaptive, the literal is kept.
        return owner != null && owner.getScreen() instanceof AdvancementPanelViewport viewport
                ? viewport.braritecRpg$insideHeight()
                : vanilla;
    }
}
