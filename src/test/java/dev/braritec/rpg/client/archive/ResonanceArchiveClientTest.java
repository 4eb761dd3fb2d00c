/*
 * Checks the Resonance Archive client: an opening snapshot opens the archive window whose crafting
 * button and periodic refresh send requests for that table and revision, a later snapshot for the
 * same table updates it in place, a non-opening one opens nothing, and an incomplete view sends no
 * crafting request. In the client host, an archive built as a player builds it (a level-four beacon
 * claimed through itself, the table on it inside an obsidian ring) opens its window when used, and
 * the server answers the window's refresh with a snapshot the window shows.
 */
package dev.braritec.rpg.client.archive;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.nextArchiveSerial;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;

import dev.braritec.rpg.archive.ArchiveAction;
import dev.braritec.rpg.archive.ArchiveRequestPayload;
import dev.braritec.rpg.archive.ArchiveSnapshotPayload;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/**
 * Fixed table position and revision prefix shared by every snapshot these tests receive.
 */
class ResonanceArchiveClientTest {
    private static final BlockPos TABLE = new BlockPos(2230, 70, 2230);
    private static final long FORMAT = 0x4650_0000_0000_0000L;

    /**
     * One cobblestone entry with transfers allowed, so the window built from it is a complete,
     * writable view.
     */
    private static ArchiveSnapshotPayload snapshot(long revision) {
        return new ArchiveSnapshotPayload(TABLE, revision, 2, 3, 4, 108, true,
                List.of(new ArchiveSnapshotPayload.Entry(new ItemStack(Items.COBBLESTONE), 70, true)));
    }

    @Test
    void openingSnapshotOpensTheArchiveThatSendsCraftAndRefreshRequests() {
        client().setScreenAndShow(null);
        // Low bit set: an opening snapshot, which must open the window from no screen.
        long revision = FORMAT | (nextArchiveSerial() << 2) | 1L;
        receive(snapshot(revision));
        ResonanceArchiveScreen screen = assertInstanceOf(ResonanceArchiveScreen.class, client().gui.screen());
        click(screen, "crafting.braritec_rpg.open");
        // Actions not tied to a cell, such as opening crafting or refreshing, carry -1 as their
        // slot.
        assertEquals(new ArchiveRequestPayload(TABLE, revision, ArchiveAction.OPEN_CRAFTING, -1), sent(ArchiveRequestPayload.class).getLast());
        // Twenty ticks are enough for the window's periodic refresh to fire, so the refresh is the
        // latest request sent after them.
        for (int i = 0; i < 20; i++) screen.tick();
        assertEquals(new ArchiveRequestPayload(TABLE, revision, ArchiveAction.REFRESH, -1), sent(ArchiveRequestPayload.class).getLast());
        // Low bit clear, so this snapshot does not open a window; it reaches the one already open
        // for the same table.
        long next = FORMAT | (nextArchiveSerial() << 2);
        receive(snapshot(next));
        assertSame(screen, client().gui.screen());
        for (int i = 0; i < 20; i++) screen.tick();
        // The refresh after the update carries the new revision, which shows the window took over
        // the later snapshot instead of keeping the first.
        assertEquals(next, sent(ArchiveRequestPayload.class).getLast().revision());
        client().setScreenAndShow(null);
    }

    @Test
    void theTableOfABuiltArchiveOpensItsWindowWhoseRefreshTheServerAnswers() {
        // The fills stack four iron layers, 9×9, 7×7, 5×5 and 3×3 blocks, under the beacon. The
        // obsidian fills then leave a ring one block above the beacon with crying obsidian only at
        // its four corners, after the air fill clears the 7×7 inside. The table sits inside the
        // ring, right on the beacon. The account is confirmed first, and the beacon is claimed
        // with an iron ingot held before the hand is emptied to use the table.
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20",
                "fill minecraft:iron_block ~-4 ~-3 ~-1 ~4 ~-3 ~7", "fill minecraft:iron_block ~-3 ~-2 ~ ~3 ~-2 ~6",
                "fill minecraft:iron_block ~-2 ~-1 ~1 ~2 ~-1 ~5", "fill minecraft:iron_block ~-1 ~ ~2 ~1 ~ ~4",
                "place minecraft:beacon ~ ~1 ~3", "fill minecraft:crying_obsidian ~-4 ~2 ~-1 ~4 ~2 ~7",
                "fill minecraft:obsidian ~-3 ~2 ~-1 ~3 ~2 ~7", "fill minecraft:obsidian ~-4 ~2 ~ ~4 ~2 ~6",
                "fill minecraft:air ~-3 ~2 ~ ~3 ~2 ~6", "place braritec_rpg:archive_table ~ ~2 ~3",
                "hold minecraft:iron_ingot", "tick 1", "/faro reclamar", "hold minecraft:air", "tick 1",
                "use ~ ~2 ~3", "tick 20", "screen");
        // Each search starts at the previous hit, so the window, the 20 ticks, the server's
        // snapshot and the updated window must appear in that order. A missing one returns -1 and
        // fails the comparisons.
        int opened = out.indexOf("screen: ResonanceArchiveScreen", out.indexOf("> use ~ ~2 ~3"));
        int refresh = out.indexOf("> tick 20", opened);
        int answered = out.indexOf("payload: braritec_rpg:archive_snapshot_v2", refresh);
        int shown = out.indexOf("text: archive.braritec_rpg.status", out.indexOf("screen: ResonanceArchiveScreen", answered));
        assertTrue(opened > 0 && refresh > opened && answered > refresh && shown > answered, out);
        // The transcript must contain no reported error anywhere along the way.
        assertTrue(!out.contains("error:"), out);
    }

    @Test
    void nonOpeningSnapshotOpensNothingAndIncompleteViewsSendNoCraft() {
        client().setScreenAndShow(null);
        // Without the low bit the snapshot opens nothing from no screen.
        receive(snapshot(FORMAT | (nextArchiveSerial() << 2)));
        assertNull(client().gui.screen());
        // Value 3 sets the opening bit and the next one. With that bit set, the crafting click
        // must leave the sent count unchanged.
        receive(snapshot(FORMAT | (nextArchiveSerial() << 2) | 3L));
        ResonanceArchiveScreen screen = assertInstanceOf(ResonanceArchiveScreen.class, client().gui.screen());
        int before = sent(ArchiveRequestPayload.class).size();
        click(screen, "crafting.braritec_rpg.open");
        assertEquals(before, sent(ArchiveRequestPayload.class).size());
        client().setScreenAndShow(null);
    }
}
