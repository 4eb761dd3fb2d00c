/*
 * Connects the workbench screen to networking. An open payload shows a new screen bound to a table
 * position, and state payloads go to that screen while it is shown. Screens send their requests
 * back through send. initialize registers both receivers only once, guarded by a plain flag.
 */
package dev.braritec.rpg.client.progression;

import dev.braritec.rpg.network.OpenProgressionWorkbenchPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchRequestPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchStatePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

/** Cliente idempotente: a tela existe apenas no runtime cliente. */
public final class ProgressionWorkbenchClient {
    private static boolean initialized;

    private ProgressionWorkbenchClient() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ClientPlayNetworking.registerGlobalReceiver(
                OpenProgressionWorkbenchPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().setScreenAndShow(new ProgressionWorkbenchScreen(
                                payload.pos(),
                                ProgressionWorkbenchClient::send
                        ))
                )
        );
        ClientPlayNetworking.registerGlobalReceiver(
                ProgressionWorkbenchStatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen currentScreen = context.client().gui.screen();
                    // State that arrives when no workbench screen is open, for example after it
                    // was closed, is dropped.
                    if (currentScreen instanceof ProgressionWorkbenchScreen screen) {
                        screen.accept(payload);
                    }
                })
        );
    }

    public static void send(ProgressionWorkbenchRequestPayload request) {
        // When the server has not registered the request channel, the request is dropped without
        // any error.
        if (ClientPlayNetworking.canSend(ProgressionWorkbenchRequestPayload.TYPE)) {
            ClientPlayNetworking.send(request);
        }
    }
}
