/*
 * Adds workshop controls to anvil and grindstone screens and draws the workshop tooltip each
 * frame. At the end of init it creates a budget button and, on grindstones, a mode button that
 * sends the salvage button id to the menu. At the end of extractRenderState it refreshes both
 * labels from the menu and shows the WorkshopQuote lines. A null budget button marks a screen that
 * gets no workshop extras, and rendering then does nothing.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.workshop.RecoveryAccess;
import dev.braritec.rpg.settlement.workshop.WorkshopQuote;
import dev.braritec.rpg.settlement.workshop.WorkshopTooltipPositioner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.GrindstoneMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shows workshop information on anvil and grindstone screens and, only for
 * grindstones, adds a button that toggles salvage mode.
 */
@Mixin(AbstractContainerScreen.class)
abstract class WorkshopScreenMixin extends Screen {
    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    @Unique private Button forest$budget;
    @Unique private Button forest$mode;
    /**
     * Flipped by clicking the budget button; while true the tooltip stays up without hover.
     */
    @Unique private boolean forest$pinned;

    protected WorkshopScreenMixin(Component title) { super(title); }

    @Inject(method = "init", at = @At("TAIL"))
    private void forest$controls(CallbackInfo call) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        AbstractContainerMenu menu = screen.getMenu();
        // init runs again whenever the screen is laid out again, so the previous buttons and pin
        // state are cleared before deciding whether this screen gets controls.
        forest$budget = null;
        forest$mode = null;
        forest$pinned = false;
        // Screens titled with one of these translation keys get no controls even when their menu
        // is supported.
        if (!WorkshopQuote.supported(menu) || List.of(
            "library.braritec_rpg.search",
            "atlas_field.braritec_rpg.edit_name", "atlas_field.braritec_rpg.edit_note").stream()
            .anyMatch(key -> getTitle().equals(Component.translatable(key)))) {
            return;
        }
        boolean grind = (Object) menu instanceof GrindstoneMenu;
        boolean anvil = menu instanceof AnvilMenu;
        // Anvils get a 20 by 20 "?" button at offset (182, 6); grindstones get an 82 by 12 strip
        // at (88, 59), beside the mode button at (6, 59).
        forest$budget = addRenderableWidget(Button.builder(
            anvil ? Component.literal("?") : WorkshopQuote.t("budget"),
            button -> forest$pinned = !forest$pinned)
            .bounds(leftPos + (anvil ? 182 : grind ? 88 : 6), topPos + (anvil ? 6 : grind ? 59 : 64), anvil ? 20 : grind ? 82 : 90, anvil ? 20 : grind ? 12 : 10)
            .tooltip(Tooltip.create(WorkshopQuote.t("budget")))
            .createNarration(narration -> WorkshopQuote.t("budget")).build());
        // The click goes through the standard container button call with RecoveryAccess.BUTTON;
        // the label is updated during rendering, not here.
        if (grind) forest$mode = addRenderableWidget(Button.builder(
            WorkshopQuote.t("salvage"), button -> {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, RecoveryAccess.BUTTON);
                }
            }).bounds(leftPos + 6, topPos + 59, 78, 12).build());
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void forest$render(GuiGraphicsExtractor graphics, int x, int y, float partial, CallbackInfo call) {
        if (forest$budget == null) return;
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        AbstractContainerMenu menu = screen.getMenu();
        Minecraft minecraft = Minecraft.getInstance();
        forest$budget.setMessage(menu instanceof AnvilMenu ? Component.literal("?") : WorkshopQuote.shortText(menu));
        if (forest$mode != null) {
            forest$mode.setMessage(WorkshopQuote.t(((RecoveryAccess) menu).forest$recovering() ? "normal" : "salvage"));
        }
        // On grindstones, hovering the 18 by 25 area at offset (129, 30) also shows the tooltip.
        int gauge = leftPos + 129;
        boolean attached = !(menu instanceof AnvilMenu)
            && x >= gauge && x < gauge + 18 && y >= topPos + 30 && y < topPos + 55;
        if (!forest$pinned && !forest$budget.isHoveredOrFocused() && !attached) return;
        List<Component> lines = WorkshopQuote.lines(menu, minecraft.player == null ? 0 : minecraft.player.experienceLevel);
        ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
        int lineWidth = Math.min(280, width - 18);
        for (Component line : lines) wrapped.addAll(minecraft.font.split(line, lineWidth));
        // Rows are 10 pixels high: a 200-pixel-tall screen allows (200 - 24) / 10 = 17 rows, so 16
        // wrapped lines plus a "more" line; at least 5 rows are always kept.
        int maxVisible = Math.max(5, (height - 24) / 10);
        if (wrapped.size() > maxVisible) {
            wrapped = new ArrayList<>(wrapped.subList(0, maxVisible - 1));
            wrapped.add(WorkshopQuote.t("more").getVisualOrderText());
        }
        // The tooltip is anchored 4 pixels below the budget button instead of following the mouse.
        graphics.setTooltipForNextFrame(minecraft.font, wrapped,
            new WorkshopTooltipPositioner(width, height, forest$budget.getX(), forest$budget.getBottom() + 4), x, y, false);
    }
}
