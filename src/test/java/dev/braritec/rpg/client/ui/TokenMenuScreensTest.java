/*
 * Checks the function screens that answer with menu buttons or slot clicks: the spirit and drake
 * screens show only the actions the menu allows and send them encoded with the menu token, the
 * wave preparation screen sends clicks only for filled, unlocked slots, and the ship cargo
 * manifest lists its cargo from slot 9 and sends its return action.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.drake.DrakeMenu;
import dev.braritec.rpg.industry.spirit.SpiritMenu;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Token menus are fed through setData and ticked. Function menus are filled before their screen
 * opens, and the wave and cargo tests check them without any tick.
 */
class TokenMenuScreensTest {
    /**
     * Raw types let one helper take each menu type. It sets the player's open menu first, so sent
     * strings name this menu's container id.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Screen show(MenuType type, AbstractContainerMenu menu) {
        Minecraft mc = client();
        mc.player.containerMenu = menu;
        return open(MenuScreens.create(type, menu, mc.player.getInventory(), Component.literal("Prueba")));
    }

    /**
     * Builds a function menu without showing it, so its slots can be filled before the screen is
     * created.
     */
    private static ChestMenu function(String id, int containerId) {
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        return FunctionMenus.type(definition).create(containerId, client().player.getInventory());
    }

    /**
     * Repeats the exact-id lookup to get the menu type, then shows the given menu under it.
     */
    private static Screen showFunction(String id, ChestMenu menu) {
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        return show(FunctionMenus.type(definition), menu);
    }

    /**
     * Paper carrying both a display name and custom data, as the wave preparation screen reads
     * both from a slot.
     */
    private static ItemStack named(String name, CompoundTag state) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
        return stack;
    }

    /**
     * The client's recorded actions, written as button or slot strings.
     */
    private static List<String> sent() {
        return client().gameMode.sent();
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void spiritShowsAllowedActionsAndSendsThemWithItsToken() {
        SpiritMenu menu = new SpiritMenu(141, client().player.getInventory());
        Screen screen = show(SpiritMenu.type(), menu);
        // Before any data arrives, the screen shows its loading text.
        assertTrue(texts(screen).contains("forest.spirit.loading"));
        // The mask in index 1 allows only entry 3, and index 2 holds token 5. Entry 2 is hidden,
        // and entry 3 is sent as 83, which equals 5 * 16 + 3.
        menu.setData(1, 1 << 3);
        menu.setData(2, 5);
        screen.tick();
        assertFalse(widget(screen, "forest.spirit.action.entry.2").visible);
        assertTrue(click(screen, "forest.spirit.action.entry.3"));
        assertEquals("button 141 83", sent().getLast());
        // Setting index 5 makes the run action for entry 3 active.
        menu.setData(5, 1);
        screen.tick();
        assertTrue(widget(screen, "forest.spirit.action.run.3").active);
    }

    @Test
    void drakeSwapsItsFirstRowsAndSendsEncodedActions() {
        DrakeMenu menu = new DrakeMenu(142, client().player.getInventory());
        Screen screen = show(DrakeMenu.type(), menu);
        // The mask allows actions 0 to 5, and indices 2 and 3 hold 100 and 2. With index 4 unset,
        // action 0 shows and action 2 is hidden. Action 1 is sent as 65636 * 8 + 1 = 525089.
        menu.setData(1, 0b111111);
        menu.setData(2, 100);
        menu.setData(3, 2);
        screen.tick();
        assertTrue(widget(screen, "forest.drake.action.0").visible);
        assertFalse(widget(screen, "forest.drake.action.2").visible);
        assertTrue(click(screen, "forest.drake.action.1"));
        assertEquals("button 142 " + (65636 * 8 + 1), sent().getLast());
        // Index 4 swaps the first rows: action 0 is hidden and action 2 shows, sent as 65636 * 8 +
        // 2 = 525090.
        menu.setData(4, 1);
        screen.tick();
        assertFalse(widget(screen, "forest.drake.action.0").visible);
        assertTrue(click(screen, "forest.drake.action.2"));
        assertEquals("button 142 " + (65636 * 8 + 2), sent().getLast());
    }

    @Test
    void wavePreparationClicksOnlyFilledUnlockedSlots() {
        ChestMenu menu = function("wave_preparation", 143);
        CompoundTag locked = new CompoundTag();
        locked.putBoolean("forest_wave_locked", true);
        CompoundTag selected = new CompoundTag();
        selected.putBoolean("forest_wave_selected", true);
        // The selected slot 12 gives the label "✓ Oleada 4", and pressing it sends slot 12. The
        // locked slot 20 stays inactive.
        menu.getSlot(12).set(named("Oleada", selected));
        menu.getSlot(20).set(named("Cerrada", locked));
        Screen screen = showFunction("wave_preparation", menu);
        assertFalse(widget(screen, "Cerrada").active);
        assertTrue(click(screen, "✓ Oleada 4"));
        assertEquals("slot 143 12 0 PICKUP", sent().getLast());
        // Done closes the screen without sending anything.
        int before = sent().size();
        assertTrue(click(screen, "gui.done"));
        assertEquals(before, sent().size());
        assertNull(client().gui.screen());
    }

    @Test
    void shipCargoManifestListsFromSlotNineAndSendsReturn() {
        ChestMenu menu = function("ship_cargo", 144);
        // Five ingots in slot 9; return sends slot 0.
        menu.getSlot(9).set(new ItemStack(Items.IRON_INGOT, 5));
        Screen screen = showFunction("ship_cargo", menu);
        assertTrue(click(screen, "function.braritec_rpg.return"));
        assertEquals("slot 144 0 0 PICKUP", sent().getLast());
        // Contents opens a ContextDetailsScreen whose text must list entry 1 with a stack of 5.
        // The body is passed as the failure message.
        assertTrue(click(screen, "progress.braritec_rpg.cargo.contents"));
        ContextDetailsScreen details = assertInstanceOf(ContextDetailsScreen.class, client().gui.screen());
        String body = String.join("\n", texts(details));
        assertTrue(body.contains("progress.braritec_rpg.cargo.slot[1]") && body.contains("progress.braritec_rpg.cargo.stack[5"), body);
    }
}
