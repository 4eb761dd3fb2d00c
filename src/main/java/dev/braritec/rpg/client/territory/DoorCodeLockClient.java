/*
 * Client side of the door code lock. The server sends a DoorCodeLockPromptPayload when a player
 * without access uses a locked door, and again after every code attempt. The receiver hands the
 * prompt to the client executor: an open prompt for the same door takes the new snapshot, a prompt
 * that reports access closes it (the server has already opened the door), and otherwise a new
 * prompt screen opens. attempt sends the typed code back, only when the server accepts that
 * payload type.
 */
package dev.braritec.rpg.client.territory;

import dev.braritec.rpg.territory.DoorCodeLockAttemptPayload;
import dev.braritec.rpg.territory.DoorCodeLockPromptPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/**
 * Opens and updates the door code prompt from server snapshots and sends code attempts.
 */
public final class DoorCodeLockClient {
    /**
     * Keeps repeated initialize calls from registering the receiver twice.
     */
    private static boolean initialized;

    private DoorCodeLockClient() { }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ClientPlayNetworking.registerGlobalReceiver(DoorCodeLockPromptPayload.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        // A prompt from a connection that has since closed is dropped.
                        if (source != null && source == context.client().getConnection()) {
                            accept(context.client(), payload);
                        }
                    });
                });
    }

    /**
     * Sends one code attempt. Nothing is sent when the server does not accept the payload.
     */
    static void attempt(DoorCodeLockAttemptPayload payload) {
        if (payload != null && ClientPlayNetworking.canSend(DoorCodeLockAttemptPayload.TYPE)) {
            ClientPlayNetworking.send(payload);
        }
    }

    private static void accept(Minecraft client, DoorCodeLockPromptPayload payload) {
        if (client.player == null) {
            return;
        }
        DoorCodeLockScreen open = client.gui.screen() instanceof DoorCodeLockScreen screen
                && screen.doorPos().equals(payload.doorPos()) ? screen : null;
        if (payload.authorized()) {
            // Access granted: the prompt for this door has nothing left to ask.
            if (open != null) {
                open.onClose();
            }
            return;
        }
        if (open != null) {
            open.accept(payload);
        } else {
            client.setScreenAndShow(new DoorCodeLockScreen(payload));
        }
    }
}
