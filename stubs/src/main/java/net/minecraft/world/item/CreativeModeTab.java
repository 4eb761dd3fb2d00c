// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative inventory tab with its display items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTab {
    private final Component displayName;
    private Collection<ItemStack> displayItems = new ArrayList<>();
    private Set<ItemStack> displayItemsSearchTab = new LinkedHashSet<>();

    public CreativeModeTab(Component displayName) {
        this.displayName = displayName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public Collection<ItemStack> getSearchTabDisplayItems() {
        return displayItemsSearchTab;
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }

    /**
     * Builds the tab's contents anew: the stand-in tab has no items of its own, so they are the entries that Fabric's
     * modify-output event of its key adds.
     */
    public void buildContents(ItemDisplayParameters parameters) {
        CreativeModeTabEvents.Output output = new CreativeModeTabEvents.Output();
        BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this).ifPresent(key -> CreativeModeTabEvents.modifyOutputEvent(key).invoker().modifyOutput(output));
        Collection<ItemStack> display = new ArrayList<>();
        Set<ItemStack> search = ItemStackLinkedSet.createTypeAndComponentsSet();
        // Unlike Minecraft, which leaves out items whose features are not enabled and throws on a
        // stack added twice, this stub ignores the parameters and keeps every non-empty entry.
        for (Object entry : output.entries()) {
            ItemStack stack = entry instanceof ItemStack given ? given : new ItemStack((ItemLike) entry);
            if (stack.isEmpty()) continue;
            display.add(stack);
            search.add(stack);
        }
        displayItems = display;
        displayItemsSearchTab = search;
    }
}
