/*
 * Hooks every vanilla beacon screen after init to add three tab buttons, remember the targeted
 * beacon position and send a QUERY. Responses are passed to the client executor, then accept
 * routes them. Positions and latest snapshots sit in weak maps keyed by screen and are cleared
 * when that screen is removed or the connection ends. accept updates the cached snapshot of every
 * screen for that beacon and may switch to the protection screen for a code prompt. It also
 * forwards the response to whichever protection or defenders screen is active for the same beacon.
 */
package dev.braritec.rpg.client.territory;

import dev.braritec.rpg.territory.BeaconProtectionAction;
import dev.braritec.rpg.territory.BeaconProtectionRequestPayload;
import dev.braritec.rpg.territory.BeaconProtectionResponsePayload;
import dev.braritec.rpg.territory.BeaconProtectionSnapshot;
import dev.braritec.rpg.territory.BeaconProtectionUiPolicy;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.BeaconScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Adds protection and defender tabs to open vanilla Beacon screens and routes server snapshots to them.
 */
public final class BeaconProtectionClient {
    /**
     * Weak keys let a closed beacon screen be collected even if its remove hook never runs.
     */
    private static final Map<BeaconScreen, BlockPos> POSITIONS = new WeakHashMap<>();
    private static final Map<BeaconScreen, BeaconProtectionSnapshot> SNAPSHOTS = new WeakHashMap<>();
    /**
     * Keeps repeated initialize calls from registering the receiver and hooks twice.
     */
    private static boolean initialized;
    private BeaconProtectionClient() { }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ClientPlayNetworking.registerGlobalReceiver(BeaconProtectionResponsePayload.TYPE,
                (payload, context) -> context.client().execute(() -> accept(context.client(), payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearConnectionState());
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The position comes from what the player is looking at when the screen initializes.
            if (!(screen instanceof BeaconScreen beaconScreen) || !(client.hitResult instanceof BlockHitResult hit)) {
                return; // Tabs need the targeted beacon block.
            }

            BlockPos pos = hit.getBlockPos().immutable();
            POSITIONS.put(beaconScreen, pos);
            // Aims 122 above the vertical centre, clamped to 4..height-24; height 480 gives 118
            // and height 200 gives -22, raised to 4. Math.max keeps the upper bound at least 4,
            // since Math.clamp throws when min exceeds max.
            int tabY = Math.clamp(height / 2 - 122, 4, Math.max(4, height - 24));
            // Three 100-wide buttons at centre -158, -50 and +58 leave 8-pixel gaps.
            Button origin = Button.builder(Component.translatable("beacon_ui.braritec_rpg.tab.beacon"),
                            ignored -> { })
                    .bounds(width / 2 - 158, tabY, 100, 20).build();
            origin.active = false; // Selected navigation marker.
            Button protection = Button.builder(Component.translatable(
                            "beacon_ui.braritec_rpg.tab.protection"),
                            ignored -> client.setScreenAndShow(new BeaconProtectionScreen(beaconScreen, pos,
                                    SNAPSHOTS.get(beaconScreen))))
                    .bounds(width / 2 - 50, tabY, 100, 20).build();
            Button defenders = Button.builder(Component.translatable(
                            "beacon_ui.braritec_rpg.tab.defenders"),
                            ignored -> client.setScreenAndShow(new BeaconDefendersScreen(beaconScreen, pos,
                                    SNAPSHOTS.get(beaconScreen))))
                    .bounds(width / 2 + 58, tabY, 100, 20).build();
            // Added straight to the screen's widget list so the beacon screen draws and clicks
            // them.
            Screens.getWidgets(beaconScreen).add(origin);
            Screens.getWidgets(beaconScreen).add(protection);
            Screens.getWidgets(beaconScreen).add(defenders);
            // Drops this screen's cached position and snapshot when it is removed.
            ScreenEvents.remove(beaconScreen).register(current -> {
                POSITIONS.remove(beaconScreen);
                SNAPSHOTS.remove(beaconScreen);
            });
            // Asks early so a snapshot is cached before a tab is clicked; the tabs pass
            // SNAPSHOTS.get, which is null until a reply arrives.
            request(pos, BeaconProtectionAction.QUERY, "");
        });
    }

    static void request(BlockPos pos, BeaconProtectionAction action, String value) {
        // Sends nothing when the server does not accept the request payload.
        if (ClientPlayNetworking.canSend(BeaconProtectionRequestPayload.TYPE)) {
            ClientPlayNetworking.send(new BeaconProtectionRequestPayload(pos, action, value));
        }
    }

    private static void accept(Minecraft client, BeaconProtectionResponsePayload response) {
        // Loops over a copy because setScreenAndShow can remove the current screen and run its
        // remove hook, which changes POSITIONS.
        for (Map.Entry<BeaconScreen, BlockPos> entry : Map.copyOf(POSITIONS).entrySet()) {
            if (response.snapshot().beaconPos().equals(entry.getValue())) {
                SNAPSHOTS.put(entry.getKey(), response.snapshot());
                // Opens the code prompt only while that beacon screen is the one showing and the
                // policy asks for it.
                if (client.gui.screen() == entry.getKey()
                        && BeaconProtectionUiPolicy.shouldOpenCodePrompt(response.snapshot())) {
                    client.setScreenAndShow(new BeaconProtectionScreen(entry.getKey(), entry.getValue(),
                            response.snapshot()));
                }
            }
        }
        // Active screens are matched by beacon position on their own, apart from the maps.
        BeaconProtectionScreen protectionScreen = BeaconProtectionScreen.active();
        if (protectionScreen != null && protectionScreen.beaconPos().equals(response.snapshot().beaconPos())) {
            protectionScreen.accept(response);
        }
        BeaconDefendersScreen defendersScreen = BeaconDefendersScreen.active();
        if (defendersScreen != null && defendersScreen.beaconPos().equals(response.snapshot().beaconPos())) {
            defendersScreen.accept(response);
        }
    }

    /**
     * Runs on disconnect so no screen keys or snapshots carry over to the next connection.
     */
    private static void clearConnectionState() {
        POSITIONS.clear();
        SNAPSHOTS.clear();
    }
}
