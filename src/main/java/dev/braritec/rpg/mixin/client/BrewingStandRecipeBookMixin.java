/*
 * Adds a recipe-book panel listing the player's discovered alchemy recipes, five per page. The
 * mixin targets every container screen, but each hook returns early unless the screen is a
 * BrewingStandScreen. Open state and current page are kept per screen instance. Right-clicks
 * toggle the panel and turn pages. Rendering draws the toggle button and the panel after the
 * screen's own content. The page count is rebuilt from the discovered recipes on every click and
 * frame, so the page clamps whenever the list shrinks.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.alchemy.AlchemyIngredient;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeAttachments;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeData;
import dev.braritec.rpg.alchemy.AlchemyRecipeCatalog;
import dev.braritec.rpg.client.inventory.AlchemyRecipePanelAccess;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.BrewingStandScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds a right-click toggled, paginated panel of discovered alchemy recipes to the brewing stand screen. */
@Mixin(AbstractContainerScreen.class)
abstract class BrewingStandRecipeBookMixin implements AlchemyRecipePanelAccess {
    @Unique private static final int PANEL_WIDTH = 154;
    @Unique private static final int PANEL_HEIGHT = 122;
    /**
     * Each row takes 16px, so five rows fill the panel between the header rule and the page
     * controls.
     */
    @Unique private static final int ROWS_PER_PAGE = 5;
    @Unique private static final Identifier ALCHEMY_ICON =
            Identifier.fromNamespaceAndPath("braritec_rpg", "textures/gui/icon/action/alchemy_guide.png");

    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    /**
     * Starts closed and can also be set from outside through setAlchemyBookOpen.
     */
    @Unique private boolean braritecRpg$bookOpen;
    /**
     * Zero-based index into the pages. It is only clamped downward while rendering.
     */
    @Unique private int braritecRpg$page;

    @Override
    public void braritecRpg$setAlchemyBookOpen(boolean open) {
        braritecRpg$bookOpen = open;
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$alchemyBookClick(
            MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> callback) {
        if (!((Object) this instanceof BrewingStandScreen)) return;
        Minecraft client = Minecraft.getInstance();
        // Only right-clicks are handled, so left-clicks on the button or the arrows go to vanilla.
        if (event.button() != 1) return;

        // The toggle button's 15×14 area, which is the same rectangle that the render hook draws.
        if (braritecRpg$inside(event.x(), event.y(), leftPos + 155, topPos + 5, 15, 14)) {
            braritecRpg$bookOpen = !braritecRpg$bookOpen;
            callback.setReturnValue(true);
            return;
        }
        // Clicks on a closed panel, or with no player, fall through to vanilla.
        if (!braritecRpg$bookOpen || client.player == null) return;

        int panelX = braritecRpg$panelX();
        int panelY = topPos;
        List<AlchemyRecipeCatalog.Entry> entries =
                AlchemyRecipeCatalog.discovered(AlchemyKnowledgeAttachments.get(client.player));
        // This is a ceiling division with a floor of one page. Example: 11 entries give (11 + 4) /
        // 5 = 3 pages, and 0 entries give 1.
        int pages = Math.max(1, (entries.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // Previous-page hitbox, 20×12 near the bottom-left corner. It clamps at page 0.
        if (braritecRpg$inside(event.x(), event.y(), panelX + 8, panelY + PANEL_HEIGHT - 16, 20, 12)) {
            braritecRpg$page = Math.max(0, braritecRpg$page - 1);
            callback.setReturnValue(true);
        } else if (braritecRpg$inside(event.x(), event.y(), panelX + PANEL_WIDTH - 28,
                panelY + PANEL_HEIGHT - 16, 20, 12)) {
            braritecRpg$page = Math.min(pages - 1, braritecRpg$page + 1);
            callback.setReturnValue(true);
        }
    }

    /**
     * The hook runs at TAIL so the button and panel are drawn over the finished container screen.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void braritecRpg$renderAlchemyBook(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                 float partial, CallbackInfo callback) {
        if (!((Object) this instanceof BrewingStandScreen)) return;
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        int buttonX = leftPos + 155;
        int buttonY = topPos + 5;
        // The button background changes colour to show whether the panel is open.
        graphics.fill(buttonX, buttonY, buttonX + 15, buttonY + 14,
                braritecRpg$bookOpen ? 0xFF5B6D3E : 0xFF8B8B8B);
        graphics.outline(buttonX, buttonY, 15, 14, 0xFF373737);
        // The whole icon texture, UV 0 to 1, is stretched into the button minus a 1px border.
        graphics.blit(ALCHEMY_ICON, buttonX + 1, buttonY + 1, buttonX + 14, buttonY + 13,
                0.0F, 1.0F, 0.0F, 1.0F);
        if (!braritecRpg$bookOpen || client.player == null) return;

        AlchemyKnowledgeData knowledge = AlchemyKnowledgeAttachments.get(client.player);
        List<AlchemyRecipeCatalog.Entry> entries = AlchemyRecipeCatalog.discovered(knowledge);
        int pages = Math.max(1, (entries.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // Pulls the page back when fewer recipes are discovered than before. Without it, the first
        // row index could land past the end of the list.
        braritecRpg$page = Math.min(braritecRpg$page, pages - 1);
        int panelX = braritecRpg$panelX();
        int panelY = topPos;
        graphics.fill(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xF0C6C6C6);
        graphics.outline(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, 0xFF373737);
        graphics.text(font, Component.translatable("alchemy.braritec_rpg.book"),
                panelX + 7, panelY + 6, 0xFF303030, false);
        // Shows how many recipes are discovered against the total number of AlchemyIngredient
        // values. The counter is right-aligned 7px inside the panel.
        Component counter = Component.translatable("alchemy.braritec_rpg.count",
                knowledge.discoveredCount(), AlchemyIngredient.values().length);
        graphics.text(font, counter, panelX + PANEL_WIDTH - 7 - font.width(counter),
                panelY + 6, 0xFF4F5F36, false);
        graphics.fill(panelX + 6, panelY + 18, panelX + PANEL_WIDTH - 6, panelY + 19, 0xFF777777);

        int first = braritecRpg$page * ROWS_PER_PAGE;
        // Stops at the list end, so the last page may show fewer than five rows.
        for (int row = 0; row < ROWS_PER_PAGE && first + row < entries.size(); row++) {
            AlchemyRecipeCatalog.Entry entry = entries.get(first + row);
            int y = panelY + 23 + row * 16;
            graphics.text(font, braritecRpg$fit(Component.translatable(entry.translationKey()), 140),
                    panelX + 7, y, 0xFF303030, false);
            // The base's enum name, lowercased, forms the rest of its translation key.
            Component detail = Component.translatable("alchemy.braritec_rpg.path",
                    Component.translatable("alchemy.braritec_rpg.base."
                            + entry.base().name().toLowerCase()),
                    new ItemStack(entry.ingredient().item()).getHoverName());
            graphics.text(font, braritecRpg$fit(detail, 140), panelX + 7, y + 8, 0xFF666666, false);
        }
        if (entries.isEmpty()) {
            graphics.text(font, Component.translatable("alchemy.braritec_rpg.empty"),
                    panelX + 7, panelY + 28, 0xFF666666, false);
        }

        // The arrows appear only when there is more than one page, and each greys out at its end
        // of the range.
        if (pages > 1) {
            graphics.text(font, "<", panelX + 14, panelY + PANEL_HEIGHT - 15,
                    braritecRpg$page > 0 ? 0xFF303030 : 0xFF999999, false);
        }
        Component pageLabel = Component.translatable("alchemy.braritec_rpg.page",
                braritecRpg$page + 1, pages);
        // Centres the page label horizontally in the panel.
        graphics.text(font, pageLabel, panelX + PANEL_WIDTH / 2 - font.width(pageLabel) / 2,
                panelY + PANEL_HEIGHT - 15, 0xFF303030, false);
        if (pages > 1) {
            graphics.text(font, ">", panelX + PANEL_WIDTH - 19, panelY + PANEL_HEIGHT - 15,
                    braritecRpg$page + 1 < pages ? 0xFF303030 : 0xFF999999, false);
        }
    }

    /**
     * True only on a brewing stand screen with the panel open and the point inside the panel
     * rectangle.
     */
    @Override
    public boolean braritecRpg$isInsideAlchemyPanel(double mouseX, double mouseY) {
        return (Object) this instanceof BrewingStandScreen
                && braritecRpg$bookOpen
                && braritecRpg$inside(mouseX, mouseY, braritecRpg$panelX(), topPos,
                PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Puts the panel 4px to the right of a 176px-wide container when it fits on screen, otherwise
     * 4px to its left. If neither fits, it overlaps the container, clamped 2px inside the screen.
     * Example: screen width 427 and leftPos 125 give 459 > 427 and 125 − 158 < 0, so the result is
     * max(2, min(125, 271)) = 125.
     */
    @Unique
    private int braritecRpg$panelX() {
        Screen screen = (Screen) (Object) this;
        if (leftPos + 176 + PANEL_WIDTH + 4 <= screen.width) return leftPos + 180;
        if (leftPos - PANEL_WIDTH - 4 >= 0) return leftPos - PANEL_WIDTH - 4;
        return Math.max(2, Math.min(leftPos, screen.width - PANEL_WIDTH - 2));
    }

    /**
     * Text that fits is returned unchanged. Longer text is cut so that the kept part plus "..."
     * fits maxWidth. The result is built from getString as a literal, so any styling on the
     * original is dropped.
     */
    @Unique
    private Component braritecRpg$fit(Component component, int maxWidth) {
        Font font = Minecraft.getInstance().font;
        String text = component.getString();
        if (font.width(text) <= maxWidth) return component;
        return Component.literal(
                font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...");
    }

    /**
     * Half-open bounds: the left and top edges count as inside, and the right and bottom edges do
     * not.
     */
    @Unique
    private static boolean braritecRpg$inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
