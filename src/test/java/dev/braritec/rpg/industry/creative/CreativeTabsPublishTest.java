/*
 * Checks what building the creative tabs adds and moves (CreativeModeTabs.buildAllTabContents through
 * MasterCreative.publish and ForestCreativeLayout.arrangePublishedCategories): with the food and
 * drinks tab and the tools tab registered, the master preparations follow the potion, and the
 * household book found among the drinks moves beside the writable book in the tools tab.
 */
package dev.braritec.rpg.industry.creative;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.mixin.CreativeTabContentsAccess;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CreativeTabsPublishTest {
    /* The vanilla tab under that key, registered with the given contents. */
    private static CreativeModeTab tab(ResourceKey<CreativeModeTab> key, ItemStack... contents) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key.identifier());
        if (tab == null) tab = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, new CreativeModeTab(Component.translatable("itemGroup." + key.identifier().getPath())));
        ((CreativeTabContentsAccess) tab).forest$displayItems(new ArrayList<>(List.of(contents)));
        ((CreativeTabContentsAccess) tab).forest$searchItems(new LinkedHashSet<>(List.of(contents)));
        return tab;
    }

    @Test
    void buildingTheTabsAddsPreparationsAndPlacesTheModsItems() {
        var server = TestServer.host().server();
        ItemStack book = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("household_book")));
        CreativeModeTab drinks = tab(CreativeModeTabs.FOOD_AND_DRINKS, new ItemStack(Items.POTION), book);
        CreativeModeTab tools = tab(CreativeModeTabs.TOOLS_AND_UTILITIES, new ItemStack(Items.WRITABLE_BOOK), new ItemStack(Items.BUNDLE));
        try {
            CreativeModeTabs.buildAllTabContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, false, server.registryAccess()));
            List<ItemStack> drunk = List.copyOf(drinks.getDisplayItems());
            ItemStack dose = MasterPreparations.dose(MasterPreparations.Kind.values()[0], Items.POTION, 1);
            assertTrue(drunk.get(0).is(Items.POTION) && ItemStack.isSameItemSameComponents(drunk.get(1), dose), drunk.toString());
            assertFalse(drunk.stream().anyMatch(stack -> stack.is(book.getItem())));
            List<ItemStack> kept = List.copyOf(tools.getDisplayItems());
            assertTrue(kept.get(0).is(Items.WRITABLE_BOOK) && kept.get(1).is(book.getItem()), kept.toString());
        } finally {
            tab(CreativeModeTabs.FOOD_AND_DRINKS);
            tab(CreativeModeTabs.TOOLS_AND_UTILITIES);
        }
    }
}
