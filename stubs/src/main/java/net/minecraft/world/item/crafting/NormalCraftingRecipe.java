// Stand-in for Minecraft's net.minecraft.world.item.crafting.NormalCraftingRecipe: a crafting recipe with group, category and notification flag.
package net.minecraft.world.item.crafting;

public abstract class NormalCraftingRecipe implements CraftingRecipe {
    protected final Recipe.CommonInfo commonInfo;
    protected final String group;
    protected final CraftingBookCategory category;

    protected NormalCraftingRecipe(Recipe.CommonInfo commonInfo, String group, CraftingBookCategory category) {
        this.commonInfo = commonInfo;
        this.group = group;
        this.category = category;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public boolean showNotification() {
        return commonInfo.showNotification();
    }
}
