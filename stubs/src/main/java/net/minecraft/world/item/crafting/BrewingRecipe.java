// Stand-in for Minecraft's net.minecraft.world.item.crafting.BrewingRecipe: a brewing stand recipe: potion input, reagent and result.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

public class BrewingRecipe implements Recipe<BrewingInput> {
    private final PotionIngredient input;
    private final PotionIngredient reagent;
    private final ItemStackTemplate result;

    public BrewingRecipe(PotionIngredient input, PotionIngredient reagent, ItemStackTemplate result) {
        this.input = input;
        this.reagent = reagent;
        this.result = result;
    }

    public PotionIngredient input() {
        return input;
    }

    public PotionIngredient reagent() {
        return reagent;
    }

    public ItemStackTemplate result() {
        return result;
    }

    public PotionIngredient getInput() {
        return input;
    }

    public PotionIngredient getReagent() {
        return reagent;
    }

    public ItemStackTemplate getOutput() {
        return result;
    }

    public int reagentCount() {
        return 1;
    }

    @Override
    public boolean matches(BrewingInput in, Level level) {
        return input.test(in.input()) && reagent.test(in.reagent()) && in.reagent().getCount() >= reagentCount();
    }

    @Override
    public ItemStack assemble(BrewingInput in) {
        return result.create();
    }

    @Override
    public RecipeSerializer<? extends BrewingRecipe> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<BrewingRecipe> getType() {
        return RecipeType.BREWING;
    }
}
