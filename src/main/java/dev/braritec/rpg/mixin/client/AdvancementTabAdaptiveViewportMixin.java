/*
 * Swaps the fixed advancement viewport size written into AdvancementTab for the size reported by
 * its screen. Each injector replaces one integer literal in one method: 234 and 113 become the
 * inside width and height, and the centre and tile counts derived from them are recomputed. The
 * two helpers at the end fall back to 234 and 113, so a screen without AdvancementPanelViewport
 * keeps the vanilla numbers. require = 1 makes mixin application fail if a literal is not found.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.advancement.AdvancementPanelViewport;

import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(AdvancementTab.class)
abstract class AdvancementTabAdaptiveViewportMixin {
    @Shadow @Final private AdvancementsScreen screen;

    @ModifyConstant(method = "tick", constant = @Constant(intValue = 234), require = 1)
    private int braritecRpg$tickWidth(int vanilla) {
        return braritecRpg$insideWidth();
    }

    @ModifyConstant(method = "tick", constant = @Constant(intValue = 113), require = 1)
    private int braritecRpg$tickHeight(int vanilla) {
        return braritecRpg$insideHeight();
    }

    /**
     * 117 and 56 are half the default size in integer division (234 / 2 and 113 / 2), so halving
     * the adaptive size keeps the same relation. With the fallback, these return exactly 117 and
     * 56.
     */
    @ModifyConstant(method = "extractContents", constant = @Constant(intValue = 117), require = 1)
    private int braritecRpg$centerX(int vanilla) {
        return braritecRpg$insideWidth() / 2;
    }

    @ModifyConstant(method = "extractContents", constant = @Constant(intValue = 56), require = 1)
    private int braritecRpg$centerY(int vanilla) {
        return braritecRpg$insideHeight() / 2;
    }

    @ModifyConstant(method = "extractContents", constant = @Constant(intValue = 234), require = 1)
    private int braritecRpg$scissorWidth(int vanilla) {
        return braritecRpg$insideWidth();
    }

    @ModifyConstant(method = "extractContents", constant = @Constant(intValue = 113), require = 1)
    private int braritecRpg$scissorHeight(int vanilla) {
        return braritecRpg$insideHeight();
    }

    /**
     * Counts columns of 16-pixel background tiles, plus one to cover a partial tile. The fallback
     * width gives 234 / 16 + 1 = 15, matching the replaced literal, and a width of 300 would give
     * 19.
     */
    @ModifyConstant(method = "extractContents", constant = @Constant(intValue = 15), require = 1)
    private int braritecRpg$backgroundColumns(int vanilla) {
        return braritecRpg$insideWidth() / 16 + 1;
    }

    /**
     * The same rule applies to rows: 113 / 16 + 1 = 8.
     */
    @ModifyConstant(method = "extractContents", constant = @Constant(intValue = 8), require = 1)
    private int braritecRpg$backgroundRows(int vanilla) {
        return braritecRpg$insideHeight() / 16 + 1;
    }

    /**
     * The tooltip shade, scroll clamping and scroll-ability checks all use the same size, so
     * scrolling limits match the drawn area.
     */
    @ModifyConstant(method = "extractTooltips", constant = @Constant(intValue = 234), require = 1)
    private int braritecRpg$tooltipShadeWidth(int vanilla) {
        return braritecRpg$insideWidth();
    }

    @ModifyConstant(method = "extractTooltips", constant = @Constant(intValue = 113), require = 1)
    private int braritecRpg$tooltipShadeHeight(int vanilla) {
        return braritecRpg$insideHeight();
    }

    @ModifyConstant(method = "scroll", constant = @Constant(intValue = 234), require = 1)
    private int braritecRpg$scrollWidth(int vanilla) {
        return braritecRpg$insideWidth();
    }

    @ModifyConstant(method = "scroll", constant = @Constant(intValue = 113), require = 1)
    private int braritecRpg$scrollHeight(int vanilla) {
        return braritecRpg$insideHeight();
    }

    @ModifyConstant(method = "canScrollHorizontally", constant = @Constant(intValue = 234), require = 1)
    private int braritecRpg$canScrollWidth(int vanilla) {
        return braritecRpg$insideWidth();
    }

    @ModifyConstant(method = "canScrollVertically", constant = @Constant(intValue = 113), require = 1)
    private int braritecRpg$canScrollHeight(int vanilla) {
        return braritecRpg$insideHeight();
    }

    // Falls back to the vanilla viewport size when the screen has no adaptive panel.
    @Unique
    private int braritecRpg$insideWidth() {
        return screen instanceof AdvancementPanelViewport viewport ? viewport.braritecRpg$insideWidth() : 234;
    }

    /**
     * Like the width helper, this reads the screen field on every call, so a changed viewport
     * applies on the next call.
     */
    @Unique
    private int braritecRpg$insideHeight() {
        return screen instanceof AdvancementPanelViewport viewport ? viewport.braritecRpg$insideHeight() : 113;
    }
}
