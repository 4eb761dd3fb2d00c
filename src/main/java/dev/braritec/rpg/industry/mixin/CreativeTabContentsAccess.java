/*
 * Exposes setters for a creative tab's display and search item collections, so other code can
 * replace a tab's contents directly.
 */
package dev.braritec.rpg.industry.mixin;

import java.util.Collection;
import java.util.Set;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeTab.class)
public interface CreativeTabContentsAccess {
    /**
     * This writes the private displayItems field; the second accessor writes displayItemsSearchTab
     * in the same way.
     */
    @Accessor("displayItems")
    void forest$displayItems(Collection<ItemStack> displayItems);

    @Accessor("displayItemsSearchTab")
    void forest$searchItems(Set<ItemStack> displayItems);
}
