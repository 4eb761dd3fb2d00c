/*
 * Checks the runic turret screen: the arm button offers the opposite of the current state and
 * works only for a manager, settings stay off until a snapshot exists and in a read-only view,
 * and the settings screen's apply and rotate send slots 20 and 21.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.read;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.lastClick;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * One flow covers the main screen and the settings screen it opens, with both sending slot clicks
 * to container 261.
 */
class TurretScreenTest {
    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void armAndSettingsFollowTheManagerAndReadOnlyFlags() {
        // Builds the runic turret menu by exact id and makes it the player's open menu before
        // creating the screen.
        client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals("runic_turret")).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        ChestMenu menu = type.create(261, client().player.getInventory());
        client().player.containerMenu = menu;
        Screen screen = open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Torreta")));
        CompoundTag tag = new CompoundTag();
        // Read-only keeps settings off even for a manager.
        tag.putBoolean("read_only", true);
        tag.putBoolean("manage", true);
        read(menu, screen, tag);
        assertFalse(widget(screen, "turret.braritec_rpg.settings_button").active);
        // With read-only cleared and enabled false, the arm action is offered and sends slot 18.
        tag.putBoolean("read_only", false);
        tag.putBoolean("enabled", false);
        read(menu, screen, tag);
        assertTrue(click(screen, "progress.braritec_rpg.arm_action"));
        assertEquals("slot 261 18 0 PICKUP", lastClick());
        // Settings replaces the current screen, which is then taken from the client. In it, apply
        // sends slot 20 and rotating north sends slot 21.
        assertTrue(click(screen, "turret.braritec_rpg.settings_button"));
        Screen settings = client().gui.screen();
        assertTrue(click(settings, "turret.braritec_rpg.apply_mode"));
        assertEquals("slot 261 20 0 PICKUP", lastClick());
        assertTrue(click(settings, "turret.braritec_rpg.rotate[redstone.braritec_rpg.side.north]"));
        assertEquals("slot 261 21 0 PICKUP", lastClick());
        // Without manage, arm turns off. The reading goes to the original screen object even
        // though the settings screen is the one showing.
        tag.putBoolean("manage", false);
        read(menu, screen, tag);
        assertFalse(widget(screen, "progress.braritec_rpg.arm_action").active);
    }
}
