/*
 * Checks the guild desk: the projects view offers enrolment and the roles view member cycling,
 * the tab button switches between them, member cycling needs more than one member, and actions
 * need a loaded view and are sent encoded with the view's token.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.guild.GuildMenu;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives a GuildMenu through data slots and slot 0, ticking the screen after each change, and
 * checks both views and the encoded button ids.
 */
class GuildDeskScreenTest {
    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void projectsAndRolesViewsSendTheirActions() {
        GuildMenu menu = new GuildMenu(271, client().player.getInventory());
        client().player.containerMenu = menu;
        Screen screen = open(MenuScreens.create(GuildMenu.type(), menu, client().player.getInventory(), Component.literal("Gremio")));
        // Data 9 is a bit mask, here 8 + 512 = 520; bit 3 matches enrol and bit 9 matches next
        // member, as the sent ids below show.
        menu.setData(9, (1 << 3) | (1 << 9));
        // Data 21 holds the token, 50, which is folded into every sent button id.
        menu.setData(21, 50);
        menu.setData(0, 1);
        screen.tick();
        // Enrol is still disabled, with its flag set and data 0 at 1, until slot 0 holds an item.
        assertFalse(widget(screen, "guild.braritec_rpg.enrol").active);
        menu.getSlot(0).set(new ItemStack(Items.PAPER));
        screen.tick();
        assertFalse(widget(screen, "guild.braritec_rpg.next_member").visible);
        assertTrue(click(screen, "guild.braritec_rpg.enrol"));
        // A sent id is token * 16 + action, so 50 * 16 + 3 = 803.
        assertEquals("button 271 " + (50 * 16 + 3), client().gameMode.sent().getLast());
        // The tab switch happens on the click itself, with no tick, and hides enrol.
        assertTrue(click(screen, "guild.braritec_rpg.roles_tab"));
        assertFalse(widget(screen, "guild.braritec_rpg.enrol").visible);
        // Next member is disabled even though its flag is set; it becomes usable only after data
        // 31 is set to 3.
        assertFalse(widget(screen, "guild.braritec_rpg.next_member").active);
        menu.setData(31, 3);
        screen.tick();
        assertTrue(click(screen, "guild.braritec_rpg.next_member"));
        // 50 * 16 + 9 = 809.
        assertEquals("button 271 " + (50 * 16 + 9), client().gameMode.sent().getLast());
        // In the roles view, the tab button is found under the projects tab label.
        widget(screen, "guild.braritec_rpg.projects_tab");
    }
}
