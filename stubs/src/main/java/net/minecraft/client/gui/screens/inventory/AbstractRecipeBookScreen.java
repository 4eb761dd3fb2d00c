// Stand-in for Minecraft's AbstractRecipeBookScreen: a container screen with a recipe book, shown or hidden by its button.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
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

    /**
     * The book is shown as the player's recipe book keeps it open for the menu's type; shown on a screen wide enough
     * (379 or more), it stands left of the container, which moves right of it. The recipe book button shows or hides it.
     */
    @Override
    protected void init() {
        super.init();
        recipeBookComponent.setVisible(minecraft.player.getRecipeBook().isOpen(menu.getRecipeBookType()));
        recipeBookComponent.init(width, height, minecraft);
        leftPos = containerLeft();
        addRenderableWidget(Button.builder(Component.translatable("gui.recipebook.toggle"), button -> {
            boolean shown = !recipeBookComponent.isVisible();
            recipeBookComponent.setVisible(shown);
            minecraft.player.getRecipeBook().setOpen(menu.getRecipeBookType(), shown);
            leftPos = containerLeft();
            button.setX(leftPos + imageWidth + 2);
        }).bounds(leftPos + imageWidth + 2, topPos, 20, 18).build());
    }

    private int containerLeft() {
        return recipeBookComponent.isVisible() && width >= 379 ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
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
