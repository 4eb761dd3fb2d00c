/*
 * The screw press's view of the mill screen. Layout, slots, buttons and batch state all come from
 * MillScreen; the press adds what only it has: the heat each pressed briquette gives as fuel, read
 * from "fuel_seconds" in the slot-9 tag, drawn on the free row above the slots and added to the
 * narration, and the press's note on cancelling a batch appended to the shared mill guide.
 * Without the field (no press configuration on the server) the row says the press is paused.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.mill.MillRuntime;
import dev.braritec.rpg.industry.mill.PressHelp;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.component.CustomData;

public final class PressScreen extends MillScreen {
    public PressScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Same source as the mill screen's own reading: a copy of slot 9's custom data, empty when
     * nothing has been observed yet.
     */
    private CompoundTag reading() {
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private Component fuel(CompoundTag reading) {
        return reading.contains("fuel_seconds")
                ? PressHelp.text("fuel", reading.getIntOr("fuel_seconds", 0))
                : MillRuntime.text("settings_paused");
    }

    /**
     * The mill guide already names the press and its fuel; the press's batch and cancel notes
     * are appended so the details screen explains the whole press.
     */
    @Override
    protected Component guide(CompoundTag reading) {
        return Component.empty().append(super.guide(reading)).append("\n\n").append(PressHelp.text("cancel"));
    }

    @Override
    public Component getNarrationMessage() {
        CompoundTag r = reading();
        if (r.isEmpty()) return super.getNarrationMessage();
        return super.getNarrationMessage().copy().append(". ").append(fuel(r));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        CompoundTag r = reading();
        if (r.isEmpty()) return;
        // Row 77 sits between the deficit line at 65 and the slot frames that start at 89.
        VanillaPanels.fitted(g, font, fuel(r), leftPos + 16, topPos + 77, imageWidth - 32, 0xFF493819, mx, my);
    }
}
