// Stand-in for Minecraft's RecipeBookComponent: the recipe book beside a container screen, shown or hidden.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Minecraft's is abstract, with tabs, pages, a search box and recipe placement; this stub only
 * draws the backdrop and recounts the inventory.
 */
public class RecipeBookComponent<T extends RecipeBookMenu> implements GuiEventListener {
    private static final Identifier RECIPE_BOOK_LOCATION = Identifier.withDefaultNamespace("textures/gui/recipe_book.png");
    protected final T menu;
    protected Minecraft minecraft;
    private int width;
    private int height;
    private boolean focused;
    private boolean visible;
    private int timesInventoryChanged;

    public boolean isVisible() {
        return visible;
    }

    /**
     * Minecraft's keeps visibility in the player's recipe book settings for each menu type; this
     * keeps only a field.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public RecipeBookComponent(T menu) {
        this.menu = menu;
    }

    /** Sets the book up for the screen and counts what the player holds. */
    public void init(int width, int height, Minecraft minecraft) {
        this.width = width;
        this.height = height;
        this.minecraft = minecraft;
        timesInventoryChanged = minecraft.player.getInventory().getTimesChanged();
        updateStackedContents();
    }

    /** Shown on a screen wide enough (379 or more), the book stands just left of the container, which its screen moves right. */
    private int getXOrigin() {
        return (width - 147) / 2 - (visible && width >= 379 ? 86 : 0);
    }

    private int getYOrigin() {
        return (height - 166) / 2;
    }

    /** Counts what the player holds again once the inventory changed. */
    public void tick() {
        int changed = minecraft.player.getInventory().getTimesChanged();
        if (changed != timesInventoryChanged) {
            timesInventoryChanged = changed;
            updateStackedContents();
        }
    }

    /**
     * Empty here; Minecraft refreshes the shown recipes.
     */
    public void recipesUpdated() {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, RECIPE_BOOK_LOCATION, getXOrigin(), getYOrigin(), 1.0F, 1.0F, 147, 166, 256, 256);
        }
    }

    /**
     * Draws no tooltip, unlike Minecraft.
     */
    public void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Slot hoveredSlot) {
    }

    /**
     * Claims clicks over the book without acting on them; Minecraft's handles tabs, pages and
     * recipe buttons.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return isMouseOver(event.x(), event.y());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    @Override
    public boolean preeditUpdated(PreeditEvent event) {
        return false;
    }

    public boolean capturesInput() {
        return false;
    }

    public void updateNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.recipebook.toggleRecipes.all"));
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        int x = getXOrigin();
        int y = getYOrigin();
        return visible && mouseX >= x && mouseX < x + 147 && mouseY >= y && mouseY < y + 166;
    }

    public boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int imageWidth, int imageHeight) {
        boolean outside = mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
        return outside && !isMouseOver(mouseX, mouseY);
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    private final StackedItemContents stackedContents = new StackedItemContents();

    /** Counts what the player's inventory holds, for which recipes can be made. */
    private void updateStackedContents() {
        stackedContents.clear();
        minecraft.player.getInventory().fillStackedContents(stackedContents);
    }
}
