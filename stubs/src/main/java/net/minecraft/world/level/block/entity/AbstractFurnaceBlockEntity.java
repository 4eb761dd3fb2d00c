// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: a furnace with input, fuel and result slots.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A furnace here knows no recipe type of its own, so the quickCheck below takes the first cooking
 * recipe of any kind that matches the input, whereas in Minecraft each furnace, blast furnace and
 * smoker looks only at its own recipe type.
 */
public class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);

    public AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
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

    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;

    private int litTimeRemaining;
    private int litTotalTime;
    private int cookingTimer;
    private int cookingTotalTime;
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> litTimeRemaining;
                case 1 -> litTotalTime;
                case 2 -> cookingTimer;
                case 3 -> cookingTotalTime;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> litTimeRemaining = value;
                case 1 -> litTotalTime = value;
                case 2 -> cookingTimer = value;
                case 3 -> cookingTotalTime = value;
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };
    @SuppressWarnings("unchecked")
    private final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> quickCheck = (input, level) -> {
        if (level.getServer() == null) return Optional.empty();
        for (RecipeHolder<?> holder : level.getServer().getRecipeManager().getRecipes()) {
            if (holder.value() instanceof AbstractCookingRecipe recipe && recipe.matches(input, level)) return Optional.of((RecipeHolder<AbstractCookingRecipe>) holder);
        }
        return Optional.empty();
    };

    protected int getBurnDuration(ServerLevel level, ItemStack fuel) {
        return level.fuelValues().burnDuration(fuel);
    }

    private static int getTotalCookTime(RecipeHolder<? extends AbstractCookingRecipe> recipe, AbstractFurnaceBlockEntity furnace) {
        return recipe.value().cookingTime();
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.litTimeRemaining > 0;
        boolean changed = false;
        if (wasLit) furnace.litTimeRemaining--;
        ItemStack input = furnace.items.get(SLOT_INPUT);
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        ItemStack output = furnace.items.get(SLOT_RESULT);
        SingleRecipeInput recipeInput = new SingleRecipeInput(input);
        RecipeHolder<? extends AbstractCookingRecipe> recipe = input.isEmpty() ? null : furnace.quickCheck.getRecipeFor(recipeInput, level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.value().assemble(recipeInput);
        boolean fits = !result.isEmpty() && (output.isEmpty() || ItemStack.isSameItemSameComponents(output, result) && output.getCount() + result.getCount() <= Math.min(output.getMaxStackSize(), furnace.getMaxStackSize()));
        if (furnace.litTimeRemaining <= 0 && fits && !fuel.isEmpty()) {
            int duration = furnace.getBurnDuration(level, fuel);
            if (duration > 0) {
                furnace.litTimeRemaining = duration;
                furnace.litTotalTime = duration;
                // Fuel is only shrunk, so a lava bucket burns away to nothing, whereas Minecraft
                // puts the empty bucket back in the fuel slot.
                fuel.shrink(1);
                changed = true;
            }
        }
        if (furnace.litTimeRemaining > 0 && fits) {
            furnace.cookingTotalTime = getTotalCookTime(recipe, furnace);
            if (++furnace.cookingTimer >= furnace.cookingTotalTime) {
                furnace.cookingTimer = 0;
                if (output.isEmpty()) furnace.items.set(SLOT_RESULT, result);
                else output.grow(result.getCount());
                // No used recipe is recorded here, so smelting never stores experience, unlike
                // Minecraft's furnace, which counts recipes used and later gives their experience.
                input.shrink(1);
            }
            changed = true;
        } else if (furnace.cookingTimer > 0) {
            // Cooking progress drops straight to 0 here; when the furnace is unlit Minecraft
            // instead lowers it by 2 per tick.
            furnace.cookingTimer = 0;
            changed = true;
        }
        boolean lit = furnace.litTimeRemaining > 0;
        if (lit != wasLit) {
            level.setBlock(pos, state.trySetValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
            changed = true;
        }
        if (changed) furnace.setChanged();
    }

    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable(getType() == BlockEntityTypes.BLAST_FURNACE ? "container.blast_furnace"
                : getType() == BlockEntityTypes.SMOKER ? "container.smoker" : "container.furnace");
    }

    /** The furnace's, blast furnace's or smoker's menu over its three slots. */
    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        if (getType() == BlockEntityTypes.BLAST_FURNACE) return new net.minecraft.world.inventory.BlastFurnaceMenu(containerId, inventory, this);
        return new net.minecraft.world.inventory.FurnaceMenu(containerId, inventory, this);
    }

    /**
     * Removing the furnace drops neither its items nor stored experience here, since the base
     * removal hook does nothing; Minecraft's drops both.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
    }
}
