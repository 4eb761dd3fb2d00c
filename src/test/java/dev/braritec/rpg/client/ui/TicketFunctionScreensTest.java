/*
 * Checks the function screens that answer with their own packets, tagged with the menu id and the
 * server's ticket: the mill's work and pause buttons send MillActions following the slot-9
 * reading, the scroll screen confirms only a readable formula with its quote, and the freight
 * wizard confirms only a complete order; a malformed ticket sends nothing.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.mill.MillAction;
import dev.braritec.rpg.industry.rail.FreightAction;
import dev.braritec.rpg.industry.spell.ScrollAction;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each menu reads its packet tag from a paper stack: slot 9 for the mill and the scroll, slot 0
 * for freight.
 */
class TicketFunctionScreensTest {
    private ChestMenu menu;

    /**
     * Finds the definition by exact id, failing if none matches. It sets the new menu as the
     * player's open menu before building the screen and keeps it for reading.
     */
    private Screen openFunction(String id, int containerId) {
        Minecraft mc = client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        menu = type.create(containerId, mc.player.getInventory());
        mc.player.containerMenu = menu;
        return open(MenuScreens.create(type, menu, mc.player.getInventory(), Component.literal(id)));
    }

    /**
     * Writes the tag as custom data on a fresh paper stack. Replacing the stack is how each step
     * changes what the screen reads.
     */
    private void reading(int slot, CompoundTag tag) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        menu.getSlot(slot).set(stack);
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void millButtonsSendActionsFollowingTheReading() {
        Screen screen = openFunction("millstone", 171);
        // A random ticket. Every packet must carry it back together with the container id, so the
        // equality checks prove both are copied from the reading.
        UUID ticket = UUID.randomUUID();
        CompoundTag tag = new CompoundTag();
        tag.putString("ticket", ticket.toString());
        // In state ready_manual, work is sent as action 0 and pause as action 2.
        tag.putString("state", "ready_manual");
        reading(9, tag);
        screen.tick();
        assertTrue(click(screen, "mill.braritec_rpg.work"));
        assertEquals(new MillAction(171, ticket, 0), sent(MillAction.class).getLast());
        assertTrue(click(screen, "progress.braritec_rpg.pause_action"));
        assertEquals(new MillAction(171, ticket, 2), sent(MillAction.class).getLast());
        // With own_batch set and enabled false, cancel batch is sent as action 1 and resume as
        // action 3.
        tag.putBoolean("own_batch", true);
        tag.putBoolean("enabled", false);
        reading(9, tag);
        screen.tick();
        assertTrue(click(screen, "mill.braritec_rpg.cancel_batch"));
        assertEquals(new MillAction(171, ticket, 1), sent(MillAction.class).getLast());
        assertTrue(click(screen, "progress.braritec_rpg.resume_action"));
        assertEquals(new MillAction(171, ticket, 3), sent(MillAction.class).getLast());
        // A ticket that does not parse as a UUID: no tick follows this reading, yet the click adds
        // no MillAction and cancel batch reports inactive.
        tag.putString("ticket", "caducado");
        reading(9, tag);
        int before = sent(MillAction.class).size();
        click(screen, "mill.braritec_rpg.cancel_batch");
        assertEquals(before, sent(MillAction.class).size());
        assertFalse(widget(screen, "mill.braritec_rpg.cancel_batch").active);
    }

    @Test
    void scrollConfirmsOnlyAReadableFormulaWithItsQuote() {
        Screen screen = openFunction("scroll_inscription", 172);
        // A quote alone leaves confirm off.
        UUID quote = UUID.randomUUID();
        CompoundTag tag = new CompoundTag();
        tag.putString("quote", quote.toString());
        reading(9, tag);
        screen.tick();
        assertFalse(widget(screen, "scroll.braritec_rpg.confirm").active);
        // Adding the tag of the first formula from SpellFormula.all under forest_spell enables
        // confirm, which sends a ScrollAction with the container id and the quote.
        tag.put("forest_spell", SpellFormula.all().getFirst().tag());
        reading(9, tag);
        screen.tick();
        assertTrue(click(screen, "scroll.braritec_rpg.confirm"));
        assertEquals(new ScrollAction(172, quote), sent(ScrollAction.class).getLast());
    }

    @Test
    void freightConfirmsOnlyACompleteOrder() {
        Screen screen = openFunction("rail_freight", 173);
        UUID ticket = UUID.randomUUID();
        CompoundTag tag = new CompoundTag();
        tag.putString("ticket", ticket.toString());
        // A cart without a destination leaves confirm off.
        tag.putString("cart", "carro_2200");
        reading(0, tag);
        screen.tick();
        assertFalse(widget(screen, "freight.braritec_rpg.confirm").active);
        // A destination plus three wheat in slot 1 make the order complete, and confirm then sends
        // action 6.
        tag.putString("destination", "Estacion Norte");
        reading(0, tag);
        menu.getSlot(1).set(new ItemStack(Items.WHEAT, 3));
        screen.tick();
        assertTrue(click(screen, "freight.braritec_rpg.confirm"));
        assertEquals(new FreightAction(173, ticket, 6), sent(FreightAction.class).getLast());
        // With existing set, confirm turns off again, and pause sends action 7.
        tag.putBoolean("existing", true);
        reading(0, tag);
        screen.tick();
        assertFalse(widget(screen, "freight.braritec_rpg.confirm").active);
        assertTrue(click(screen, "freight.braritec_rpg.pause"));
        assertEquals(new FreightAction(173, ticket, 7), sent(FreightAction.class).getLast());
    }
}
