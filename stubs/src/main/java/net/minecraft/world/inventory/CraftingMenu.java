// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: the crafting table menu.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;

public class CraftingMenu extends AbstractCraftingMenu {
    protected final ContainerLevelAccess access;
    protected final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId, 3, 3);
        this.access = access;
        this.player = inventory.player;
        addResultSlot(player, 124, 35);
        addCraftingGridSlots(30, 17);
        addStandardInventorySlots(inventory, 8, 84);
    }

    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, ServerLevel level, Player player, CraftingContainer craftSlots, ResultContainer resultSlots, RecipeHolder<CraftingRecipe> recipeHint) {
        CraftingInput input = craftSlots.asCraftInput();
        // The hint, menu and player go unused, so any matching recipe's result shows and no slot
        // update is sent; Minecraft checks limited crafting against the player's recipe book and
        // sends them the result.
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
        resultSlots.setRecipeUsed(recipe.orElse(null));
        resultSlots.setItem(0, recipe.map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY));
    }

    @Override
    public void slotsChanged(Container container) {
        access.execute((level, pos) -> {
            if (level instanceof ServerLevel server) slotChangedCraftingGrid(this, server, player, craftSlots, resultSlots, null);
        });
        super.slotsChanged(container);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.CRAFTING_TABLE);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, craftSlots));
    }
}
