// Stand-in for Minecraft's net.minecraft.world.inventory.SmithingMenu: the smithing table menu: template, base and addition make the result of the recipe they match.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;

public class SmithingMenu extends ItemCombinerMenu {
    public SmithingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public SmithingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId, inventory, access, new ItemCombinerMenuSlotDefinition(3));
    }

    @Override
    public void createResult() {
        SmithingRecipeInput input = new SmithingRecipeInput(inputSlots.getItem(0), inputSlots.getItem(1), inputSlots.getItem(2));
        ItemStack result = ItemStack.EMPTY;
        if (player.level() instanceof ServerLevel level) {
            for (RecipeHolder<?> holder : level.recipeAccess().getRecipes()) {
                if (holder.value() instanceof SmithingRecipe recipe && recipe.matches(input, level)) {
                    result = recipe.assemble(input);
                    break;
                }
            }
        }
        resultSlots.setItem(0, result);
    }

    @Override
    protected boolean mayPickup(net.minecraft.world.entity.player.Player player, boolean hasStack) {
        return hasStack;
    }

    /** Taking the result uses one each of the template, the base and the addition. */
    @Override
    protected void onTake(net.minecraft.world.entity.player.Player player, ItemStack stack) {
        // Unlike Minecraft, whose smithing table also awards the used recipe and plays its sound
        // at the block, this stub only marks the result crafted before using up the inputs.
        stack.onCraftedBy(player, stack.getCount());
        for (int slot = 0; slot < 3; slot++) {
            ItemStack input = inputSlots.getItem(slot);
            if (!input.isEmpty()) {
                input.shrink(1);
                inputSlots.setItem(slot, input);
            }
        }
    }

    @Override
    protected boolean isValidBlock(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(net.minecraft.world.level.block.Blocks.SMITHING_TABLE);
    }
}
