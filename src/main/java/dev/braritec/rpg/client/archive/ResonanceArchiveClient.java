/*
 * Registers, once per client, a receiver for Resonance Archive snapshot payloads and rebuilds full
 * snapshots from them through one shared ArchiveSnapshotParts buffer. Each payload is handled on
 * the client thread, and only if the connection, player and level captured when it arrived still
 * match. A completed snapshot updates an open archive screen for the same table, or one behind a
 * details screen; otherwise it may open a new archive window. Requests go the other way through
 * request, and only when that payload type can be sent.
 */
package dev.braritec.rpg.client.archive;

import dev.braritec.rpg.archive.ArchiveAction;
import dev.braritec.rpg.archive.ArchiveRequestPayload;
import dev.braritec.rpg.archive.ArchiveSnapshotParts;
import dev.braritec.rpg.archive.ArchiveSnapshotPayload;
import dev.braritec.rpg.archive.ArchiveViewSessions;
import dev.braritec.rpg.client.ui.ContextDetailsScreen;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Client-side receiver for Resonance Archive snapshots and sender of archive requests.
 */
public final class ResonanceArchiveClient {
    /**
     * Guards against registering the receiver twice; it is read and set only inside the
     * synchronized initialize.
     */
    private static boolean initialized;
    /**
     * One buffer is shared by all incoming payloads; its accept gives either the full entry list
     * or null, and on null the handler stops.
     */
    private static final ArchiveSnapshotParts<List<Object>, ArchiveSnapshotPayload.Entry> PARTS =
            new ArchiveSnapshotParts<>();

    private ResonanceArchiveClient() {
    }

    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;

        // Captured on the network thread, so the task queued below can detect a change of
        // connection, player or level before it runs.
        ClientPlayNetworking.registerGlobalReceiver(ArchiveSnapshotPayload.TYPE, (payload, context) -> {
            LocalPlayer player = context.player();
            ClientPacketListener connection = player.connection;
            Level level = player.level();
            context.client().execute(() -> {
                // Drops the payload if anything captured above has changed since arrival, so stale
                // parts never reach the shared buffer.
                if (context.client().getConnection() != connection
                        || context.client().player != player
                        || player.level() != level) return;
                // Passes the connection, the revision, the header fields as one list, the offset,
                // the total count and this payload's entries; everything below depends on the
                // result.
                List<ArchiveSnapshotPayload.Entry> entries = PARTS.accept(
                        context.client().getConnection(), payload.revision(),
                        List.of(payload.tablePos(), payload.activeGolems(),
                                payload.linkedGolems(), payload.accessibleChests(),
                                payload.chestCapacity(), payload.transfersEnabled()),
                        payload.offset(), payload.totalEntries(), payload.entries());
                if (entries == null) return;
                // Builds one payload from the header of this last part and the assembled entries,
                // without the offset and total used by the parts.
                ArchiveSnapshotPayload complete = new ArchiveSnapshotPayload(
                        payload.tablePos(), payload.revision(), payload.activeGolems(),
                        payload.linkedGolems(), payload.accessibleChests(), payload.chestCapacity(),
                        payload.transfersEnabled(), entries);

                // Incoming snapshots do not replace an open crafting screen.
                if (context.client().gui.screen() instanceof CraftingScreen) {
                    return;
                }
                // An archive screen is updated in place only when it shows the same table
                // position, so a snapshot for another table never overwrites it.
                if (context.client().gui.screen() instanceof ResonanceArchiveScreen screen
                        && screen.tablePos().equals(complete.tablePos())) {
                    screen.accept(complete);
                } else if (context.client().gui.screen() instanceof ContextDetailsScreen details
                        && details.parent() instanceof ResonanceArchiveScreen parent
                        && parent.tablePos().equals(complete.tablePos())) {
                    parent.accept(complete);
                } else if (ArchiveViewSessions.opensWindow(complete.revision())) {
                    context.client().setScreenAndShow(new ResonanceArchiveScreen(complete));
                }
            });
        });
    }

    /**
     * Sends nothing when ArchiveRequestPayload cannot be sent on the current connection, so the
     * call is then a silent no-op.
     */
    static void request(BlockPos tablePos, long revision, ArchiveAction action, int index) {
        if (ClientPlayNetworking.canSend(ArchiveRequestPayload.TYPE)) {
            ClientPlayNetworking.send(new ArchiveRequestPayload(tablePos, revision, action, index));
        }
    }
}
