// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative inventory tab with its display items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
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

    /** The stand-in tab has no item generator: its contents stay as they were put. */
    public void buildContents(ItemDisplayParameters parameters) {
    }
}
