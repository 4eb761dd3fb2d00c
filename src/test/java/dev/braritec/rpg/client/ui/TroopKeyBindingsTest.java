/*
 * Checks the troop order keys: with a command baton in hand and no screen open, the general and
 * per-order keys send the forestorders command; without a baton, or with a screen open, the press
 * is dropped.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.key;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.industry.CommandBatonItem;
import dev.braritec.rpg.industry.TroopCommand;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class TroopKeyBindingsTest {
    /**
     * The commands the client connection has recorded, checked by count and by last entry.
     */
    private static List<String> commands() {
        return client().getConnection().commands();
    }

    @Test
    void orderKeysSendCommandsOnlyWithABatonAndNoScreen() {
        Minecraft mc = client();
        // Starts with no screen open and saves the off-hand stack so that the finally block can
        // put it back.
        mc.setScreenAndShow(null);
        ItemStack held = mc.player.getItemInHand(InteractionHand.OFF_HAND);
        // The baton is the first registered item that is a CommandBatonItem, and the order is the
        // id of the first TroopCommand value.
        ItemStack baton = new ItemStack(BuiltInRegistries.ITEM.stream().filter(CommandBatonItem.class::isInstance).findFirst().orElseThrow());
        String order = TroopCommand.values()[0].id();
        try {
            int before = commands().size();
            // With no baton in the off hand, the press adds no command.
            key("key.braritec_rpg.orders");
            assertEquals(before, commands().size());
            mc.player.setItemInHand(InteractionHand.OFF_HAND, baton);
            key("key.braritec_rpg.orders");
            assertEquals("forestorders", commands().getLast());
            key("key.braritec_rpg.order." + order);
            assertEquals("forestorders " + order, commands().getLast());
            // With a screen open the press is dropped, so exactly two commands were sent in total.
            mc.setScreenAndShow(new Screen(Component.literal("Pantalla")) { });
            key("key.braritec_rpg.orders");
            assertEquals(before + 2, commands().size());
        } finally {
            mc.setScreenAndShow(null);
            mc.player.setItemInHand(InteractionHand.OFF_HAND, held);
        }
    }
}
