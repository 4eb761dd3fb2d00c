/*
 * Checks machine screens that enable their actions from the server's slot-9 reading and send them
 * as slot clicks: the ritual's join, start and leave follow readiness, membership and leadership;
 * the weather's prepare needs known, idle, supplied humidity; the catapult's controls need
 * "operate" and firing also a ready state.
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each test opens one function menu under its own container id, feeds it readings through read and
 * checks widgets and the click strings, whose second field is that container id.
 */
class ReadingMachineScreensTest {
    private ChestMenu menu;
    private Screen screen;

    /**
     * Picks the definition whose id matches exactly and fails through orElseThrow if none does. It
     * builds the chest menu and makes it the player's open menu before creating the screen, so
     * clicks from the screen are reported against this menu and its container id.
     */
    private void openFunction(String id, int containerId) {
        Minecraft mc = client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        menu = type.create(containerId, mc.player.getInventory());
        mc.player.containerMenu = menu;
        screen = open(MenuScreens.create(type, menu, mc.player.getInventory(), Component.literal(id)));
    }

    /**
     * Runs closeMenu after every test, since each test leaves its screen open.
     */
    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void ritualJoinStartAndLeaveFollowTheGroup() {
        openFunction("confluence_ritual", 201);
        CompoundTag tag = new CompoundTag();
        tag.putString("ready", "ready");
        tag.putInt("members", 4);
        // With ready set and four members, join stays off; the same tag with two members is what
        // lets join be pressed below.
        read(menu, screen, tag);
        assertFalse(widget(screen, "ritual.braritec_rpg.join_button").active);
        tag.putInt("members", 2);
        read(menu, screen, tag);
        // Leave is off while joined is not set.
        assertFalse(widget(screen, "ritual.braritec_rpg.leave_button").active);
        // Join goes out as a click on slot 18, written as container id, slot, button 0 and PICKUP.
        assertTrue(click(screen, "ritual.braritec_rpg.join_button"));
        assertEquals("slot 201 18 0 PICKUP", lastClick());
        tag.putBoolean("joined", true);
        tag.putBoolean("leader", true);
        // Once joined and leader are both true, join turns off again, while start sends slot 19
        // and leave sends slot 21.
        read(menu, screen, tag);
        assertFalse(widget(screen, "ritual.braritec_rpg.join_button").active);
        assertTrue(click(screen, "ritual.braritec_rpg.start_button"));
        assertEquals("slot 201 19 0 PICKUP", lastClick());
        assertTrue(click(screen, "ritual.braritec_rpg.leave_button"));
        assertEquals("slot 201 21 0 PICKUP", lastClick());
    }

    @Test
    void weatherPreparesOnlyKnownIdleSuppliedHumidity() {
        openFunction("local_weather", 202);
        CompoundTag tag = new CompoundTag();
        tag.putString("humidity_materials", "");
        // The tag carries the materials key but no humidity_known, so prepare stays off.
        read(menu, screen, tag);
        assertFalse(widget(screen, "weather.braritec_rpg.prepare_button").active);
        tag.putBoolean("humidity_known", true);
        // Known humidity is not enough while wait is 30; prepare is only pressed after wait drops
        // to 0, and it then sends slot 18.
        tag.putInt("wait", 30);
        read(menu, screen, tag);
        assertFalse(widget(screen, "weather.braritec_rpg.prepare_button").active);
        tag.putInt("wait", 0);
        read(menu, screen, tag);
        assertTrue(click(screen, "weather.braritec_rpg.prepare_button"));
        assertEquals("slot 202 18 0 PICKUP", lastClick());
    }

    @Test
    void catapultControlsNeedOperateAndFireNeedsReady() {
        openFunction("support_catapult", 203);
        CompoundTag tag = new CompoundTag();
        // Operate alone allows steering, with left on slot 10, but fire stays off because no state
        // is set yet.
        tag.putBoolean("operate", true);
        read(menu, screen, tag);
        assertFalse(widget(screen, "catapult.braritec_rpg.fire_button").active);
        assertTrue(click(screen, "catapult.braritec_rpg.left_button"));
        assertEquals("slot 203 10 0 PICKUP", lastClick());
        // With state set to ready, fire is sent as slot 19.
        tag.putString("state", "ready");
        read(menu, screen, tag);
        assertTrue(click(screen, "catapult.braritec_rpg.fire_button"));
        assertEquals("slot 203 19 0 PICKUP", lastClick());
        // Clearing operate turns the controls off again, and unwind is checked as one case of
        // this.
        tag.putBoolean("operate", false);
        read(menu, screen, tag);
        assertFalse(widget(screen, "catapult.braritec_rpg.unwind_button").active);
    }
}
