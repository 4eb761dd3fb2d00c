/*
 * Checks /forestorders (TroopControls.register/execute): only baton holders see it, it opens the
 * troop menu, orders are gated by baton tier, group mode toggles and repeated orders are throttled.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TroopControlsTest {
    private static void hold(String baton) {
        TestServer.host().player().setItemInHand(InteractionHand.MAIN_HAND,
            baton == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(baton))));
        TestServer.run("tick 5");
    }

    @AfterEach
    void drop() {
        hold(null);
    }

    /* Without a baton the command is unknown; with one it opens the troop menu. */
    @Test
    void batonOpensTroopMenu() {
        hold(null);
        assertTrue(TestServer.run("/forestorders").contains("Unknown command"));
        hold("wood_command_baton");
        assertTrue(TestServer.run("/forestorders").contains("menu: command.braritec_rpg.menu"));
    }

    /* A wood baton gives follow (asking for a troop) but refuses wait and group for their tiers. */
    @Test
    void ordersGatedByBatonTier() {
        hold("wood_command_baton");
        assertTrue(TestServer.run("/forestorders follow").contains("command.braritec_rpg.choose"));
        TestServer.run("tick 5");
        assertTrue(TestServer.run("/forestorders wait").contains("command.braritec_rpg.needs[2]"));
        // Untranslated, both refusals read the same, and the same notice is dropped within 60 ticks.
        TestServer.run("tick 60");
        assertTrue(TestServer.run("/forestorders group").contains("command.braritec_rpg.needs[7]"));
    }

    /* A steel baton toggles group mode on and off; an order within 4 ticks of the last is dropped. */
    @Test
    void groupModeTogglesAndThrottles() {
        hold("steel_command_baton");
        assertTrue(TestServer.run("/forestorders group").contains("group_mode[command.braritec_rpg.group_on]"));
        assertFalse(TestServer.run("/forestorders group").contains("group_mode"));
        TestServer.run("tick 5");
        assertTrue(TestServer.run("/forestorders group").contains("group_mode[command.braritec_rpg.group_off]"));
    }
}
