/*
 * Checks connected-crafting stock: a snapshot for the open crafting menu adds its network stock to
 * the counted items and leaves out slots it marks locked, while a snapshot for another menu id is
 * dropped and counting stays on the plain inventory; the crafting screen's recipe book counts the
 * inventory with the same stock.
 */
package dev.braritec.rpg.client.crafting;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.crafting.CraftingProtocol;
import java.lang.reflect.Field;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ConnectedCraftingClientTest {
    /*
     * The crafting screen's recipe book counts what the player holds when it opens
     * (RecipeBookComponent.updateStackedContents), and again on its tick once the snapshot marked the inventory changed.
     */
    @Test
    void theRecipeBookCountsTheSnapshotStock() throws ReflectiveOperationException {
        Minecraft mc = client();
        AbstractContainerMenu previous = mc.player.containerMenu;
        CraftingMenu menu = new CraftingMenu(43, mc.player.getInventory());
        mc.player.containerMenu = menu;
        mc.player.getInventory().setItem(20, new ItemStack(Items.STICK, 10));
        mc.player.getInventory().setItem(21, new ItemStack(Items.STICK, 5));
        try {
            CraftingScreen screen = new CraftingScreen(menu, mc.player.getInventory(), Component.translatable("container.crafting"));
            mc.setScreenAndShow(screen);
            assertEquals(15, counted(screen).count(Items.STICK));
            receive(new CraftingProtocol.Snapshot(43, 1L << 21, Map.of(BuiltInRegistries.ITEM.getId(Items.STICK), 20)));
            screen.tick();
            assertEquals(30, counted(screen).count(Items.STICK));
        } finally {
            mc.setScreenAndShow(null);
            mc.player.getInventory().setItem(20, ItemStack.EMPTY);
            mc.player.getInventory().setItem(21, ItemStack.EMPTY);
            mc.player.containerMenu = previous;
        }
    }

    /* What the screen's recipe book counted. */
    private static StackedItemContents counted(CraftingScreen screen) throws ReflectiveOperationException {
        Field book = AbstractRecipeBookScreen.class.getDeclaredField("recipeBookComponent");
        book.setAccessible(true);
        Field counted = RecipeBookComponent.class.getDeclaredField("stackedContents");
        counted.setAccessible(true);
        return (StackedItemContents) counted.get(book.get(screen));
    }

    @Test
    void snapshotStockCountsOnlyForItsOpenMenuAndSkipsLockedSlots() {
        Minecraft mc = client();
        AbstractContainerMenu previous = mc.player.containerMenu;
        CraftingMenu menu = new CraftingMenu(41, mc.player.getInventory());
        mc.player.containerMenu = menu;
        mc.player.getInventory().setItem(20, new ItemStack(Items.STICK, 10));
        mc.player.getInventory().setItem(21, new ItemStack(Items.STICK, 5));
        int stick = BuiltInRegistries.ITEM.getId(Items.STICK);
        try {
            receive(new CraftingProtocol.Snapshot(42, 0L, Map.of(stick, 99)));
            assertEquals(15, ConnectedCraftingClient.available(menu, new ItemStack(Items.STICK)));
            receive(new CraftingProtocol.Snapshot(41, 1L << 21, Map.of(stick, 20)));
            assertEquals(30, ConnectedCraftingClient.available(menu, new ItemStack(Items.STICK)));
            assertEquals(0, ConnectedCraftingClient.available(menu, ItemStack.EMPTY));
        } finally {
            mc.player.getInventory().setItem(20, ItemStack.EMPTY);
            mc.player.getInventory().setItem(21, ItemStack.EMPTY);
            mc.player.containerMenu = previous;
        }
    }
}
