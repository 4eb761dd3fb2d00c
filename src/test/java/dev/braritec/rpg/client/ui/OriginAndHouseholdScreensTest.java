/*
 * Checks the origin and household screens: origin actions wait for a loaded view (only Done is
 * usable before), the previewed kind is marked, and a chosen kind is sent with the view's token;
 * household actions need a loaded view with names, follow the open tab, and are sent with the
 * token.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.lastClick;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.household.HouseholdMenu;
import dev.braritec.rpg.industry.origin.OriginMenu;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Opens origin and household menus and writes data slots to load their views, ticking after each
 * change.
 */
class OriginAndHouseholdScreensTest {
    /**
     * Raw types let one helper accept both menu types despite their differing generic parameters;
     * the suppression covers the resulting unchecked call.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Screen show(MenuType type, AbstractContainerMenu menu) {
        // The menu becomes the player's open menu before the screen is created.
        client().player.containerMenu = menu;
        return open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Casa")));
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void originWaitsForItsViewAndSendsTheChosenKind() {
        OriginMenu menu = new OriginMenu(231, client().player.getInventory());
        Screen screen = show(OriginMenu.type(), menu);
        // Data 3 is the allowed-kinds mask, here 2 + 128 = 130, so kinds 1 and 7 are offered.
        menu.setData(3, (1 << 1) | (1 << 7));
        // Data 4 is the token, 100, which is folded into the sent id.
        menu.setData(4, 100);
        // Data 1 set to 1 marks kind 1 as previewed, so the craft label carries the bullet prefix.
        menu.setData(1, 1);
        screen.tick();
        // Data 0 is still 0, so the kind button is disabled while Done stays usable.
        assertFalse(widget(screen, "• origin.braritec_rpg.kind.craft").active);
        assertTrue(widget(screen, "gui.done").active);
        menu.setData(0, 1);
        screen.tick();
        assertTrue(click(screen, "• origin.braritec_rpg.kind.craft"));
        // The sent id is token * 8 + kind, so 100 * 8 + 1 = 801.
        assertEquals("button 231 " + (100 * 8 + 1), lastClick());
    }

    @Test
    void householdActionsFollowTheTabAndNeedALoadedView() {
        HouseholdMenu menu = new HouseholdMenu(232, client().player.getInventory());
        Screen screen = show(HouseholdMenu.type(), menu);
        // Data 8 is the action mask, here 8 + 2048 = 2056, for actions 3 and 11.
        menu.setData(8, (1 << 3) | (1 << 11));
        // Data 10 is the token, 77.
        menu.setData(10, 77);
        menu.setData(0, 1);
        screen.tick();
        // Action 3 stays disabled, even with data 0 at 1, until slot 0 holds an item.
        assertFalse(widget(screen, "household.braritec_rpg.action.3").active);
        menu.getSlot(0).set(new ItemStack(Items.PAPER));
        screen.tick();
        // Action 11 is hidden while the first tab is open.
        assertFalse(widget(screen, "household.braritec_rpg.action.11").visible);
        assertTrue(click(screen, "household.braritec_rpg.action.3"));
        // The sent id is token * 32 + action, so 77 * 32 + 3 = 2467.
        assertEquals("button 232 " + (77 * 32 + 3), lastClick());
        // Data 1 set to 1 opens the other tab, which hides action 3 and shows action 11.
        menu.setData(1, 1);
        screen.tick();
        assertFalse(widget(screen, "household.braritec_rpg.action.3").visible);
        assertTrue(click(screen, "household.braritec_rpg.action.11"));
        // 77 * 32 + 11 = 2475.
        assertEquals("button 232 " + (77 * 32 + 11), lastClick());
    }
}
