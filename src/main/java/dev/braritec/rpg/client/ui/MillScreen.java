/*
 * Draws the status screen for a mill-style machine: a millstone, screw press or spinning wheel,
 * chosen by the "machine" field or the menu id. The machine state comes from the custom-data tag
 * on the item in menu slot 9. Slots 10, 11 and 12 carry preview stacks for input, output and a
 * second input, and slot 4 holds the stored product. `init` lays out the slots and four buttons.
 * `update` runs on every container tick to relabel and enable them. The render and narration
 * methods read the same tag fresh each time, and an empty tag is always shown as unobserved.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.mill.MillAction;
import dev.braritec.rpg.industry.mill.MillRuntime;
import dev.braritec.rpg.industry.mill.PressHelp;
import dev.braritec.rpg.industry.textile.TextileService;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class MillScreen extends FittedFunctionScreen {
    private Button work;
    private Button toggle;

    public MillScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected int preferredWidth() {
        return 400;
    }

    @Override
    protected int preferredHeight() {
        return 330;
    }

    @Override
    protected int minimumCanvasWidth() {
        return 420;
    }

    @Override
    protected int minimumCanvasHeight() {
        return 356;
    }

    /**
     * Returns a copy of slot 9's custom data, or an empty tag when that stack has none. Every
     * caller treats an empty result as "not observed", and callers never write back to it.
     */
    private CompoundTag reading() {
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    protected void init() {
        super.init();
        inventory();
        // The spinning wheel shows only slots 0 and 4, one on each side of the arrow. Other
        // machines show two input slots (0, 1) and two output slots (4, 5).
        if (FunctionMenus.definition(menu).id().equals("spinning_wheel")) {
            slot(0, 80, 90); slot(4, 234, 90);
        } else {
            slot(0, 64, 90); slot(1, 96, 90); slot(4, 218, 90); slot(5, 250, 90);
        }
        // Splits the bottom row into four equal buttons with small gaps. For example, with
        // imageWidth 400, w is 93, each button is 90 wide, and the buttons start at x offsets 10,
        // 106, 202 and 298.
        int w = (imageWidth - 28) / 4;
        // Sends action 1 when the player already owns the batch (the label then reads
        // cancel_batch) and action 0 otherwise. The tag is read at click time, not when the button
        // is built.
        work = addRenderableWidget(Button.builder(MillRuntime.text("work"), b -> request(reading().getBooleanOr("own_batch", false) ? 1 : 0)).bounds(leftPos + 10, topPos + imageHeight - 26, w - 3, 20).build());
        // Sends action 2 while the machine is enabled and 3 while it is paused; an absent
        // "enabled" field counts as enabled.
        toggle = addRenderableWidget(Button.builder(MillRuntime.text("running"), b -> request(reading().getBooleanOr("enabled", true) ? 2 : 3)).bounds(leftPos + 13 + w, topPos + imageHeight - 26, w - 3, 20).build());
        addRenderableWidget(Button.builder(MillRuntime.text("help"), b -> {
            CompoundTag r = reading();
            minecraft.setScreenAndShow(new ContextDetailsScreen(this, MillRuntime.text("help"),
                    Component.empty().append(ProcessPresentation.manual(r.getStringOr("state", "ingredients"), r.getIntOr("effort", 2))).append("\n")
                            .append(ProcessPresentation.automatic(r.getStringOr("drive_state", "unobserved"), r.getLongOr("reserve", 0L))).append("\n\n").append(guide(r)), true));
        }).bounds(leftPos + 16 + 2 * w, topPos + imageHeight - 26, w - 3, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(leftPos + 19 + 3 * w, topPos + imageHeight - 26, w - 3, 20).build());
        // Called here so the freshly built buttons have correct labels and active states before
        // the first container tick.
        update();
    }

    /**
     * Builds the help text in a fixed order: the machine intro, the batch preview and second input
     * when present, the cost, press fuel when known, capacity and scope, any paid progress, and
     * the generic guide.
     */
    protected Component guide(CompoundTag reading) {
        String machine = reading.getStringOr("machine", "millstone");
        MutableComponent body = Component.empty().append(machine.equals("millstone") ? MillRuntime.text("guide") : machine.equals("screw_press") ? PressHelp.text("intro") : TextileService.text("help_intro"));
        // These slots act as display-only previews. When a slot is empty, its line is skipped.
        ItemStack input = menu.getSlot(10).getItem();
        ItemStack output = menu.getSlot(11).getItem();
        ItemStack second = menu.getSlot(12).getItem();
        if (!input.isEmpty() && !output.isEmpty()) body.append("\n\n").append(MillRuntime.text("batch_preview", input.getCount(), input.getHoverName(), output.getCount(), output.getHoverName()));
        if (!second.isEmpty()) body.append("\n").append(MillRuntime.text("second_input", second.getCount(), second.getHoverName()));
        // The first argument is seconds: steps × step_ticks / 20.0, so the defaults 3 × 20 give
        // 3.0. The second is effort: steps × effort, so the defaults give 6, and the value is
        // forced to 0 when "creative" is set.
        body.append("\n\n").append(MillRuntime.text("batch_cost", reading.getIntOr("steps", 3) * reading.getIntOr("step_ticks", 20) / 20.0, reading.getBooleanOr("creative", false) ? 0 : reading.getIntOr("steps", 3) * reading.getIntOr("effort", 2)));
        if (machine.equals("screw_press") && reading.contains("fuel_seconds")) body.append("\n").append(PressHelp.text("fuel", reading.getIntOr("fuel_seconds", 0)));
        body.append("\n\n").append(ProcessPresentation.batchCapacity(reading)).append("\n").append(Component.translatable("identity.braritec_rpg.production.batch_scope"));
        // Shown only when paid_progress is positive; "?" stands in if the recipe name is absent.
        if (reading.getLongOr("paid_progress", 0L) > 0L) body.append("\n").append(Component.translatable("identity.braritec_rpg.production.paid_recipe", reading.getStringOr("paid_recipe", "?"), reading.getLongOr("paid_progress", 0L)));
        return body.append("\n\n").append(ProcessPresentation.text("machine_guide"));
    }

    /**
     * If the ticket is missing or malformed, `UUID.fromString` throws `IllegalArgumentException`.
     * The request is then dropped and the work button is disabled until the next `update`
     * recomputes it.
     */
    private void request(int action) {
        try {
            MillClient.send(new MillAction(menu.containerId, UUID.fromString(reading().getStringOr("ticket", "")), action));
        } catch (IllegalArgumentException stale) {
            work.active = false;
        }
    }

    private void update() {
        CompoundTag r = reading();
        // The toggle can be used whenever any state is known. With an empty tag, the early return
        // also leaves both labels and tooltips as they were.
        toggle.active = !r.isEmpty();
        if (r.isEmpty()) { work.active = false; return; }
        toggle.setMessage(ProcessPresentation.text(r.getBooleanOr("enabled", true) ? "pause_action" : "resume_action"));
        toggle.setTooltip(Tooltip.create(ProcessPresentation.text("pause_consequence")));
        work.setMessage(MillRuntime.text(r.getBooleanOr("own_batch", false) ? "cancel_batch" : "work"));
        // Work is clickable either to cancel the player's own batch or to start one when the state
        // is exactly ready_manual.
        work.active = r.getBooleanOr("own_batch", false) || r.getStringOr("state", "").equals("ready_manual");
        work.setTooltip(Tooltip.create(Component.empty().append(ProcessPresentation.millPrimary(r)).append("\n")
                .append(MillRuntime.text("batch_cost", r.getIntOr("steps", 3) * r.getIntOr("step_ticks", 20) / 20.0, r.getBooleanOr("creative", false) ? 0 : r.getIntOr("steps", 3) * r.getIntOr("effort", 2)))));
    }

    /**
     * Runs every container tick, so the buttons follow the slot-9 tag as the menu resynchronises
     * it.
     */
    protected void containerTick() {
        update();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // Fills a parchment area from just under the title down to 16 pixels above the player
        // inventory.
        g.fill(leftPos + 10, topPos + 32, leftPos + imageWidth - 10, topPos + inventoryTop() - 16, 0xFFE8DDB5);
        // Slots with a negative x are skipped because they are not laid out on this screen; each
        // frame is drawn one pixel up-left of the slot.
        for (Slot s : menu.slots) if (s.x >= 0) VanillaPanels.slot(g, leftPos + s.x - 1, topPos + s.y - 1);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Labels are drawn relative to the panel, so the mouse position is converted to panel
        // coordinates for the fitted text's hover check.
        VanillaPanels.fitted(g, font, title, 12, 12, imageWidth - 24, 0xFF303030, mx - leftPos, my - topPos);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303030, false);
    }

    /**
     * Unlike `extractLabels`, this draws in screen coordinates, so the raw mouse position is
     * passed through.
     */
    private void line(GuiGraphicsExtractor g, Component text, int y, int mx, int my) {
        VanillaPanels.fitted(g, font, text, leftPos + 16, topPos + y, imageWidth - 32, 0xFF303030, mx, my);
    }

    @Override
    public Component getNarrationMessage() {
        CompoundTag r = reading();
        if (r.isEmpty()) return title.copy().append(". ").append(ActionStatus.text("reason.unobserved"));
        // Progress is clamped into 0..steps before it is described. For example, progress 5 with 3
        // steps is narrated as 3.
        return title.copy().append(". ")
                .append(ProcessPresentation.remainingBatch(r.getIntOr("steps", 3), Math.clamp(r.getLongOr("progress", 0L), 0, r.getIntOr("steps", 3)),
                        r.getIntOr("step_ticks", 20), r.getIntOr("effort", 2), r.getBooleanOr("creative", false))).append(". ")
                .append(ProcessPresentation.manual(r.getStringOr("state", "ingredients"), r.getIntOr("effort", 2))).append(". ")
                .append(ProcessPresentation.automatic(r.getStringOr("drive_state", "unobserved"), r.getLongOr("reserve", 0L)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        CompoundTag r = reading();
        if (r.isEmpty()) { line(g, ActionStatus.text("reason.unobserved"), 42, mx, my); return; }
        ItemStack input = menu.getSlot(10).getItem();
        ItemStack output = menu.getSlot(11).getItem();
        ItemStack stored = menu.getSlot(4).getItem();
        // The first match wins: a finished product in slot 4 when state is result_ready, then the
        // input→output preview, then the recipe name key, defaulting to "recipe.flour".
        line(g, r.getStringOr("state", "").equals("result_ready") && !stored.isEmpty()
                ? MillRuntime.text("ready_product", stored.getCount(), stored.getHoverName())
                : !input.isEmpty() && !output.isEmpty()
                ? MillRuntime.text("batch_preview", input.getCount(), input.getHoverName(), output.getCount(), output.getHoverName())
                : MillRuntime.text("recipe." + r.getStringOr("recipe", "flour")), 42, mx, my);
        g.text(font, Component.literal("\u2192"), leftPos + 160, topPos + 94, 0xFF303030, false);
        // Forces at least one step so the progress bar always has a segment and the clamp range
        // below is never inverted. A tag with steps 0 is drawn as 0/1.
        int steps = Math.max(1, r.getIntOr("steps", 3));
        long progress = Math.clamp(r.getLongOr("progress", 0L), 0, steps);
        VanillaPanels.stepProgress(g, leftPos + 64, topPos + 118, 212, steps, progress);
        VanillaPanels.fitted(g, font, MillRuntime.text("progress", progress, steps), leftPos + 284, topPos + 116, imageWidth - 300, 0xFF303030, mx, my);
        line(g, ProcessPresentation.remainingBatch(steps, (int) progress, r.getIntOr("step_ticks", 20),
                r.getIntOr("effort", 2), r.getBooleanOr("creative", false)), 130, mx, my);
        line(g, ProcessPresentation.batchCapacity(r), 54, mx, my);
        String manual = r.getStringOr("state", "unobserved");
        String automatic = r.getStringOr("drive_state", "unobserved");
        // The marks mean: [>] ready for manual work, [~] in progress, [?] unknown, and [!] for any
        // other state.
        String mark = switch (manual) { case "ready_manual" -> "[>]"; case "working", "manual_work" -> "[~]"; case "unobserved" -> "[?]"; default -> "[!]"; };
        VanillaPanels.modeRow(g, font, Component.translatable("living.braritec_rpg.manual_action"), MillRuntime.text(manual, r.getIntOr("effort", 2)), mark,
                leftPos + 16, topPos + 145, imageWidth - 32, mx, my);
        VanillaPanels.modeRow(g, font, Component.translatable("living.braritec_rpg.automatic_supply"), MillRuntime.text(automatic),
                automatic.equals("unobserved") ? "[?]" : automatic.equals("reserve_ready") ? "[~]" : "[!]",
                leftPos + 16, topPos + 170, imageWidth - 32, mx, my);
        Component deficit = ProcessPresentation.millDeficit(r);
        ItemStack second = menu.getSlot(12).getItem();
        // Row 65 is shared: a non-blank deficit message takes priority, and the second input is
        // shown only when nothing is missing.
        if (!deficit.getString().isBlank()) line(g, deficit, 65, mx, my);
        else if (!second.isEmpty()) line(g, MillRuntime.text("second_input", second.getCount(), second.getHoverName()), 65, mx, my);
    }
}
