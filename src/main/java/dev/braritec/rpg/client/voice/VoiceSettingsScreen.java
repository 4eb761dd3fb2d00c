/*
 * Builds a client options screen where the player picks which microphone voice capture uses.
 * Devices are discovered from VoiceInputDeviceCatalog when the options are added, and again on
 * refresh. The chosen id lives in VoiceSettingsStore, not in this screen. Every change goes
 * through select, which stores the id, notifies ProximityVoiceClient and then rebuilds the button
 * label from the stored id and the current device list, so the label always reflects what was
 * saved.
 */
package dev.braritec.rpg.client.voice;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * Client-only voice settings.
 */
public final class VoiceSettingsScreen extends OptionsSubScreen {
    /**
     * Starts empty so refreshLabels can run before discovery; each refresh replaces the whole
     * list.
     */
    private List<VoiceInputDeviceCatalog.InputDevice> inputDevices = List.of();
    private Button inputDeviceButton;
    private Button resetButton;

    public VoiceSettingsScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, Component.translatable("voice_settings.braritec_rpg.title"));
    }

    @Override
    protected void addOptions() {
        list.addHeader(Component.translatable("voice_settings.braritec_rpg.input_section"));

        // The label is left empty here because refreshDevices at the end of addOptions fills it
        // in.
        inputDeviceButton = Button.builder(Component.empty(), ignored -> cycleInputDevice())
                .tooltip(Tooltip.create(Component.translatable("voice_settings.braritec_rpg.input.tooltip")))
                .build();
        list.addBig(inputDeviceButton);

        Button refreshButton = Button.builder(Component.translatable("voice_settings.braritec_rpg.refresh"),
                        ignored -> refreshDevices())
                .tooltip(Tooltip.create(Component.translatable("voice_settings.braritec_rpg.refresh.tooltip")))
                .build();
        resetButton = Button.builder(Component.translatable("voice_settings.braritec_rpg.reset"),
                        ignored -> selectDefault())
                .tooltip(Tooltip.create(Component.translatable("voice_settings.braritec_rpg.reset.tooltip")))
                .build();
        list.addSmall(refreshButton, resetButton);
        // Must come after both buttons exist, since refreshLabels writes to inputDeviceButton and
        // resetButton.
        refreshDevices();
    }

    private void refreshDevices() {
        inputDevices = VoiceInputDeviceCatalog.discover(VoiceInputDeviceCatalog.CAPTURE_FORMAT);
        refreshLabels();
    }

    /**
     * Advances from the stored id to the next discovered device, wrapping around. If the stored id
     * is not in the list, currentIndex stays -1 and the first device is chosen. With three devices
     * and the stored one at index 2, (2 + 1) % 3 selects index 0.
     */
    private void cycleInputDevice() {
        String selectedId = VoiceSettingsStore.selectedInputDeviceId();
        int currentIndex = -1;
        for (int index = 0; index < inputDevices.size(); index++) {
            if (inputDevices.get(index).id().equals(selectedId)) {
                currentIndex = index;
                break;
            }
        }
        int nextIndex = (currentIndex + 1) % inputDevices.size();
        select(inputDevices.get(nextIndex).id());
    }

    private void selectDefault() {
        select("default");
    }

    /**
     * Single path for every selection, so the store, the voice client and the label stay in
     * agreement.
     */
    private void select(String inputDeviceId) {
        VoiceSettingsStore.selectInputDevice(inputDeviceId);
        ProximityVoiceClient.inputDeviceChanged();
        refreshLabels();
    }

    private void refreshLabels() {
        // Returns early when called before addOptions has built the buttons.
        if (inputDeviceButton == null) {
            return;
        }

        String selectedId = VoiceSettingsStore.selectedInputDeviceId();
        VoiceInputDeviceCatalog.InputDevice selected = inputDevices.stream()
                .filter(device -> device.id().equals(selectedId))
                .findFirst()
                .orElse(null);
        Component deviceName;
        // A stored id with no match in the current list shows as unavailable, and the stored id
        // itself is left unchanged.
        if (selected == null) {
            deviceName = Component.translatable("voice_settings.braritec_rpg.device.unavailable");
        } else if (selected.systemDefault()) {
            deviceName = Component.translatable("voice_settings.braritec_rpg.device.default");
        } else {
            deviceName = Component.literal(selected.displayName());
        }
        inputDeviceButton.setMessage(Component.translatable("voice_settings.braritec_rpg.input", deviceName));
        // Reset is greyed out only while the literal id "default" is already selected.
        resetButton.active = !"default".equals(selectedId);
    }
}
