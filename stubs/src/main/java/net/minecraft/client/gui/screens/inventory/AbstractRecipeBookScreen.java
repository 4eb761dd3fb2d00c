// Stand-in for Minecraft's AbstractRecipeBookScreen: a container screen with a recipe book.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.RecipeBookMenu;

public class AbstractRecipeBookScreen<T extends RecipeBookMenu> extends AbstractContainerScreen<T> {
    private final RecipeBookComponent<?> recipeBookComponent;

    public AbstractRecipeBookScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.recipeBookComponent = new RecipeBookComponent<>(menu);
    }

    @Override
    protected void init() {
        super.init();
        recipeBookComponent.init(width, height, minecraft);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        recipeBookComponent.extractRenderState(graphics, mouseX, mouseY, partialTick);
        recipeBookComponent.extractTooltip(graphics, mouseX, mouseY, hoveredSlot);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return recipeBookComponent.mouseClicked(event, doubleClick) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return recipeBookComponent.keyPressed(event) || super.keyPressed(event);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return recipeBookComponent.hasClickedOutside(mouseX, mouseY, left, top, imageWidth, imageHeight);
    }

    @Override
    protected void containerTick() {
        recipeBookComponent.tick();
    }
}
