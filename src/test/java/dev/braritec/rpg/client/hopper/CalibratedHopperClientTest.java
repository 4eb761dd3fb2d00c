/*
 * Checks the calibrated-hopper filter overlay: a hopper screen opened from a calibrated hopper gets
 * five ghost slots and asks for the filter, slot presses are held back until the filter arrives and
 * then sent (the left button copies, button 3 clears), and a hopper screen for an ordinary
 * block gets nothing.
 */
package dev.braritec.rpg.client.hopper;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.braritec.rpg.hopper.CalibratedHopperRequestPayload;
import dev.braritec.rpg.hopper.CalibratedHopperResponsePayload;
import dev.braritec.rpg.hopper.HopperFilterData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalibratedHopperClientTest {
    /**
     * Each test places a block at this position and restore() puts air back afterwards.
     */
    private static final BlockPos HOPPER = new BlockPos(2210, 64, 2210);

    /**
     * Puts the player two and a half blocks from the hopper and records a use of the block at used
     * before the screen opens. The overlay decides from this recorded block whether to attach.
     */
    private static HopperScreen openHopper(BlockPos used) {
        Minecraft mc = client();
        mc.player.setPos(2210.5, 64, 2212.5);
        CalibratedHopperOverlay.captureBlockUse(mc, new BlockHitResult(Vec3.atCenterOf(used), Direction.UP, used, false));
        HopperMenu menu = new HopperMenu(71, mc.player.getInventory());
        // The player's open menu is set to the new menu so that it matches the screen; restore()
        // puts the inventory menu back.
        mc.player.containerMenu = menu;
        HopperScreen screen = new HopperScreen(menu, mc.player.getInventory(), Component.literal("Tolva"));
        mc.setScreenAndShow(screen);
        return screen;
    }

    private static void press(HopperScreen screen, int slot, int button) {
        // Ghost slots are labelled 1 to 5, and the press lands 9 pixels in from the widget's
        // corner with the given mouse button.
        AbstractWidget ghost = widget(screen, "hopper_filter.braritec_rpg.slot[" + slot + "]");
        ghost.mouseClicked(new MouseButtonEvent(ghost.getX() + 9, ghost.getY() + 9, new MouseButtonInfo(button, 0)), false);
    }

    /**
     * The player's position before each test; openHopper moves the player, so restore() sets it
     * back.
     */
    private Vec3 start;

    @BeforeEach
    void remember() {
        start = client().player.position();
    }

    @AfterEach
    void restore() {
        Minecraft mc = client();
        mc.level.setBlock(HOPPER, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        mc.setScreenAndShow(null);
        mc.player.setPos(start);
        mc.player.containerMenu = mc.player.inventoryMenu;
    }

    @Test
    void calibratedHopperGetsGhostSlotsThatSendOnceTheFilterIsKnown() {
        client().level.setBlock(HOPPER, BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "calibrated_hopper")).defaultBlockState(), Block.UPDATE_ALL);
        HopperScreen screen = openHopper(HOPPER);
        // Opening asks for the filter with slot -1 and false, which changes nothing.
        assertEquals(new CalibratedHopperRequestPayload(HOPPER, -1, false), sent(CalibratedHopperRequestPayload.class).getLast());
        int before = sent(CalibratedHopperRequestPayload.class).size();
        press(screen, 1, 1);
        // The press comes before the filter has arrived, so no request goes out yet.
        assertEquals(before, sent(CalibratedHopperRequestPayload.class).size());
        receive(new CalibratedHopperResponsePayload(HOPPER, HopperFilterData.empty()));
        press(screen, 2, 0);
        // Label 2 becomes index 1 in the request, so labels count from one and indices from zero;
        // the left button (0) sends false.
        assertEquals(new CalibratedHopperRequestPayload(HOPPER, 1, false), sent(CalibratedHopperRequestPayload.class).getLast());
        press(screen, 5, 3);
        // Label 5 becomes index 4, and button 3 sends true.
        assertEquals(new CalibratedHopperRequestPayload(HOPPER, 4, true), sent(CalibratedHopperRequestPayload.class).getLast());
    }

    @Test
    void ordinaryHopperGetsNoOverlay() {
        // An ordinary hopper at the same position, so only the block type differs from the test
        // above.
        client().level.setBlock(HOPPER, Blocks.HOPPER.defaultBlockState(), Block.UPDATE_ALL);
        int before = sent(CalibratedHopperRequestPayload.class).size();
        HopperScreen screen = openHopper(HOPPER);
        // widget throws AssertionError when no widget has the label, so this proves no ghost slot
        // was added.
        assertThrows(AssertionError.class, () -> widget(screen, "hopper_filter.braritec_rpg.slot[1]"));
        // No filter request is sent for an ordinary hopper.
        assertEquals(before, sent(CalibratedHopperRequestPayload.class).size());
    }
}
