/*
 * Checks the beacon tabs: a beacon screen opened while aiming at the beacon gets the beacon,
 * protection and defenders tabs and asks the server for that beacon's protection, the defenders
 * tab opens the defenders screen, and without an aimed block nothing is added or sent.
 */
package dev.braritec.rpg.client.territory;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.territory.BeaconProtectionAction;
import dev.braritec.rpg.territory.BeaconProtectionRequestPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BeaconScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BeaconProtectionClientTest {
    private static final BlockPos BEACON = new BlockPos(-30, 66, 12);

    private static BeaconScreen beaconScreen() {
        Minecraft mc = client();
        BeaconScreen screen = new BeaconScreen(new BeaconMenu(3, new SimpleContainer(1)), mc.player.getInventory(), Component.literal("Faro"));
        mc.setScreenAndShow(screen);
        return screen;
    }

    @Test
    void aimedBeaconGetsTabsAndAProtectionQuery() {
        client().hitResult = new BlockHitResult(Vec3.atCenterOf(BEACON), Direction.UP, BEACON, false);
        try {
            BeaconScreen screen = beaconScreen();
            assertEquals(new BeaconProtectionRequestPayload(BEACON, BeaconProtectionAction.QUERY, ""), sent(BeaconProtectionRequestPayload.class).getLast());
            assertFalse(widget(screen, "beacon_ui.braritec_rpg.tab.beacon").active);
            assertTrue(click(screen, "beacon_ui.braritec_rpg.tab.defenders"));
            assertInstanceOf(BeaconDefendersScreen.class, client().gui.screen());
        } finally {
            client().hitResult = null;
        }
    }

    @Test
    void withoutAnAimedBlockNothingIsAdded() {
        int before = sent(BeaconProtectionRequestPayload.class).size();
        BeaconScreen screen = beaconScreen();
        assertThrows(AssertionError.class, () -> widget(screen, "beacon_ui.braritec_rpg.tab.protection"));
        assertEquals(before, sent(BeaconProtectionRequestPayload.class).size());
    }
}
