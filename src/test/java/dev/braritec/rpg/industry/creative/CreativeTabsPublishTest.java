/*
 * Checks what building the creative tabs adds and moves, as the game builds them when a creative
 * player opens the inventory (the inventory key opens CreativeModeInventoryScreen, whose init
 * rebuilds the tabs through CreativeModeTabs.buildAllTabContents, then MasterCreative.publish and
 * ForestCreativeLayout.arrangePublishedCategories): with the food and drinks tab and the tools tab
 * given their vanilla anchors, the master preparations follow the potion, and the household book
 * found among the drinks moves beside the writable book in the tools tab.
 */
package dev.braritec.rpg.industry.creative;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import java.util.List;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CreativeTabsPublishTest {
    /* The vanilla items the stand-in's tabs lack, added while the test builds them. */
    private static boolean building;

    static {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FOOD_AND_DRINKS).register(output -> {
            if (!building) return;
            output.accept(Items.POTION);
            output.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("household_book")));
        });
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> {
            if (!building) return;
            output.accept(Items.WRITABLE_BOOK);
            output.accept(Items.BUNDLE);
        });
    }

    @Test
    void openingTheCreativeInventoryAddsPreparationsAndPlacesTheModsItems() {
        Minecraft mc = client();
        GameType mode = mc.gameMode.getPlayerMode();
        building = true;
        try {
            mc.gameMode.setLocalMode(GameType.CREATIVE);
            mc.setScreenAndShow(null);
            mc.options.keyInventory.setDown(true);
            mc.runTick(true);
            mc.options.keyInventory.setDown(false);
            assertInstanceOf(CreativeModeInventoryScreen.class, mc.gui.screen());
            CreativeModeTab drinks = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.FOOD_AND_DRINKS.identifier());
            List<ItemStack> drunk = List.copyOf(drinks.getDisplayItems());
            int potion = drunk.indexOf(drunk.stream().filter(stack -> stack.is(Items.POTION)).findFirst().orElseThrow());
            ItemStack dose = MasterPreparations.dose(MasterPreparations.Kind.values()[0], Items.POTION, 1);
            assertTrue(ItemStack.isSameItemSameComponents(drunk.get(potion + 1), dose), drunk.toString());
            assertFalse(drunk.stream().anyMatch(stack -> stack.is(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("household_book")))));
            CreativeModeTab tools = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.TOOLS_AND_UTILITIES.identifier());
            List<ItemStack> kept = List.copyOf(tools.getDisplayItems());
            int book = kept.indexOf(kept.stream().filter(stack -> stack.is(Items.WRITABLE_BOOK)).findFirst().orElseThrow());
            assertTrue(kept.get(book + 1).is(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("household_book"))), kept.toString());
        } finally {
            building = false;
            mc.setScreenAndShow(null);
            mc.gameMode.setLocalMode(mode);
        }
    }
}
