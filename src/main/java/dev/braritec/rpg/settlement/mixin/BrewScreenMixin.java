/*
 * Adds a notebook button to the brewing stand screen once any container screen finishes init.
 * Pressing it sends inventory button click 61 for the open menu's id, which BrewMenuMixin handles
 * on the server. Other container screens return before anything is added.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.brewing.BrewService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
abstract class BrewScreenMixin extends Screen {
    @Shadow protected int leftPos;
    @Shadow protected int topPos;

    /**
     * Needed only so the class compiles against Screen's constructor.
     */
    protected BrewScreenMixin(Component title) { super(title); }

    @Inject(method = "init", at = @At("TAIL"))
    private void notebook(CallbackInfo info) {
        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) (Object) this).getMenu();
        // Every container screen runs this hook, so all menu types other than the brewing stand
        // stop here.
        if (!(menu instanceof BrewingStandMenu)) return;
        // The button sits at offset 2,47 from the screen's top-left corner and is 54 by 12 pixels,
        // with its label and tooltip taken from BrewService.text.
        this.addRenderableWidget(Button.builder(BrewService.text("button"), press -> {
            Minecraft mc = Minecraft.getInstance();
            // When gameMode is null, the press does nothing.
            if (mc.gameMode != null) mc.gameMode.handleInventoryButtonClick(menu.containerId, 61);
        }).bounds(this.leftPos + 2, this.topPos + 47, 54, 12)
                .tooltip(Tooltip.create(BrewService.text("button_help"))).build());
    }
}
