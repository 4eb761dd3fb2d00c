/*
 * Lists every action a controller button can trigger and either binds the chosen one to a button
 * or runs it once. When a button is being rebound, the chosen name is stored in the controller
 * settings and saved. Otherwise the screen closes and the name goes to ControllerClient, which
 * runs it on the next in-game tick. Key mappings are split into a mod section and a Minecraft
 * section, and each section is sorted by its displayed label.
 */
package dev.braritec.rpg.client.controller;

import dev.braritec.rpg.controller.ControllerButton;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public final class ControllerActionsScreen extends OptionsSubScreen {
    /**
     * The button being rebound, or null when the screen only runs an action.
     */
    private final ControllerButton rebind;

    public ControllerActionsScreen(Screen parent) { this(parent, null); }
    public ControllerActionsScreen(Screen parent, ControllerButton rebind) {
        super(parent, Minecraft.getInstance().options,
                rebind == null ? ControllerSettingsScreen.text("actions_title")
                : ControllerSettingsScreen.text("bind", rebind.label));
        this.rebind = rebind;
    }

    public static String label(String action) {
        // Null or empty means no binding, and this is the label of the blank entry offered in
        // rebind mode.
        if (action == null || action.isEmpty()) return ControllerSettingsScreen.text("unassigned").getString();
        return switch (action) {
            case "forest.pause" -> ControllerSettingsScreen.text("pause").getString();
            case "forest.actions" -> ControllerSettingsScreen.text("actions").getString();
            case "forest.hotbar.previous" -> ControllerSettingsScreen.text("previous").getString();
            case "forest.hotbar.next" -> ControllerSettingsScreen.text("next").getString();
            // Any other name is treated as a translation key, which is what key mapping names are.
            default -> Component.translatable(action).getString();
        };
    }

    @Override protected void addOptions() {
        if (rebind != null) {
            // The empty name lets the player clear a binding, because apply skips empty bindings.
            add("");
            for (String action : List.of("forest.pause", "forest.actions",
                    "forest.hotbar.previous", "forest.hotbar.next")) add(action);
        }
        this.list.addHeader(Component.literal("Forest"));
        Arrays.stream(this.options.keyMappings)
                .filter(k -> k.getName().contains("braritec") || k.getName().contains("forest"))
                .sorted(Comparator.comparing(k -> label(k.getName())))
                .forEach(k -> add(k.getName()));
        this.list.addHeader(Component.literal("Minecraft"));
        Arrays.stream(this.options.keyMappings)
                .filter(k -> !k.getName().contains("braritec") && !k.getName().contains("forest"))
                .sorted(Comparator.comparing(k -> label(k.getName())))
                .forEach(k -> add(k.getName()));
    }

    private void add(String action) {
        this.list.addBig(Button.builder(Component.literal(label(action)), b -> {
            if (rebind != null) {
                ControllerStore.current().bindings.put(rebind, action);
                ControllerStore.save();
            }
            // The screen closes first so the queued action fires with no screen open, since
            // deferred actions only run in the in-game branch of ControllerClient.apply.
            this.onClose();
            if (rebind == null) {
                ControllerClient.queueAction(action);
            }
        }).build());
    }
}
