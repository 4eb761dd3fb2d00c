// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrewingStandBlockEntity: a brewing stand with three bottles, ingredient and fuel slots.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    public BrewingStandBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    private int brewTime;
    private int fuel;
    // The menu's view of the brew time left and the fuel.
    private final net.minecraft.world.inventory.ContainerData dataAccess = new net.minecraft.world.inventory.ContainerData() {
        @Override
        public int get(int index) {
            return index == 0 ? brewTime : fuel;
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) brewTime = value;
            else fuel = value;
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable("container.brewing");
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return new net.minecraft.world.inventory.BrewingStandMenu(containerId, inventory, this, dataAccess);
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        ItemStack fuelStack = stand.items.get(4);
        if (stand.fuel <= 0 && fuelStack.is(Items.BLAZE_POWDER)) {
            stand.fuel = 20;
            fuelStack.shrink(1);
            stand.setChanged();
        }
        if (stand.brewTime > 0) {
            stand.brewTime--;
            // The brew finishes without checking again that the ingredient is unchanged and still
            // brewable, while Minecraft stops a brew whose ingredient changed and brews only when
            // it still can.
            if (stand.brewTime == 0) doBrew(level, pos, stand);
            stand.setChanged();
        } else if (stand.fuel > 0 && isBrewable(level, stand)) {
            stand.fuel--;
            stand.brewTime = 400;
            stand.setChanged();
        }
    }

    private static boolean isBrewable(ServerLevel level, BrewingStandBlockEntity stand) {
        ItemStack reagent = stand.items.get(3);
        if (reagent.isEmpty()) return false;
        for (int slot = 0; slot < 3; slot++) {
            // Matches come from a BREWING recipe type in this stub; Minecraft matches brews
            // through the level's PotionBrewing, not through recipes.
            if (level.recipeAccess().getRecipeFor(RecipeType.BREWING, new BrewingInput(stand.items.get(slot), reagent), level).isPresent()) return true;
        }
        return false;
    }

    private static void doBrew(ServerLevel level, BlockPos pos, BrewingStandBlockEntity stand) {
        ItemStack reagent = stand.items.get(3);
        for (int slot = 0; slot < 3; slot++) {
            BrewingInput input = new BrewingInput(stand.items.get(slot), reagent);
            Optional<RecipeHolder<BrewingRecipe>> recipe = level.recipeAccess().getRecipeFor(RecipeType.BREWING, input, level);
            if (recipe.isPresent()) stand.items.set(slot, recipe.get().value().assemble(input));
        }
        reagent.shrink(1);
        stand.setChanged();
    }
}
