/*
 * Checks the archive cells: a click on an archive cell withdraws its stack and button 3 a single
 * item, a click on a player inventory cell deposits that slot, and a read-only archive opens the
 * cell's details instead of sending anything.
 */
package dev.braritec.rpg.client.archive;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.nextArchiveSerial;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.braritec.rpg.archive.ArchiveAction;
import dev.braritec.rpg.archive.ArchiveRequestPayload;
import dev.braritec.rpg.archive.ArchiveSnapshotPayload;
import dev.braritec.rpg.client.ui.ContextDetailsScreen;
import dev.braritec.rpg.client.ui.PhysicalCellButton;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each call first clears the screen: a later snapshot for the same table updates an open window in
 * place, so without the clear the second call would reuse the first window. The revision sets the
 * low bit, which in these tests marks an opening snapshot; the serial is shifted left by two to
 * keep the two low bits free (serial 5 gives 20, then 21 with the bit). `transfers` false gives
 * the read-only archive.
 */
class ResonanceArchiveCellsTest {
    private static final BlockPos TABLE = new BlockPos(2300, 70, 4300);
    private static final long FORMAT = 0x4650_0000_0000_0000L;

    private static ResonanceArchiveScreen openArchive(long serial, boolean transfers) {
        client().setScreenAndShow(null);
        receive(new ArchiveSnapshotPayload(TABLE, FORMAT | (serial << 2) | 1L, 2, 3, 4, 108, transfers,
                List.of(new ArchiveSnapshotPayload.Entry(new ItemStack(Items.COBBLESTONE), 70, true)), 0, 1));
        return assertInstanceOf(ResonanceArchiveScreen.class, client().gui.screen());
    }

    /**
     * Keeps only the cell buttons, in the screen's child order: the first is the archive's
     * cobblestone cell and the last is a player inventory cell, as the withdraw and deposit checks
     * rely on.
     */
    private static List<AbstractWidget> cells(Screen screen) {
        return screen.children().stream().filter(PhysicalCellButton.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /**
     * Clicks 4 pixels inside the cell's top-left corner so the point falls within the widget.
     * `button` 0 is the plain click and 3 the single-item withdrawal.
     */
    private static void press(Screen screen, AbstractWidget cell, int button) {
        screen.mouseClicked(new MouseButtonEvent(cell.getX() + 4, cell.getY() + 4, new MouseButtonInfo(button, 0)), false);
    }

    /**
     * Clears the screen so no archive window is left open for the next test.
     */
    @AfterEach
    void close() {
        client().setScreenAndShow(null);
    }

    @Test
    void cellsWithdrawAndDepositAndReadOnlyCellsOnlyInspect() {
        long serial = nextArchiveSerial();
        ResonanceArchiveScreen screen = openArchive(serial, true);
        // Rebuilt with the same formula `openArchive` used, since every request must carry the
        // revision of the snapshot the window shows.
        long revision = FORMAT | (serial << 2) | 1L;
        List<AbstractWidget> cells = cells(screen);
        press(screen, cells.getFirst(), 0);
        // Slot 0 is the index of the first archive cell; a withdrawal names the cell it came from.
        assertEquals(new ArchiveRequestPayload(TABLE, revision, ArchiveAction.WITHDRAW_STACK, 0), sent(ArchiveRequestPayload.class).getLast());
        press(screen, cells.getFirst(), 3);
        assertEquals(new ArchiveRequestPayload(TABLE, revision, ArchiveAction.WITHDRAW_ONE, 0), sent(ArchiveRequestPayload.class).getLast());
        press(screen, cells.getLast(), 0);
        // Only the action is checked here; the slot number of the player cell is not pinned.
        ArchiveRequestPayload deposit = sent(ArchiveRequestPayload.class).getLast();
        assertEquals(ArchiveAction.DEPOSIT_PLAYER_SLOT, deposit.action());
        ResonanceArchiveScreen readOnly = openArchive(nextArchiveSerial(), false);
        // The request count is taken before the click, so an unchanged count at the assertion
        // proves the read-only click sent nothing.
        int before = sent(ArchiveRequestPayload.class).size();
        press(readOnly, cells(readOnly).getFirst(), 0);
        assertEquals(before, sent(ArchiveRequestPayload.class).size());
        assertInstanceOf(ContextDetailsScreen.class, client().gui.screen());
    }
}
