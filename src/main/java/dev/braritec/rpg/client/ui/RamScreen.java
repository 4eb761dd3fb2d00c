/*
 * Displays a read-only view of a battering ram, taken from the custom data on the item in menu
 * slot 9. It shows the head and remaining count, the gate name, a pressure bar, both operators and
 * a status message. containerTick closes the screen once currentContext() fails; otherwise it
 * enables the rotate and helper buttons, which send indices 18 and 19, only when the tag's manage
 * flag is set. observedDetails builds the same facts as multi-line text for the details screen and
 * for narration. An empty tag means nothing has been observed, and only the unobserved reason is
 * shown.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.component.CustomData;

/** Battering ram panel showing the observed head, gate, pressure and operators. */
public final class RamScreen extends FittedFunctionScreen {
    private Button rotate;
    private Button helper;

    public RamScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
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
     * The preferred and minimum sizes go to the inherited fitting logic; this class does not read
     * them.
     */
    @Override
    protected int minimumCanvasWidth() {
        return 440;
    }

    @Override
    protected int minimumCanvasHeight() {
        return 356;
    }

    /**
     * Every reader calls this afresh, so the view follows the slot 9 item on each frame; with no
     * custom data the result is an empty tag.
     */
    private CompoundTag data() {
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    protected void init() {
        super.init();
        inventory();
        // Menu slot 0 is placed at (20, 51), left of the text column that starts at x + 58.
        slot(0, 20, 51);
        // Opens the details screen with observedDetails as it stands at press time, with this
        // screen as parent.
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"),
                press -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, observedDetails(), true)))
                .bounds(leftPos + imageWidth - 92, topPos + 7, 80, 18).build());
        rotate = addRenderableWidget(Button.builder(RamRuntime.text("rotate"), press -> send(18, 0))
                .bounds(leftPos + 12, topPos + 169, 94, 20).build());
        helper = addRenderableWidget(Button.builder(RamRuntime.text("helper_on"), press -> send(19, 0))
                .bounds(leftPos + 112, topPos + 169, 186, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), press -> onClose())
                .bounds(leftPos + imageWidth - 104, topPos + 169, 92, 20).build());
        addRenderableWidget(Button.builder(RamRuntime.text("help"),
                press -> HelpReaderScreen.openTopic(this, "siege_ram"))
                .bounds(leftPos + 12, topPos + imageHeight - 25, 120, 20).build());
        // Runs one tick at once so button states and the helper label are correct on the first
        // frame, which also means a stale context closes the screen during init; rotate and helper
        // must be assigned before this call.
        containerTick();
    }

    @Override
    protected void containerTick() {
        if (!currentContext()) {
            onClose();
            return;
        }
        CompoundTag tag = data();
        // A missing manage key counts as false, which disables both controls.
        rotate.active = tag.getBooleanOr("manage", false);
        helper.active = rotate.active;
        helper.setMessage(RamRuntime.text(tag.getBooleanOr("helper", false) ? "helper_on" : "helper_off"));
        helper.setTooltip(Tooltip.create(RamRuntime.text("helper_help")));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float dt) {
        super.extractBackground(graphics, mx, my, dt);
        VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 10, topPos + 28, leftPos + imageWidth - 10, topPos + 133, 0xFFE8DDB5);
        for (var s : menu.slots) {
            if (s.x >= 0) {
                VanillaPanels.slot(graphics, leftPos + s.x - 1, topPos + s.y - 1);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mx, int my) {
        VanillaPanels.fitted(graphics, font, title, 12, 12, imageWidth - 112, 0xFF303030,
                mx - leftPos, my - topPos);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303030, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float dt) {
        super.extractRenderState(graphics, mx, my, dt);
        CompoundTag tag = data();
        // When nothing has been observed, only the reason is shown and every other row is skipped.
        if (tag.isEmpty()) {
            VanillaPanels.fitted(graphics, font, ActionStatus.text("reason.unobserved"),
                    leftPos + 12, topPos + 31, imageWidth - 24, 0xFF303030, mx, my);
            return;
        }
        int x = leftPos + 58;
        // The head text key is head_ plus the head value, defaulting to head_none; a missing
        // remaining count shows 0.
        VanillaPanels.fitted(graphics, font, RamRuntime.text("head_label",
                RamRuntime.text("head_" + tag.getStringOr("head", "none")), tag.getIntOr("remaining", 0)),
                x, topPos + 40, imageWidth - 70, 0xFF303030, mx, my);
        // A known gate shows its literal name; without gate_name the generic unknown text is used.
        VanillaPanels.fitted(graphics, font, RamRuntime.text("gate_label",
                        tag.contains("gate_name") ? Component.literal(tag.getStringOr("gate_name", ""))
                                : RamRuntime.text("gate_unknown")), x, topPos + 55, imageWidth - 70,
                0xFF303030, mx, my);
        // needed is at least 1 so the bar never divides by zero, and pressure is clamped to
        // 0..needed so the fill never overshoots. With imageWidth 420 the track is 344 wide, and
        // pressure 30 of required 120 fills 344·30/120 = 86 pixels.
        int needed = Math.max(1, tag.getIntOr("required", 1));
        int pressure = Math.clamp(tag.getIntOr("pressure", 0), 0, needed);
        int width = imageWidth - 76;
        graphics.fill(x, topPos + 73, x + width, topPos + 80, 0xFF554638);
        graphics.fill(x, topPos + 73, x + width * pressure / needed, topPos + 80, 0xFFAA7447);
        // The caption divides the clamped pressure by 20.0 but uses the raw required value, so a
        // missing required shows 0 while the bar uses 1.
        graphics.text(font, RamRuntime.text("pressure", pressure / 20.0D,
                tag.getIntOr("required", 0) / 20.0D), x, topPos + 83, 0xFF303030, false);
        VanillaPanels.fitted(graphics, font, RamRuntime.text("left_operator",
                tag.getStringOr("operator_0", "—")), leftPos + 12, topPos + 102, imageWidth - 24,
                0xFF303030, mx, my);
        // An assistant name takes precedence over operator_1; the dash appears only when both are
        // absent.
        String right = tag.getStringOr("assistant", "");
        if (right.isEmpty()) {
            right = tag.getStringOr("operator_1", "—");
        }
        VanillaPanels.fitted(graphics, font, RamRuntime.text("right_operator", right), leftPos + 12,
                topPos + 116, imageWidth - 24, 0xFF303030, mx, my);
        String message = tag.getStringOr("message", "");
        // An empty message falls back to the state key, then to authority; the result is used as a
        // RamRuntime text key.
        if (message.isEmpty()) {
            message = tag.getStringOr("state", "authority");
        }
        List<FormattedCharSequence> lines = font.split(RamRuntime.text(message), imageWidth - 24);
        // At most two wrapped lines are drawn, 9 pixels apart, below the shaded area.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.text(font, lines.get(i), leftPos + 12, topPos + 140 + i * 9, 0xFF303030, false);
        }
    }

    /**
     * Mirrors the rows drawn in extractRenderState as one newline-joined component and ends with
     * the helper explanation; unlike the bar, the pressure here is not clamped.
     */
    private Component observedDetails() {
        CompoundTag tag = data();
        if (tag.isEmpty()) {
            return ActionStatus.text("reason.unobserved");
        }
        String state = tag.getStringOr("message", "");
        if (state.isEmpty()) {
            state = tag.getStringOr("state", "authority");
        }
        String right = tag.getStringOr("assistant", "");
        if (right.isEmpty()) {
            right = tag.getStringOr("operator_1", "—");
        }
        return RamRuntime.text(state).copy()
                .append("\n").append(RamRuntime.text("head_label",
                        RamRuntime.text("head_" + tag.getStringOr("head", "none")),
                        tag.getIntOr("remaining", 0)))
                .append("\n").append(RamRuntime.text("gate_label", tag.contains("gate_name")
                        ? Component.literal(tag.getStringOr("gate_name", ""))
                        : RamRuntime.text("gate_unknown")))
                .append("\n").append(RamRuntime.text("pressure", tag.getIntOr("pressure", 0) / 20.0D,
                        tag.getIntOr("required", 0) / 20.0D))
                .append("\n").append(RamRuntime.text("left_operator", tag.getStringOr("operator_0", "—")))
                .append("\n").append(RamRuntime.text("right_operator", right))
                .append("\n\n").append(RamRuntime.text("helper_help"));
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the title and then the same details text, so spoken output matches the
        // details screen.
        return title.copy().append(". ").append(observedDetails());
    }
}
