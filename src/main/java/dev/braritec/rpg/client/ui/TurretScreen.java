/*
 * Shows a turret's status and controls on the client, over a ChestMenu whose slot 9 holds an item
 * carrying a status snapshot in its custom data; every read goes through data(). init chooses a
 * compact or full layout from the fitted panel size, places slots and buttons, and runs
 * containerTick once; each later tick refreshes button labels and availability from the snapshot
 * and closes the screen when currentContext() fails. Rendering, observedDetails and narration all
 * read that same snapshot. The nested Settings screen uses the outer data(), mode() and send(),
 * and hands control back to this screen when it closes.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.turret.TurretRuntime;

public final class TurretScreen extends FittedFunctionScreen {

/**
 * Set in init when the fitted panel is narrower than 400 or shorter than 310; it drives slot
 * positions, button widths, the inventory top and which status lines are drawn.
 */
private boolean compact;
private net.minecraft.client.gui.components.Button armed, settings;
/**
 * Mouse position for the current frame, stored in extractRenderState so the text() helper can pass
 * it to VanillaPanels.fitted.
 */
private int pointerX, pointerY;

public TurretScreen(net.minecraft.world.inventory.ChestMenu menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) {
    super(menu, inventory, title);
}

@Override
protected int preferredWidth() { return 420; }

@Override
protected int preferredHeight() { return 330; }

@Override
protected int minimumCanvasWidth() { return 440; }

@Override
protected int minimumCanvasHeight() { return 356; }

@Override
protected int inventoryTop() { return compact ? 106 : super.inventoryTop(); }

@Override
protected void inventory() {
    if (!compact) { super.inventory(); return; }
    int x = (imageWidth - 144) / 2;
    // Places menu slots 27 to 62 in a grid 144 wide on a 16-pixel pitch. Indices 0–26 fill three
    // rows at y 106, 122 and 138, and indices 27–35 form the hotbar at 160. For example, index 10
    // lands at column 1, y 122, and index 30 at column 3, y 160.
    for (int index = 0; index < 36; ++index) slot(27 + index, x + index % 9 * 16,
            106 + (index < 27 ? index / 9 * 16 : 54));
}

private net.minecraft.nbt.CompoundTag data() {
    // Returns a copied tag, or an empty one when the slot 9 item has no custom data, so callers
    // may read it freely. Everywhere else an empty tag means "not observed". init never positions
    // slot 9.
    return menu.getSlot(9).getItem()
            .getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
}

private net.minecraft.network.chat.Component mode(int mode) {
    // Clamps unknown mode values into 0..2, so 5 shows as mode.2 and -1 as mode.0.
    return dev.braritec.rpg.industry.turret.TurretRuntime.text("mode." + Math.clamp(mode, 0, 2));
}

@Override
protected void init() {
    super.init();
    // Must come after super.init(), which sets imageWidth and imageHeight, and before inventory()
    // and the slot placement below, which both read compact.
    compact = imageHeight < 310 || imageWidth < 400;
    inventory();
    slot(0, compact ? 20 : 28, compact ? 50 : 90);
    // Slot 0 sits alone and slots 1–8 form one row. In full layout slot 8 is at x 110 + 7·28 =
    // 306; in compact layout it is at 52 + 7·24 = 220.
    for (int index = 0; index < 8; ++index) slot(index + 1,
            (compact ? 52 : 110) + index * (compact ? 24 : 28), compact ? 50 : 90);
    // observedDetails() runs when the button is pressed, so the details screen shows the snapshot
    // as it is at that moment.
    addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                    net.minecraft.network.chat.Component.translatable("forging.braritec_rpg.details"),
                    button -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, observedDetails(), true)))
            .bounds(leftPos + imageWidth - 92, topPos + 7, 80, 18).build());
    int y = topPos + imageHeight - 24;
    armed = addRenderableWidget(net.minecraft.client.gui.components.Button
            .builder(dev.braritec.rpg.industry.turret.TurretRuntime.text("armed"),
                    button -> send(18, 0))
            .bounds(leftPos + 10, y, compact ? 64 : 90, 20).build());
    settings = addRenderableWidget(net.minecraft.client.gui.components.Button
            .builder(dev.braritec.rpg.industry.turret.TurretRuntime.text("settings_button"),
                    button -> minecraft.setScreenAndShow(new Settings()))
            .bounds(leftPos + (compact ? 78 : 104), y, compact ? 84 : 130, 20).build());
    addRenderableWidget(net.minecraft.client.gui.components.Button
            .builder(dev.braritec.rpg.industry.turret.TurretRuntime.text("help"),
                    button -> dev.braritec.rpg.client.help.HelpReaderScreen
                            .openTopic(this, "runic_defence"))
            .bounds(leftPos + (compact ? 166 : 238), y, compact ? 60 : 80, 20).build());
    // Width is whatever remains of the row, which leaves a 10-pixel right margin in both layouts:
    // 322 + (imageWidth − 332) = imageWidth − 10.
    addRenderableWidget(net.minecraft.client.gui.components.Button
            .builder(net.minecraft.network.chat.Component.translatable("gui.done"),
                    button -> onClose())
            .bounds(leftPos + (compact ? 230 : 322), y, imageWidth - (compact ? 240 : 332), 20)
            .build());
    // Runs the first refresh at once, so button labels and states are correct on the first frame
    // after init and after a resize.
    containerTick();
}

@Override
protected void containerTick() {
    // Closes the screen as soon as the context is no longer current, before any snapshot is read.
    if (!currentContext()) { onClose(); return; }
    // armed is only assigned in init, so this guards against a tick that comes before layout.
    if (armed != null) {
        net.minecraft.nbt.CompoundTag value = data();
        // The label names the opposite action. A missing enabled flag counts as enabled, so the
        // button then offers disarm.
        armed.setMessage(dev.braritec.rpg.industry.ui.ProcessPresentation
                .text(value.getBooleanOr("enabled", true) ? "disarm_action" : "arm_action"));
        armed.active = value.getBooleanOr("manage", false);
        // read_only takes precedence over manage when choosing the tooltip, so a read-only view
        // always shows training_view.
        armed.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                dev.braritec.rpg.industry.turret.TurretRuntime.text(
                        value.getBooleanOr("read_only", false) ? "training_view"
                                : value.getBooleanOr("manage", false) ? "toggle_help" : "owner_controls")));
        if (settings != null) {
            // Settings stays disabled until a snapshot exists and while the view is read-only.
            settings.active = !value.isEmpty() && !value.getBooleanOr("read_only", false);
        }
    }
}

@Override
protected void slotClicked(net.minecraft.world.inventory.Slot slot, int slotId, int button,
        net.minecraft.world.inventory.ContainerInput clickType) {
    // In read-only view every click is dropped on the client, including clicks on player inventory
    // slots.
    if (!data().getBooleanOr("read_only", false)) {
        super.slotClicked(slot, slotId, button, clickType);
    }
}

@Override
public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
        int mouseX, int mouseY, float partialTick) {
    super.extractBackground(graphics, mouseX, mouseY, partialTick);
    VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
    // The status area runs from y 28 to 16 pixels above the inventory, so in compact layout it
    // ends at 90.
    graphics.fill(leftPos + 10, topPos + 28, leftPos + imageWidth - 10,
            topPos + inventoryTop() - 16, 0xffe8ddb5);
    for (net.minecraft.world.inventory.Slot slot :
            menu.slots) {
        // Only slots with non-negative x get a frame, drawn one pixel up and left of the slot
        // position.
        if (slot.x >= 0) VanillaPanels.slot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
    }
}

@Override
protected void extractLabels(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
        int mouseX, int mouseY) {
    // The title is limited to imageWidth − 112 so it stays clear of the details button at
    // imageWidth − 92. Mouse coordinates are made panel-relative because labels use panel
    // coordinates.
    VanillaPanels.fitted(graphics, font, title, 12, 12, imageWidth - 112, 0xff303030,
            mouseX - leftPos, mouseY - topPos);
    // The inventory label is hidden in compact layout because the grid is raised into that space.
    if (!compact) {
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0xff303030, false);
    }
}

/**
 * Draws one status line in screen coordinates, 12 pixels in from each side, using the pointer
 * stored for this frame.
 */
private void text(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
        net.minecraft.network.chat.Component text, int y) {
    VanillaPanels.fitted(graphics, font, text, leftPos + 12, topPos + y,
            imageWidth - 24, 0xff303030, pointerX, pointerY);
}

@Override
public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
        int mouseX, int mouseY, float partialTick) {
    // The pointer is stored before any drawing so that text() calls in this frame see it.
    pointerX = mouseX;
    pointerY = mouseY;
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    net.minecraft.nbt.CompoundTag value = data();
    // With no snapshot, only the unobserved reason is drawn.
    if (value.isEmpty()) {
        text(graphics, dev.braritec.rpg.industry.ui.ActionStatus.text("reason.unobserved"), 30);
        return;
    }
    // The state text is wrapped to the panel width, and at most two lines are drawn, at y 30 and
    // 39.
    java.util.List<net.minecraft.util.FormattedCharSequence> status = font.split(
            dev.braritec.rpg.industry.turret.TurretRuntime.text(
                    value.getStringOr("state", "settings")), imageWidth - 24);
    for (int index = 0; index < Math.min(2, status.size()); ++index) {
        graphics.text(font, status.get(index), leftPos + 12, topPos + 30 + index * 9, 0xff303030, false);
    }
    // Compact layout shows only supplies at y 72 and mode (or the training view) at y 81, which
    // stay above the slot row at y 50 plus the panel area.
    if (compact) {
        text(graphics, dev.braritec.rpg.industry.turret.TurretRuntime.text("compact_supplies",
                value.getIntOr("ammunition", 0), value.getLongOr("reserve", 0L),
                value.getIntOr("shot_cost", 40)), 72);
        text(graphics, value.getBooleanOr("read_only", false)
                ? dev.braritec.rpg.industry.turret.TurretRuntime.text("training_view")
                : dev.braritec.rpg.industry.turret.TurretRuntime.text("current_mode",
                        mode(value.getIntOr("mode", 0))), 81);
        return;
    }
    // The full layout draws lines at 54 and 68, then skips to 118 to leave room for the slot row
    // at y 90.
    text(graphics, dev.braritec.rpg.industry.turret.TurretRuntime.text("network",
            value.getLongOr("stored", 0L), value.getLongOr("load", 0L),
            value.getLongOr("output", 0L)), 54);
    text(graphics, dev.braritec.rpg.industry.turret.TurretRuntime.text("dose_count",
            value.getIntOr("ammunition", 0)), 68);
    text(graphics, dev.braritec.rpg.industry.turret.TurretRuntime.text("current_mode",
            mode(value.getIntOr("mode", 0))), 118);
    String target = value.getStringOr("target", "");
    text(graphics, target.isEmpty() ? dev.braritec.rpg.industry.turret.TurretRuntime
            .text("no_target") : dev.braritec.rpg.industry.turret.TurretRuntime
            .text("target", target), 130);
    // The facing string is appended directly to a translation key, with north as the default.
    text(graphics, dev.braritec.rpg.industry.turret.TurretRuntime.text("geometry",
            value.getIntOr("range", 14), net.minecraft.network.chat.Component
                    .translatable("redstone.braritec_rpg.side."
                            + value.getStringOr("facing", "north"))), 142);
    text(graphics, dev.braritec.rpg.industry.turret.TurretRuntime.text("reserve",
            value.getLongOr("reserve", 0L), value.getIntOr("shot_cost", 40),
            value.getIntOr("watch", 1)), 154);
    // A missing or negative autonomy value shows the idle text instead of a number.
    text(graphics, value.getLongOr("autonomy", -1L) < 0L
            ? dev.braritec.rpg.industry.turret.TurretRuntime.text("autonomy_idle")
            : dev.braritec.rpg.industry.turret.TurretRuntime.text("autonomy",
                    value.getLongOr("autonomy", 0L)), 166);
    text(graphics, dev.braritec.rpg.industry.turret.TurretRuntime.text(
            value.getBooleanOr("read_only", false) ? "training_view" : "reload_help"), 180);
}

/**
 * Builds the full-layout fields in the same order as one component, one per line, with a blank
 * line before the final hint. The details button and narration both use it.
 */
private net.minecraft.network.chat.Component observedDetails() {
    net.minecraft.nbt.CompoundTag value = data();
    if (value.isEmpty()) {
        return dev.braritec.rpg.industry.ui.ActionStatus.text("reason.unobserved");
    }
    net.minecraft.network.chat.MutableComponent output =
            dev.braritec.rpg.industry.turret.TurretRuntime.text(
                    value.getStringOr("state", "settings")).copy()
                    .append("\n").append(dev.braritec.rpg.industry.turret.TurretRuntime
                            .text("network", value.getLongOr("stored", 0L),
                                    value.getLongOr("load", 0L), value.getLongOr("output", 0L)))
                    .append("\n").append(dev.braritec.rpg.industry.turret.TurretRuntime
                            .text("dose_count", value.getIntOr("ammunition", 0)))
                    .append("\n").append(dev.braritec.rpg.industry.turret.TurretRuntime
                            .text("current_mode", mode(value.getIntOr("mode", 0))));
    String target = value.getStringOr("target", "");
    output.append("\n").append(target.isEmpty()
            ? dev.braritec.rpg.industry.turret.TurretRuntime.text("no_target")
            : dev.braritec.rpg.industry.turret.TurretRuntime.text("target", target));
    return output.append("\n").append(dev.braritec.rpg.industry.turret.TurretRuntime
            .text("geometry", value.getIntOr("range", 0),
                    net.minecraft.network.chat.Component.translatable(
                            "redstone.braritec_rpg.side."
                                    + value.getStringOr("facing", "north")))).append("\n")
            .append(dev.braritec.rpg.industry.turret.TurretRuntime.text("reserve",
                    value.getLongOr("reserve", 0L), value.getIntOr("shot_cost", 0),
                    value.getIntOr("watch", 0)))
            .append("\n").append(value.getLongOr("autonomy", -1L) < 0L
                    ? dev.braritec.rpg.industry.turret.TurretRuntime.text("autonomy_idle")
                    : dev.braritec.rpg.industry.turret.TurretRuntime.text("autonomy",
                            value.getLongOr("autonomy", 0L)))
            .append("\n\n").append(dev.braritec.rpg.industry.turret.TurretRuntime.text(
                    value.getBooleanOr("read_only", false) ? "training_view" : "reload_help"));
}

@Override
public net.minecraft.network.chat.Component getNarrationMessage() {
    // Narration reads the title followed by the full details text, so screen readers get every
    // field even in compact layout.
    return title.copy().append(". ").append(observedDetails());
}

/**
 * An inner, non-static screen, so it reads the outer snapshot and calls the outer send() and
 * currentContext().
 */
private final class Settings extends net.minecraft.client.gui.screens.Screen {
    /**
     * Its fit is requested in init with a minimum of 440×270 and released in removed().
     */
    private final GuiScaleLease canvas = new GuiScaleLease();
    private int w, h, x, y;
    private net.minecraft.client.gui.components.Button choose, apply, rotate;

    Settings() { super(TurretRuntime.text("settings_title")); }

    @Override
    protected void init() {
        canvas.fit((width, height) -> width >= 440 && height >= 270);
        // width and height are read again from the window after fit, and the panel is sized from
        // them.
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        // The panel is capped at 420×240 and centred. For example, a 400-wide window gives w = 380
        // and x = 10.
        w = Math.min(420, width - 20);
        h = Math.min(240, height - 26);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Choose and rotate start with empty labels, and update() fills them.
        choose = addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(net.minecraft.network.chat.Component.empty(), button -> send(19, 0))
                .bounds(x + 12, y + 82, w - 24, 20).build());
        apply = addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(TurretRuntime.text("apply_mode"), button -> send(20, 0))
                .bounds(x + 12, y + 106, w - 24, 20).build());
        rotate = addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(net.minecraft.network.chat.Component.empty(), button -> send(21, 0))
                .bounds(x + 12, y + 130, w - 24, 20).build());
        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(net.minecraft.network.chat.Component.translatable("gui.done"), button -> onClose())
                .bounds(x + 12, y + h - 24, w - 24, 20).build());
        // Fills labels and active states before the first frame.
        update();
    }

    /**
     * Labels come from preview_mode and facing. All three actions are enabled only when manage is
     * set.
     */
    private void update() {
        net.minecraft.nbt.CompoundTag value = data();
        choose.setMessage(TurretRuntime.text("choose_mode",
                mode(value.getIntOr("preview_mode", 0))));
        rotate.setMessage(TurretRuntime.text("rotate", net.minecraft.network.chat.Component
                .translatable("redstone.braritec_rpg.side."
                        + value.getStringOr("facing", "north"))));
        choose.active = apply.active = rotate.active = value.getBooleanOr("manage", false);
    }

    @Override
    public void tick() {
        // When the context is lost, this closes all screens instead of returning to the turret
        // screen.
        if (!currentContext()) {
            minecraft.setScreenAndShow(null);
            return;
        }
        update();
    }

    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        VanillaPanels.panel(graphics, x, y, w, h);
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, x + 12, y + 12, 0xff303030, false);
        net.minecraft.nbt.CompoundTag value = data();
        String message = value.getStringOr("message", "");
        // A non-empty message key overrides the default hint, and the default hint depends on
        // manage.
        net.minecraft.network.chat.MutableComponent status = message.isEmpty()
                ? TurretRuntime.text(value.getBooleanOr("manage", false)
                        ? "settings_help" : "owner_controls")
                : TurretRuntime.text(message);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                font.split(status, w - 24);
        for (int index = 0; index < Math.min(2, lines.size()); ++index) {
            graphics.text(font, lines.get(index), x + 12, y + 30 + index * 9, 0xff303030, false);
        }
        graphics.text(font, TurretRuntime.text("current_mode",
                mode(value.getIntOr("mode", 0))), x + 12, y + 54, 0xff303030, false);
        // Up to three lines of help for the previewed mode are drawn from y 156, just below the
        // rotate button, which ends at 150.
        java.util.List<net.minecraft.util.FormattedCharSequence> help = font.split(
                TurretRuntime.text("mode_help." + Math.clamp(value.getIntOr("preview_mode", 0), 0, 2)),
                w - 24);
        for (int index = 0; index < Math.min(3, help.size()); ++index) {
            graphics.text(font, help.get(index), x + 12, y + 156 + index * 9, 0xff303030, false);
        }
    }

    @Override
    public net.minecraft.network.chat.Component getNarrationMessage() {
        net.minecraft.nbt.CompoundTag value = data();
        return title.copy().append(". ").append(TurretRuntime.text("current_mode",
                mode(value.getIntOr("mode", 0)))).append(". ")
                .append(TurretRuntime.text("mode_help." + Math.clamp(
                        value.getIntOr("preview_mode", 0), 0, 2)));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void removed() { canvas.release(); super.removed(); }

    @Override
    public void onClose() {
        // Returns to the turret screen only while its context is still current; otherwise it
        // closes all screens.
        minecraft.setScreenAndShow(currentContext() ? TurretScreen.this : null);
    }
}
}
