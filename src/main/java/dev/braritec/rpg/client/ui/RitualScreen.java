/*
 * Shows a ritual group panel whose whole state comes from the custom data of the item in menu slot
 * 9, copied fresh on every tick, draw and details request. containerTick turns that tag into the
 * enabled state of the join, start and leave buttons. extractRenderState draws the costs, timing
 * budget, group and members as wrapped text. details() builds the same facts as one component for
 * the details screen and for narration. The buttons only pass numeric ids to send, and nothing
 * here changes the tag.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.ritual.RitualService;
import dev.braritec.rpg.industry.ui.ActionStatus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.component.CustomData;

public final class RitualScreen extends FittedFunctionScreen {
    private Button join;
    private Button start;
    private Button leave;

    public RitualScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected int preferredWidth() {
        return 560;
    }

    @Override
    protected int preferredHeight() {
        return 334;
    }

    @Override
    protected int minimumCanvasWidth() {
        return 580;
    }

    @Override
    protected int minimumCanvasHeight() {
        return 360;
    }

    /**
     * Returns a copy of the tag, or an empty tag when the slot 9 item has no custom data; every
     * caller treats an empty result as nothing observed yet.
     */
    private CompoundTag data() {
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
    }

    @Override
    protected void init() {
        super.init();
        // The action row sits 36 pixels above the bottom edge and is shared left to right (12–172,
        // 178–322, then 328 to 12 short of the right edge), so leave absorbs any extra width.
        int y = topPos + imageHeight - 36;
        // Join, start and leave each pass only an id (18, 19, 21) to send with a second argument
        // of 0; their enabled state is set in containerTick, not here.
        join = addRenderableWidget(Button.builder(RitualService.text("join_button"),
                        b -> send(18, 0)).bounds(leftPos + 12, y, 160, 20)
                .build());
        start = addRenderableWidget(Button.builder(RitualService.text("start_button"),
                        b -> send(19, 0)).bounds(leftPos + 178, y, 144, 20)
                .build());
        leave = addRenderableWidget(Button.builder(RitualService.text("leave_button"),
                        b -> send(21, 0)).bounds(leftPos + 328, y, imageWidth - 340, 20)
                .build());
        // Details, help and done are anchored to the right edge at imageWidth-228, -148 and -78,
        // so they stay clear of the title, which extractLabels caps at imageWidth-254 pixels.
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"),
                        b -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, details(), true)))
                .bounds(leftPos + imageWidth - 228, topPos + 10, 74, 20).build());
        addRenderableWidget(Button.builder(RitualService.text("help_button"),
                        b -> HelpReaderScreen.openTopic(this, "rituals"))
                .bounds(leftPos + imageWidth - 148, topPos + 10, 64, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(leftPos + imageWidth - 78, topPos + 10, 66, 20).build());
    }

    /**
     * Builds the full text for the details screen and narration; missing cost and timing keys fall
     * back to the same defaults as the panel, other missing numbers to 0, and durations are
     * divided by 20, so a duration of 120 reads 6.0 and a cooldown of 1210 reads 60 after integer
     * division.
     */
    private Component details() {
        CompoundTag d = data();
        if (d.isEmpty()) return ActionStatus.text("reason.unobserved");
        MutableComponent body = Component.empty().append(RitualService.text("intro")).append("\n\n")
                .append(RitualService.text("personal_cost", d.getIntOr("fuel", 2), d.getIntOr("lapis", 1),
                        d.getIntOr("amethyst", 1), d.getIntOr("effort", 6))).append("\n")
                .append(RitualService.text("budget", d.getIntOr("duration", 120) / 20.0,
                        d.getIntOr("interceptions", 2), d.getIntOr("cooldown", 1200) / 20)).append("\n")
                .append(RitualService.text("tasks_short", d.getIntOr("draw", 100) / 20.0));
        String leader = d.getStringOr("leader_name", "");
        body.append("\n").append(RitualService.text("group", d.getIntOr("members", 0),
                leader.isEmpty() ? RitualService.text("no_leader") : Component.literal(leader)));
        // Only member_0 to member_3 are read, matching the four-member cap checked in
        // containerTick; absent indexes are skipped, and a member with no focus key shows the
        // north focus text.
        for (int i = 0; i < 4; i++) {
            if (d.contains("member_" + i)) {
                body.append("\n").append(RitualService.text("member", d.getStringOr("member_" + i, ""),
                        RitualService.text("focus." + d.getStringOr("focus_" + i, "north"))));
            }
        }
        // The ready value is itself a text key, and it defaults to context when absent.
        return body.append("\n\n")
                .append(RitualService.text(d.getStringOr("ready", "context")));
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(details());
    }

    @Override
    protected void containerTick() {
        CompoundTag d = data();
        // Join needs all three conditions: not joined, ready exactly equal to ready, and fewer
        // than four members. On an empty tag ready is empty, so join stays off.
        join.active = !d.getBooleanOr("joined", false) && d.getStringOr("ready", "").equals("ready")
                && d.getIntOr("members", 0) < 4;
        // Start depends only on the leader flag and leave only on joined, so the two are enabled
        // independently of each other.
        start.active = d.getBooleanOr("leader", false);
        leave.active = d.getBooleanOr("joined", false);
        // The join tooltip always shows the readiness text, so a disabled join still explains its
        // state.
        join.setTooltip(Tooltip.create(d.isEmpty() ? ActionStatus.text("reason.unobserved")
                : RitualService.text(d.getStringOr("ready", "context"))));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // The parchment area fills the space between the header row and the button row, inset 12
        // pixels at the sides, 40 from the top and 44 from the bottom.
        g.fill(leftPos + 12, topPos + 40, leftPos + imageWidth - 12, topPos + imageHeight - 44, 0xFFE8DDB5);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Title width is capped at imageWidth-254 so it ends before the right-hand buttons;
        // position and pointer are relative to the panel here.
        VanillaPanels.fitted(g, font, title, 12, 15, imageWidth - 254, 0xFF303030,
                mx - leftPos, my - topPos);
    }

    /**
     * Wraps text to the panel width minus 48 at 9 pixels per line and returns the y just below the
     * last line, so callers chain sections by adding a gap; for example, two lines starting at 50
     * return 68.
     */
    private int wrapped(GuiGraphicsExtractor g, Component text, int y) {
        for (FormattedCharSequence line : font.split(text, imageWidth - 48)) {
            g.text(font, line, leftPos + 24, topPos + y, 0xFF303030, false);
            y += 9;
        }
        return y;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        CompoundTag d = data();
        // With no data, only the unobserved message is drawn and every other section is skipped.
        if (d.isEmpty()) {
            VanillaPanels.fitted(g, font, ActionStatus.text("reason.unobserved"), leftPos + 24,
                    topPos + 50, imageWidth - 48, 0xFF303030, mx, my);
            return;
        }
        int y = wrapped(g, RitualService.text("intro"), 50);
        // These fallbacks apply only to keys missing from a non-empty tag, since the empty case
        // returned above.
        y = wrapped(g, RitualService.text("personal_cost", d.getIntOr("fuel", 2),
                d.getIntOr("lapis", 1), d.getIntOr("amethyst", 1), d.getIntOr("effort", 6)), y + 10);
        y = wrapped(g, RitualService.text("budget", d.getIntOr("duration", 120) / 20.0,
                d.getIntOr("interceptions", 2), d.getIntOr("cooldown", 1200) / 20), y + 5);
        y = wrapped(g, RitualService.text("tasks_short", d.getIntOr("draw", 100) / 20.0), y + 10);
        String leader = d.getStringOr("leader_name", "");
        y = wrapped(g, RitualService.text("group", d.getIntOr("members", 0),
                leader.isEmpty() ? RitualService.text("no_leader") : Component.literal(leader)), y + 10);
        int count = 0;
        // Member lines are placed by slot index, not by how many were drawn: members in slots 0
        // and 2 land at y+2 and y+24, and a count of 2 then puts the status at least at y+32.
        for (int i = 0; i < 4; i++) {
            if (!d.contains("member_" + i)) continue;
            MutableComponent line = RitualService.text("member", d.getStringOr("member_" + i, ""),
                    RitualService.text("focus." + d.getStringOr("focus_" + i, "north")));
            g.text(font, line, leftPos + 24, topPos + y + 2 + i * 11, 0xFF303030, false);
            count++;
        }
        // The status line goes below the member block but never above imageHeight-70, so it stays
        // near the button row when the list is short.
        wrapped(g, RitualService.text(d.getStringOr("ready", "context")),
                Math.max(y + count * 11 + 10, imageHeight - 70));
    }
}
