/*
 * Grows the advancements window to the screen size less a 32px margin on each side, but never
 * below 252×140. The size is computed fresh on every call from the screen's current width and
 * height, so nothing is cached. The constant hooks swap that size into the fixed numbers used by
 * layout, tab click hit-testing and the empty-tab message. The frame is then redrawn by hand with
 * nine-slice tiling of the vanilla window texture, and the vanilla frame routine is cancelled. The
 * viewport accessors let other client code read the same window and inner sizes.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.advancement.AdvancementPanelViewport;
import dev.braritec.rpg.client.advancement.ProgressiveAdvancementsScreen;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Grows the advancements window to fill the screen minus a 32px margin on each side, never
 * smaller than vanilla's window, and redraws the frame by tiling the vanilla window texture.
 */
@Mixin(AdvancementsScreen.class)
abstract class AdvancementsScreenAdaptiveLayoutMixin implements AdvancementPanelViewport, ProgressiveAdvancementsScreen {
    @Unique private static final int BRARITEC_RPG$VANILLA_WINDOW_WIDTH = 252;
    @Unique private static final int BRARITEC_RPG$VANILLA_WINDOW_HEIGHT = 140;
    /**
     * Gap kept between the window and each screen edge, so it counts twice against each axis.
     */
    @Unique private static final int BRARITEC_RPG$SCREEN_MARGIN = 32;
    /**
     * Frame thickness lost from the width, 9px on the left plus 9px on the right, giving the width
     * of the inner area.
     */
    @Unique private static final int BRARITEC_RPG$HORIZONTAL_BORDER = 18;
    /**
     * Frame thickness lost from the height: an 18px top edge plus a 9px bottom edge.
     */
    @Unique private static final int BRARITEC_RPG$VERTICAL_BORDER = 27;
    /**
     * The window texture is sampled as a 256×256 atlas by the blit helper.
     */
    @Unique private static final int BRARITEC_RPG$TEXTURE_SIZE = 256;
    @Unique private static final Identifier BRARITEC_RPG$WINDOW_TEXTURE =
            Identifier.withDefaultNamespace("textures/gui/advancements/window.png");

    @Shadow private int leftPos;
    @Shadow private int topPos;
    /**
     * Keyed by root advancement, and only read here to draw the tabs and their icons.
     */
    @Shadow @Final private Map<AdvancementHolder, AdvancementTab> tabs;
    @Shadow private AdvancementTab selectedTab;

    @Override
    public AdvancementTab braritecRpg$selectedAdvancementTab() {
        return selectedTab;
    }

    /**
     * Example: a 480px-wide screen gives max(252, 480 − 64) = 416, and a 300px-wide screen gives
     * max(252, 236) = 252.
     */
    @Override
    public int braritecRpg$windowWidth() {
        AdvancementsScreen self = (AdvancementsScreen) (Object) this;
        return Math.max(BRARITEC_RPG$VANILLA_WINDOW_WIDTH,
                self.width - BRARITEC_RPG$SCREEN_MARGIN * 2);
    }

    @Override
    public int braritecRpg$windowHeight() {
        AdvancementsScreen self = (AdvancementsScreen) (Object) this;
        return Math.max(BRARITEC_RPG$VANILLA_WINDOW_HEIGHT,
                self.height - BRARITEC_RPG$SCREEN_MARGIN * 2);
    }

    /**
     * At the minimum size this is 252 − 18 = 234, the vanilla inner width.
     */
    @Override
    public int braritecRpg$insideWidth() {
        return braritecRpg$windowWidth() - BRARITEC_RPG$HORIZONTAL_BORDER;
    }

    @Override
    public int braritecRpg$insideHeight() {
        return braritecRpg$windowHeight() - BRARITEC_RPG$VERTICAL_BORDER;
    }

    /**
     * The repositionElements hook makes the window's centring use the adaptive size. require = 1
     * makes mixin loading fail if the constant is no longer found.
     */
    @ModifyConstant(method = "repositionElements", constant = @Constant(intValue = BRARITEC_RPG$VANILLA_WINDOW_WIDTH), require = 1)
    private int braritecRpg$layoutWindowWidth(int vanilla) {
        return braritecRpg$windowWidth();
    }

    @ModifyConstant(method = "repositionElements", constant = @Constant(intValue = BRARITEC_RPG$VANILLA_WINDOW_HEIGHT), require = 1)
    private int braritecRpg$layoutWindowHeight(int vanilla) {
        return braritecRpg$windowHeight();
    }

    /**
     * Tab hitboxes are tested against the same adaptive size, so clicks land on the tabs where
     * they are drawn.
     */
    @ModifyConstant(method = "mouseClicked", constant = @Constant(intValue = BRARITEC_RPG$VANILLA_WINDOW_WIDTH), require = 1)
    private int braritecRpg$tabHitboxWindowWidth(int vanilla) {
        return braritecRpg$windowWidth();
    }

    @ModifyConstant(method = "mouseClicked", constant = @Constant(intValue = BRARITEC_RPG$VANILLA_WINDOW_HEIGHT), require = 1)
    private int braritecRpg$tabHitboxWindowHeight(int vanilla) {
        return braritecRpg$windowHeight();
    }

    @ModifyConstant(method = "extractInside", constant = @Constant(intValue = BRARITEC_RPG$VANILLA_WINDOW_WIDTH - BRARITEC_RPG$HORIZONTAL_BORDER),
            require = 1)
    private int braritecRpg$emptyInsideWidth(int vanilla) {
        return braritecRpg$insideWidth();
    }

    /**
     * require = 2 means loading fails unless at least two occurrences of this height constant in
     * extractInside are replaced.
     */
    @ModifyConstant(method = "extractInside", constant = @Constant(intValue = BRARITEC_RPG$VANILLA_WINDOW_HEIGHT - BRARITEC_RPG$VERTICAL_BORDER),
            require = 2)
    private int braritecRpg$emptyInsideHeight(int vanilla) {
        return braritecRpg$insideHeight();
    }

    /**
     * Recentres the empty-tab message. At the minimum size insideWidth() / 2 is 234 / 2 = 117, so
     * the vanilla position is unchanged there.
     */
    @ModifyConstant(method = "extractInside", constant = @Constant(intValue = 117), require = 1)
    private int braritecRpg$emptyInsideCenterX(int vanilla) {
        return braritecRpg$insideWidth() / 2;
    }

    /**
     * At the minimum size insideHeight() / 2 is 113 / 2 = 56 through integer division, which
     * matches the replaced constant.
     */
    @ModifyConstant(method = "extractInside", constant = @Constant(intValue = 56), require = 1)
    private int braritecRpg$emptyInsideCenterY(int vanilla) {
        return braritecRpg$insideHeight() / 2;
    }

    /**
     * Draws the corners as fixed 9px-wide pieces and stretches the edges between them by repeating
     * strips from the texture. Example: a 416px window has a 398px top edge, drawn as tiles of
     * 234px and then 164px.
     */
    @Inject(method = "extractWindow", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$extractAdaptiveWindow(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo callback) {
        int width = braritecRpg$windowWidth();
        int height = braritecRpg$windowHeight();
        int right = leftPos + width;
        int bottom = topPos + height;

        braritecRpg$blit(graphics, leftPos, topPos, 0, 0, 9, 18);
        braritecRpg$tileHorizontal(graphics, leftPos + 9, topPos, width - 18, 9, 0, 234, 18);
        braritecRpg$blit(graphics, right - 9, topPos, 243, 0, 9, 18);
        // The side strips run from below the 18px top edge to above the 9px bottom edge, which is
        // height − 27 pixels.
        braritecRpg$tileVertical(graphics, leftPos, topPos + 18, height - 27, 0, 18, 9, 113);
        braritecRpg$tileVertical(graphics, right - 9, topPos + 18, height - 27, 243, 18, 9, 113);
        braritecRpg$blit(graphics, leftPos, bottom - 9, 0, 131, 9, 9);
        braritecRpg$tileHorizontal(graphics, leftPos + 9, bottom - 9, width - 18, 9, 131, 234, 9);
        braritecRpg$blit(graphics, right - 9, bottom - 9, 243, 131, 9, 9);

        // With one tab or none, no tab strip is drawn. All tab backgrounds are drawn before any
        // icon, so every icon sits on top of the backgrounds.
        if (tabs.size() > 1) {
            for (AdvancementTab tab : tabs.values()) {
                tab.extractTab(graphics, leftPos, topPos, mouseX, mouseY, tab == selectedTab);
            }
            for (AdvancementTab tab : tabs.values()) {
                tab.extractIcon(graphics, leftPos, topPos);
            }
        }

        AdvancementsScreen self = (AdvancementsScreen) (Object) this;
        // With no selected tab, the generic advancements title is shown.
        Component title = selectedTab == null ? Component.translatable("gui.advancements") : selectedTab.getTitle();
        graphics.text(self.getFont(), title, leftPos + 8, topPos + 6, -12566464, false);
        // Cancelling skips the vanilla extractWindow, which would otherwise draw a fixed-size
        // frame over this one.
        callback.cancel();
    }

    @Unique
    private static void braritecRpg$tileHorizontal(GuiGraphicsExtractor graphics, int x, int y, int width,
            int sourceX, int sourceY, int sourceWidth, int height) {
        // The last tile is clipped to the space left, so the run ends exactly at x + width. A
        // width of zero or less draws nothing.
        for (int offset = 0; offset < width; offset += sourceWidth) {
            int drawn = Math.min(sourceWidth, width - offset);
            braritecRpg$blit(graphics, x + offset, y, sourceX, sourceY, drawn, height);
        }
    }

    @Unique
    private static void braritecRpg$tileVertical(GuiGraphicsExtractor graphics, int x, int y, int height,
            int sourceX, int sourceY, int width, int sourceHeight) {
        for (int offset = 0; offset < height; offset += sourceHeight) {
            int drawn = Math.min(sourceHeight, height - offset);
            braritecRpg$blit(graphics, x, y + offset, sourceX, sourceY, width, drawn);
        }
    }

    @Unique
    private static void braritecRpg$blit(GuiGraphicsExtractor graphics, int x, int y, int sourceX, int sourceY,
            int width, int height) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, BRARITEC_RPG$WINDOW_TEXTURE, x, y, sourceX, sourceY,
                width, height, BRARITEC_RPG$TEXTURE_SIZE, BRARITEC_RPG$TEXTURE_SIZE);
    }
}
