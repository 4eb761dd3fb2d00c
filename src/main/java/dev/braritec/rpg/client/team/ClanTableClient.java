/*
 * Registers two client network receivers, at most once: one opens the clan table screen from a
 * server snapshot, and the other pushes later snapshots into whichever clan table view is open.
 * The screen sends its requests back through request.
 */
package dev.braritec.rpg.client.team;

import dev.braritec.rpg.team.ClanTableRequestPayload;
import dev.braritec.rpg.team.ClanTableResponsePayload;
import dev.braritec.rpg.team.OpenClanTablePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Client receivers that open the clan table screen and feed it snapshot updates. */
public final class ClanTableClient {
    /**
     * Guards initialize so repeated calls never register the receivers twice.
     */
    private static boolean initialized;

    private ClanTableClient() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ClientPlayNetworking.registerGlobalReceiver(OpenClanTablePayload.TYPE,
                (payload, context) -> {
                    // The connection is captured on the network thread and compared again on the
                    // client thread, so a packet whose connection has since been replaced is
                    // dropped instead of opening a screen.
                    ClientPacketListener connection = context.player().connection;
                    context.client().execute(() -> {
                        if (context.client().getConnection() == connection) {
                            context.client().setScreenAndShow(new ClanTableScreen(
                                    payload.snapshot(), ClanTableClient::request));
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(ClanTableResponsePayload.TYPE,
                (payload, context) -> {
                    ClientPacketListener connection = context.player().connection;
                    context.client().execute(() -> {
                        if (context.client().getConnection() == connection) {
                            Screen screen = context.client().gui.screen();
                            // Responses reach only an open ClanTableView; with any other screen or
                            // none, the snapshot is discarded.
                            if (screen instanceof ClanTableView view) {
                                view.accept(payload.snapshot());
                            }
                        }
                    });
                });
    }

    private static void request(ClanTableRequestPayload request) {
        // If the server has not declared that it can receive this payload type, the request is
        // dropped without notice.
        if (ClientPlayNetworking.canSend(ClanTableRequestPayload.TYPE)) {
            ClientPlayNetworking.send(request);
        }
    }
}
