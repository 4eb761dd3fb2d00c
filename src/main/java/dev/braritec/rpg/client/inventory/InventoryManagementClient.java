/*
 * Hooks the inventory overlay into client screen lifecycle events. After each screen initializes,
 * it asks the overlay to install its buttons, and only when that succeeds does it register
 * per-screen callbacks for layout, lock drawing and cleanup. Slot clicks are forwarded to the
 * overlay so that locked slots or lock mode can swallow them.
 */
package dev.braritec.rpg.client.inventory;

import dev.braritec.rpg.network.InventoryManagementRequestPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public final class InventoryManagementClient {
    private InventoryManagementClient() {
    }

    public static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // A false result means the screen is unsuitable, so no per-frame hooks are attached to
            // it.
            if (!InventoryManagementOverlay.install(
                    client,
                    screen,
                    button -> Screens.getWidgets(screen).add(button),
                    () -> ClientPlayNetworking.canSend(InventoryManagementRequestPayload.TYPE),
                    ClientPlayNetworking::send
            )) {
                return;
            }
            // Layout runs after every background pass, so button positions and enabled state are
            // refreshed each frame before widgets draw.
            ScreenEvents.afterBackground(screen).register((current, graphics, mouseX, mouseY, deltaTicks) ->
                    InventoryManagementOverlay.layout(current));
            ScreenEvents.afterForeground(screen).register((current, graphics, mouseX, mouseY, deltaTicks) ->
                    InventoryManagementOverlay.extract(current, graphics));
            ScreenEvents.remove(screen).register(InventoryManagementOverlay::remove);
        });
    }

    /**
     * Returns true when the overlay wants the click swallowed.
     */
    public static boolean handleSlotClick(Screen screen, Slot slot, int button, ContainerInput input) {
        return InventoryManagementOverlay.handleSlotClick(screen, slot, button, input);
    }

}
