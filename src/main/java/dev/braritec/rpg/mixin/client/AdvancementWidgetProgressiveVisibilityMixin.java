/*
 * Lets each advancement widget know its tab, and hides the widget when that tab reports it
 * concealed. The tab binds itself as owner when it adds the widget, and it reads completion and
 * children through ProgressiveAdvancementWidget to compute the revealed set. For concealed
 * widgets, drawing of the widget, its connection lines and its tooltip is cancelled at HEAD, and
 * isMouseOver answers false, so they can be neither seen nor hovered.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.advancement.ProgressiveAdvancementTab;
import dev.braritec.rpg.client.advancement.ProgressiveAdvancementWidget;

import java.util.List;

import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AdvancementWidget.class)
abstract class AdvancementWidgetProgressiveVisibilityMixin implements ProgressiveAdvancementWidget {
    @Shadow @Final private List<AdvancementWidget> children;
    @Shadow private AdvancementProgress progress;

    /**
     * Null until the tab's addWidget hook binds it; while it is null the widget counts as visible.
     */
    @Unique private AdvancementTab braritecRpg$owner;

    @Override
    public AdvancementTab braritecRpg$owner() {
        return braritecRpg$owner;
    }

    @Override
    public void braritecRpg$bindOwner(AdvancementTab owner) {
        braritecRpg$owner = owner;
    }

    @Override
    public boolean braritecRpg$isCompleted() {
        // A widget with no progress yet counts as not completed.
        return progress != null && progress.isDone();
    }

    @Override
    public List<AdvancementWidget> braritecRpg$children() {
        // Returns the field itself, not a copy, so the reveal walk follows the tree as vanilla
        // built it.
        return children;
    }

    @Inject(method = "extractConnectivity", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$hideConcealedConnectivity(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            boolean shadow,
            CallbackInfo callback
    ) {
        // A concealed widget's own connection lines are not drawn either.
        if (!braritecRpg$isVisible()) {
            callback.cancel();
        }
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$hideConcealedWidget(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            CallbackInfo callback
    ) {
        if (!braritecRpg$isVisible()) {
            callback.cancel();
        }
    }

    @Inject(method = "extractHover", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$hideConcealedTooltip(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            float fade,
            int mouseX,
            int mouseY,
            int screenWidth,
            CallbackInfo callback
    ) {
        if (!braritecRpg$isVisible()) {
            callback.cancel();
        }
    }

    @Inject(method = "isMouseOver", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$ignoreConcealedPointer(
            int scrollX,
            int scrollY,
            int mouseX,
            int mouseY,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Answering false keeps the tab from picking a concealed widget as hovered, which matches
        // the clearing done during refresh.
        if (!braritecRpg$isVisible()) {
            callback.setReturnValue(false);
        }
    }

    // Widgets of tabs without progressive reveal are always visible.
    private boolean braritecRpg$isVisible() {
        // The tab is asked only when it carries the progressive mixin, and the cast hands the
        // widget itself to the tab's set lookup.
        return !(braritecRpg$owner instanceof ProgressiveAdvancementTab progressive)
                || progressive.braritecRpg$isWidgetVisible((AdvancementWidget) (Object) this);
    }
}
