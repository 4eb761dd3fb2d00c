/*
 * A container screen for a catapult that shows nine menu slots above the player inventory, with
 * buttons that each send a fixed action number. All catapult facts come from the custom data of
 * slot 9, and data() returns a fresh copy on every read. containerTick uses that data to set which
 * buttons are active and to refresh their labels. extractRenderState uses it to draw the status
 * text, aim, winding bar and range. observedDetails writes the same facts out as a single text for
 * the details screen and for narration.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.siege.catapult.CatapultPayload;
import dev.braritec.rpg.industry.siege.catapult.CatapultRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.component.CustomData;

public final class CatapultScreen extends FittedFunctionScreen {
    private final List<Button> controls = new ArrayList<>();
    private Button fire;
    private Button drive;
    private Button supply;

    public CatapultScreen(ChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected int preferredWidth() {
        return 420;
    }

    @Override
    protected int preferredHeight() {
        return 344;
    }

    /**
     * The minimum canvas is 20 pixels wider and 12 pixels taller than the preferred panel size.
     */
    @Override
    protected int minimumCanvasWidth() {
        return 440;
    }

    @Override
    protected int minimumCanvasHeight() {
        return 356;
    }

    // The observed catapult state travels in the custom data of slot 9.
    private CompoundTag data() {
        // A missing custom-data component yields an empty tag, which the drawing and details code
        // treat as the unobserved case.
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
    }

    /**
     * Every button made here sends its action with value 0 and joins controls, so the "operate"
     * flag governs whether it is active.
     */
    private Button button(String label, int action, int x, int y, int w) {
        Button b = addRenderableWidget(Button.builder(CatapultRuntime.text(label), ignored -> send(action, 0))
                .bounds(leftPos + x, topPos + y, w, 20).build());
        controls.add(b);
        return b;
    }

    @Override
    protected void init() {
        super.init();
        // controls is cleared before rebuilding, so after a re-init only the current buttons are
        // enabled or disabled.
        controls.clear();
        inventory();
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"),
                        button -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, observedDetails(), true)))
                .bounds(leftPos + imageWidth - 92, topPos + 7, 80, 18).build());
        // Nine slots at 18 pixels each need 162 pixels, so this offset centres the row.
        int x = (imageWidth - 162) / 2;
        for (int i = 0; i < 9; i++) slot(i, x + i * 18, 70);
        // Three buttons with 6-pixel gaps: with an imageWidth of 420, w = 128, giving x positions
        // 12, 146 and 280, and the row ends at 408.
        int w = (imageWidth - 36) / 3;
        button("wind_button", 18, 12, 115, w);
        fire = button("fire_button", 19, 18 + w, 115, w);
        drive = button("drive_off", 20, 24 + 2 * w, 115, w);
        // Four aim buttons with 6-pixel gaps: with an imageWidth of 420, aim = 96, giving x
        // positions 12, 114, 216 and 318.
        int aim = (imageWidth - 36) / 4;
        button("left_button", 10, 12, 140, aim);
        button("right_button", 11, 18 + aim, 140, aim);
        button("up_button", 12, 24 + 2 * aim, 140, aim);
        button("down_button", 13, 30 + 3 * aim, 140, aim);
        button("rotate_button", 14, 12, 165, 100);
        button("unwind_button", 21, 118, 165, 100);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(leftPos + imageWidth - 88, topPos + 165, 76, 20).build());
        addRenderableWidget(Button.builder(CatapultRuntime.text("help_button"), button ->
                        HelpReaderScreen.openTopic(this, "support_catapult"))
                .bounds(leftPos + 12, topPos + imageHeight - 25, 120, 20).build());
        // The action is computed at click time from fresh data. It is the control of the payload
        // that follows the current one, with the current one defaulting to "bread".
        supply = addRenderableWidget(Button.builder(Component.empty(), button ->
                        send(CatapultPayload.from(data().getStringOr("colony_payload", "bread")).next().control(), 0))
                .bounds(leftPos + imageWidth - 218, topPos + imageHeight - 25, 206, 20).build());
        controls.add(supply);
        // This runs once here so activity and labels are correct before the first tick.
        containerTick();
    }

    @Override
    protected void containerTick() {
        // When currentContext reports false, the screen closes before any data is read.
        if (!currentContext()) {
            onClose();
            return;
        }
        var d = data();
        boolean allowed = d.getBooleanOr("operate", false);
        // Every control first follows "operate". Fire additionally needs the state "ready". The
        // Done, help and details buttons are outside controls and stay active.
        for (Button b : controls) b.active = allowed;
        if (fire != null) {
            fire.active = allowed && d.getStringOr("state", "").equals("ready");
            fire.setTooltip(Tooltip.create(CatapultRuntime.text("fire_help")));
        }
        if (drive != null) {
            drive.setMessage(CatapultRuntime.text(d.getBooleanOr("drive", false) ? "drive_on" : "drive_off"));
            // The drive cost falls back to 2 here but to 0 in observedDetails.
            drive.setTooltip(Tooltip.create(CatapultRuntime.text("drive_help", d.getIntOr("drive_cost", 2))));
        }
        if (supply != null) {
            supply.setMessage(CatapultRuntime.text("colony_selection",
                    CatapultRuntime.text("payload_" + d.getStringOr("colony_payload", "bread"))));
            supply.setTooltip(Tooltip.create(CatapultRuntime.text("colony_help")));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        g.fill(leftPos + 10, topPos + 28, leftPos + imageWidth - 10, topPos + 108, 0xffe8ddb5);
        for (var slot : menu.slots) {
            // Slots with a negative x get no frame, so only slots placed on screen are drawn.
            if (slot.x >= 0) VanillaPanels.slot(g, leftPos + slot.x - 1, topPos + slot.y - 1);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        VanillaPanels.fitted(g, font, title, 12, 12, imageWidth - 112, 0xff303030, mx - leftPos, my - topPos);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff303030, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        var d = data();
        // Coordinates here are absolute, so the mouse position is passed unshifted, unlike in
        // extractLabels. With empty data only the unobserved reason is drawn.
        if (d.isEmpty()) {
            VanillaPanels.fitted(g, font, ActionStatus.text("reason.unobserved"),
                    leftPos + 12, topPos + 31, imageWidth - 24, 0xff303030, mx, my);
            return;
        }
        String status = d.getStringOr("state", "authority");
        String message = d.getStringOr("message", "");
        // A non-empty message takes precedence over the state. The text is wrapped to the panel
        // width and capped at two lines, 9 pixels apart.
        var lines = font.split(CatapultRuntime.text(message.isEmpty() ? status : message), imageWidth - 24);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(font, lines.get(i), leftPos + 12, topPos + 31 + i * 9, 0xff303030, false);
        }
        MutableComponent side = Component.translatable("redstone.braritec_rpg.side."
                + d.getStringOr("facing", "north"));
        VanillaPanels.fitted(g, font, CatapultRuntime.text("sight", side, d.getIntOr("yaw", 0),
                d.getIntOr("pitch", 0)), leftPos + 12, topPos + 53, imageWidth - 24, 0xff303030, mx, my);
        // Steps is kept at least 1 so the division below cannot hit zero, and wind is clamped to
        // 0..steps. For example, steps 3 and wind 2 fill 100 * 2 / 3 = 66 of the bar's 100 pixels.
        int steps = Math.max(1, d.getIntOr("steps", 3));
        int wind = Math.clamp(d.getIntOr("wind", 0), 0, steps);
        g.fill(leftPos + 12, topPos + 96, leftPos + 112, topPos + 102, 0xff554638);
        g.fill(leftPos + 12, topPos + 96, leftPos + 12 + 100 * wind / steps, topPos + 102, 0xffaa7447);
        VanillaPanels.fitted(g, font, CatapultRuntime.text("winding_count", wind, steps,
                        d.getIntOr("ammunition", 0)), leftPos + 122, topPos + 94, imageWidth - 134,
                0xff303030, mx, my);
        // The minimum range and range fall back to 3 and 24 here, while observedDetails falls back
        // to 0 for both.
        VanillaPanels.fitted(g, font, CatapultRuntime.text("reach", d.getIntOr("minimum_range", 3),
                        d.getIntOr("range", 24)), leftPos + 12, topPos + 193, imageWidth - 24,
                0xff303030, mx, my);
    }

    /**
     * Unlike the drawn view, this uses unclamped wind and a steps default of 0, and it adds the
     * drive, fire and payload help texts.
     */
    private Component observedDetails() {
        var d = data();
        if (d.isEmpty()) return ActionStatus.text("reason.unobserved");
        String state = d.getStringOr("message", "");
        if (state.isEmpty()) state = d.getStringOr("state", "authority");
        MutableComponent side = Component.translatable("redstone.braritec_rpg.side."
                + d.getStringOr("facing", "north"));
        MutableComponent out = CatapultRuntime.text(state).copy()
                .append("\n").append(CatapultRuntime.text("sight", side, d.getIntOr("yaw", 0),
                        d.getIntOr("pitch", 0)))
                .append("\n").append(CatapultRuntime.text("winding_count", d.getIntOr("wind", 0),
                        d.getIntOr("steps", 0), d.getIntOr("ammunition", 0)))
                .append("\n").append(CatapultRuntime.text("reach", d.getIntOr("minimum_range", 0),
                        d.getIntOr("range", 0)))
                .append("\n").append(CatapultRuntime.text("drive_help", d.getIntOr("drive_cost", 0)))
                .append("\n\n").append(CatapultRuntime.text("fire_help"));
        out.append("\n").append(CatapultRuntime.text("colony_selection",
                        CatapultRuntime.text("payload_" + d.getStringOr("colony_payload", "bread"))))
                .append("\n").append(CatapultRuntime.text("colony_help"));
        return out;
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(observedDetails());
    }
}
