/*
 * Connects the calibrated-hopper filter overlay to the client. Server responses are passed to the
 * overlay on the client thread, and disconnecting wipes overlay state. Every hopper screen that
 * can be matched to a calibrated hopper gets the overlay widgets plus a request sender. That
 * sender only sends when the server accepts the request channel.
 */
package dev.braritec.rpg.client.hopper;

import dev.braritec.rpg.hopper.CalibratedHopperRequestPayload;
import dev.braritec.rpg.hopper.CalibratedHopperResponsePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

public final class CalibratedHopperClient {
    private static boolean initialized;

    private CalibratedHopperClient() {
    }

    public static void initialize() {
        // Repeated calls return here, because registering the receiver and listeners again would
        // run every handler twice.
        if (initialized) {
            return;
        }
        initialized = true;
        ClientPlayNetworking.registerGlobalReceiver(
                CalibratedHopperResponsePayload.TYPE,
                (payload, context) -> {
                    // Player and connection are captured when the packet is handled, so the task
                    // below can compare them with the client's values at the moment it runs.
                    LocalPlayer receivedPlayer = context.player();
                    ClientPacketListener receivedConnection = receivedPlayer.connection;
                    // Drop responses that arrive after the player or connection has changed.
                    context.client().execute(() -> {
                        if (context.client().player == receivedPlayer
                                && context.client().getConnection() == receivedConnection) {
                            CalibratedHopperOverlay.accept(payload);
                        }
                    });
                });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CalibratedHopperOverlay.clear());
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof HopperScreen hopper)) {
                return;
            }
            // Null means no calibrated hopper could be matched to this screen, so an ordinary
            // hopper screen is left untouched.
            BlockPos target = CalibratedHopperOverlay.openingTarget(client, hopper);
            if (target == null) {
                return;
            }
            CalibratedHopperOverlay.install(
                    client,
                    hopper,
                    target,
                    Screens.getWidgets(screen)::add,
                    request -> {
                        if (ClientPlayNetworking.canSend(CalibratedHopperRequestPayload.TYPE)) {
                            ClientPlayNetworking.send(request);
                        }
                    });
            // Drops the screen's controller when the screen is removed, so later responses no
            // longer reach it.
            ScreenEvents.remove(screen).register(CalibratedHopperOverlay::remove);
        });
    }

    /**
     * Lets other client code ask whether a point lies over the overlay's slot row or its title.
     */
    public static boolean isPointInside(Screen screen, double x, double y) {
        return CalibratedHopperOverlay.isPointInside(screen, x, y);
    }
}
