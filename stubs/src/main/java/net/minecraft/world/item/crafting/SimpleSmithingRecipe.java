// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleSmithingRecipe: a smithing recipe base keeping its common info and placement.
package net.minecraft.world.item.crafting;

import java.util.Optional;

public abstract class SimpleSmithingRecipe implements SmithingRecipe {
    protected final Recipe.CommonInfo commonInfo;
    private PlacementInfo placementInfo;

    public SimpleSmithingRecipe(Recipe.CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }

    @Override
    public abstract RecipeSerializer<? extends SimpleSmithingRecipe> getSerializer();

    protected PlacementInfo createPlacementInfo() {
        return PlacementInfo.createFromOptionals(java.util.List.of(templateIngredient(), Optional.of(baseIngredient()), additionIngredient()));
    }

    @Override
    public PlacementInfo placementInfo() {
        if (placementInfo == null) placementInfo = createPlacementInfo();
        return placementInfo;
    }

    @Override
    public boolean showNotification() {
        return commonInfo.showNotification();
    }
}
