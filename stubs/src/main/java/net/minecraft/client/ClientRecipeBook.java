// Stand-in for Minecraft's ClientRecipeBook: which recipe book tabs are open.
package net.minecraft.client;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.world.inventory.RecipeBookType;

public class ClientRecipeBook {
    private final Set<RecipeBookType> open = EnumSet.noneOf(RecipeBookType.class);

    public boolean isOpen(RecipeBookType type) {
        return open.contains(type);
    }

    public void setOpen(RecipeBookType type, boolean isOpen) {
        if (isOpen) {
            open.add(type);
        } else {
            open.remove(type);
        }
    }
}
