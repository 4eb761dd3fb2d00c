/*
 * Adds reference panels and a caption to the brewing stand screen. After init, the panels are
 * installed from the screen's position and width and registered as renderable widgets. After the
 * background is drawn, the caption is added.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.ui.BrewingReferencePanels;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.BrewingStandScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.BrewingStandMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BrewingStandScreen.class)
abstract class BrewingReferenceScreenMixin extends AbstractContainerScreen<
    BrewingStandMenu
> {
    /**
     * This constructor exists only to satisfy the extends clause, which gives direct access to the
     * screen's protected fields.
     */
    protected BrewingReferenceScreenMixin(
        BrewingStandMenu menu,
        Inventory inventory,
        Component title
    ) {
        super(menu, inventory, title);
    }

    /**
     * TAIL runs after vanilla init has set leftPos and topPos. init can run more than once per
     * screen, for example on resize, so install is called again each time.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void forest$reference(CallbackInfo ci) {
        BrewingReferencePanels.install(
            minecraft,
            this,
            leftPos,
            topPos,
            imageWidth,
            widget -> addRenderableWidget(widget)
        );
    }

    /**
     * TAIL draws the caption over the finished background.
     */
    @Inject(method = "extractBackground", at = @At("TAIL"))
    private void forest$caption(
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        float partialTick,
        CallbackInfo ci
    ) {
        BrewingReferencePanels.caption(
            this,
            graphics,
            font,
            topPos
        );
    }
}
