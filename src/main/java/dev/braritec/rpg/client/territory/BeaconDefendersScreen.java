/*
 * Shows the defenders tab of a beacon. It builds its widgets from a BeaconProtectionSnapshot,
 * sends order and post requests through BeaconProtectionClient, and redraws when a response comes
 * in through accept. init stores the instance in the static active field and sends a QUERY so the
 * server's reply finds this screen. removed clears that field only if it still points here. Row
 * buttons live in two fixed arrays of eight. refreshWidgets and the render pass work out the same
 * row capacity, so text rows and buttons stay in step.
 */
package dev.braritec.rpg.client.territory;

import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.territory.BeaconProtectionAction;
import dev.braritec.rpg.territory.BeaconProtectionResponsePayload;
import dev.braritec.rpg.territory.BeaconProtectionSnapshot;
import dev.braritec.rpg.territory.TerritorialDefenderView;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BeaconScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Responsive Beacon screen that lists territory defenders and manages their orders and posts. */
public final class BeaconDefendersScreen extends Screen {
    private static final int PANEL_WIDTH = 336;
    private static final int PANEL_HEIGHT = 224;
    /**
     * Most recently initialized defenders screen, shared by all instances; BeaconProtectionClient
     * reads it to route responses, so only one defenders screen gets updates at a time.
     */
    private static BeaconDefendersScreen active;
    private final BeaconScreen vanillaScreen;
    private final BlockPos beaconPos;
    /**
     * Eight fixed row slots, indexed by the same row as orderButtons; their length caps how many
     * defenders get buttons whatever the list size.
     */
    private final Button[] removePostButtons = new Button[8];
    private final Button[] orderButtons = new Button[8];
    private final GuiScaleLease canvas = new GuiScaleLease();
    /**
     * Null until a snapshot is passed in or arrives; every reader checks for null before use.
     */
    private BeaconProtectionSnapshot snapshot;
    /**
     * Translation key from the last response; an empty key means no status line is drawn.
     */
    private String statusKey = "";

    BeaconDefendersScreen(BeaconScreen vanillaScreen, BlockPos beaconPos, BeaconProtectionSnapshot snapshot) {
        super(Component.translatable("beacon_ui.braritec_rpg.defenders.title"));
        this.vanillaScreen = vanillaScreen;
        // Stored immutable so the position compared against incoming responses cannot change if
        // the caller's position is mutable.
        this.beaconPos = beaconPos.immutable();
        this.snapshot = snapshot;
    }

    static BeaconDefendersScreen active() { return active; }
    BlockPos beaconPos() { return beaconPos; }

    /**
     * Replaces snapshot and status together, then refreshes so button visibility and tooltips
     * follow the new defender list; BeaconProtectionClient calls this only when the response's
     * beacon position matches.
     */
    void accept(BeaconProtectionResponsePayload response) {
        snapshot = response.snapshot();
        statusKey = response.statusKey();
        refreshWidgets();
    }

    @Override
    protected void init() {
        // The predicate accepts a scaled GUI of at least 352 by 240, 16 more than the panel each
        // way; width and height are read again from the window afterwards so the frame uses the
        // size in effect after fitting.
        canvas.fit((guiWidth, guiHeight) -> guiWidth >= 352 && guiHeight >= 240);
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        ResponsiveScreenFrame frame = frame();
        int left = frame.x();
        int top = frame.y();
        int tabGap = 6;
        // Three equal tabs with 6-pixel gaps; tab n starts at left + 8 + n * (tabWidth + tabGap).
        int tabWidth = frame.tabWidth(3, tabGap);
        addRenderableWidget(Button.builder(Component.translatable("beacon_ui.braritec_rpg.tab.beacon"),
                ignored -> minecraft.setScreenAndShow(vanillaScreen)).bounds(left + 8, top + 8, tabWidth, 20).build());
        // Hands over the current snapshot, which may be null, so the protection tab can draw at
        // once.
        addRenderableWidget(Button.builder(Component.translatable("beacon_ui.braritec_rpg.tab.protection"),
                ignored -> minecraft.setScreenAndShow(new BeaconProtectionScreen(vanillaScreen, beaconPos, snapshot)))
                .bounds(left + 8 + tabWidth + tabGap, top + 8, tabWidth, 20).build());
        Button defenders = addRenderableWidget(Button.builder(Component.translatable("beacon_ui.braritec_rpg.tab.defenders"),
                ignored -> {}).bounds(left + 8 + (tabWidth + tabGap) * 2, top + 8, tabWidth, 20).build());
        // Disabled to mark the current tab; its click handler does nothing.
        defenders.active = false;
        for (int index = 0; index < removePostButtons.length; index++) {
            // Effectively final copy of index for the click lambdas.
            final int row = index;
            // Rows start 42 below the top and step by 21. The order button spans right-116 to
            // right-70 and the remove button starts at right-66, leaving a 4-pixel gap.
            orderButtons[index] = addRenderableWidget(Button.builder(Component.translatable(
                    "beacon_ui.braritec_rpg.defenders.cycle_order"), ignored -> cycleOrder(row))
                    .bounds(frame.right() - 116, top + 42 + index * 21, 46, 18).build());
            removePostButtons[index] = addRenderableWidget(Button.builder(Component.translatable(
                    "beacon_ui.braritec_rpg.defenders.remove_post"), ignored -> removePost(row))
                    .bounds(frame.right() - 66, top + 42 + index * 21, 48, 18).build());
        }
        // Set before the QUERY so the reply is routed here; until it arrives the widgets reflect
        // the snapshot passed to the constructor.
        active = this;
        refreshWidgets();
        BeaconProtectionClient.request(beaconPos, BeaconProtectionAction.QUERY, "");
    }

    private void cycleOrder(int row) {
        // Sends nothing without a snapshot, for non-owners, or for a row past the list, which can
        // shrink between refreshes; the defender is identified by its entity id as a decimal
        // string.
        if (snapshot == null || !snapshot.owner() || row >= snapshot.defenders().entries().size()) {
            return;
        }
        TerritorialDefenderView defender = snapshot.defenders().entries().get(row);
        BeaconProtectionClient.request(beaconPos, BeaconProtectionAction.CYCLE_DEFENDER_ORDER,
                Integer.toString(defender.entityId()));
    }

    private void removePost(int row) {
        if (snapshot == null || !snapshot.owner() || row >= snapshot.defenders().entries().size()) {
            return;
        }
        TerritorialDefenderView defender = snapshot.defenders().entries().get(row);
        // Rows without a valid post send no removal, matching the inactive state refreshWidgets
        // gives that button.
        if (!defender.validPost()) {
            return;
        }
        BeaconProtectionClient.request(beaconPos, BeaconProtectionAction.REMOVE_DEFENDER_POST,
                Integer.toString(defender.entityId()));
    }

    private void refreshWidgets() {
        // Rows that fit below a 55-pixel allowance at 21 each, clamped to 0..8. For example, frame
        // height 224 gives 169 / 21 = 8 rows and height 150 gives 95 / 21 = 4; Math.max stops
        // negatives when the height is under 55.
        int capacity = Math.max(0, Math.min(removePostButtons.length, (frame().height() - 55) / 21));
        for (int index = 0; index < removePostButtons.length; index++) {
            // A row shows only for an owner, within capacity and within the list; hidden buttons
            // are also made inactive so they take no clicks.
            boolean visible = snapshot != null && snapshot.owner() && index < capacity
                    && index < snapshot.defenders().entries().size();
            orderButtons[index].visible = visible;
            orderButtons[index].active = visible;
            removePostButtons[index].visible = visible;
            removePostButtons[index].active = visible && snapshot.defenders().entries().get(index).validPost();
            if (visible) {
                TerritorialDefenderView defender = snapshot.defenders().entries().get(index);
                // One tooltip serves both buttons of the row, with the same text the narration
                // uses.
                Tooltip tooltip = Tooltip.create(defenderDetails(defender));
                orderButtons[index].setTooltip(tooltip);
                removePostButtons[index].setTooltip(tooltip);
            }
        }
    }

    /**
     * Joins the name and health in tenths, then on a new line species, order and short status,
     * each looked up by a key built from the defender's fields.
     */
    private Component defenderDetails(TerritorialDefenderView defender) {
        return Component.literal(defender.displayName()).append(" · ")
                .append(Component.translatable("beacon_ui.braritec_rpg.defenders.health",
                        formatTenths(defender.healthTenths()), formatTenths(defender.maxHealthTenths())))
                .append("\n")
                .append(Component.translatable("beacon_ui.braritec_rpg.defenders.row",
                        Component.translatable("territorial_defender.braritec_rpg.species." + defender.species()),
                        Component.translatable("territorial_defender.braritec_rpg.order."
                                + defender.order().getSerializedName()),
                        Component.translatable(defender.status().translationKey() + ".short")));
    }

    @Override
    public Component getNarrationMessage() {
        MutableComponent message = title.copy();
        // Follows the render states: loading without a snapshot, an owner-only note for
        // non-owners, otherwise every defender, including rows beyond the visible capacity.
        if (snapshot == null) {
            return message.append(". ").append(Component.translatable("beacon_ui.braritec_rpg.loading"));
        }
        if (!snapshot.owner()) {
            return message.append(". ").append(Component.translatable(
                    "beacon_ui.braritec_rpg.defenders.owner_only"));
        }
        for (TerritorialDefenderView defender : snapshot.defenders().entries()) {
            message.append(". ").append(defenderDetails(defender));
        }
        return message;
    }

    @Override
    public void tick() {
        // Closes all screens once the player is missing, dead, or no longer has the beacon's menu
        // open, so this screen never outlives that menu.
        if (minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.containerMenu != vanillaScreen.getMenu()) {
            minecraft.setScreenAndShow(null);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Escape goes back to the protection tab while the beacon menu is still open; otherwise it
        // closes to no screen.
        minecraft.setScreenAndShow(minecraft.player != null && minecraft.player.isAlive()
                && minecraft.player.containerMenu == vanillaScreen.getMenu()
                ? new BeaconProtectionScreen(vanillaScreen, beaconPos, snapshot) : null);
    }

    @Override
    public void removed() {
        // A newer screen's init may already have replaced the reference, so only this screen's own
        // entry is cleared.
        if (active == this) {
            active = null;
        }
        // Releases what canvas.fit took in init.
        canvas.release();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        ResponsiveScreenFrame frame = frame();
        VanillaPanels.panel(graphics, frame.x(), frame.y(), frame.width(), frame.height());
        // Separator under the tab row at y + 34, inset 10 from the left edge and 11 from the
        // right.
        graphics.horizontalLine(frame.x() + 10, frame.right() - 11, frame.y() + 34, 0xFF555555);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        ResponsiveScreenFrame frame = frame();
        int left = frame.x();
        int top = frame.y();
        // Loading and owner-only states return early, so neither rows nor the status line are
        // drawn.
        if (snapshot == null) {
            VanillaPanels.centered(graphics, font, Component.translatable("beacon_ui.braritec_rpg.loading"),
                    width / 2, top + 102, 0xFF505050);
            return;
        }
        if (!snapshot.owner()) {
            VanillaPanels.centered(graphics, font, Component.translatable(
                    "beacon_ui.braritec_rpg.defenders.owner_only"), width / 2, top + 102, 0xFF8A2020);
            return;
        }
        // The empty message does not return: the loop below runs zero times and the status line
        // can still appear.
        if (snapshot.defenders().entries().isEmpty()) {
            VanillaPanels.centered(graphics, font, Component.translatable(
                    "beacon_ui.braritec_rpg.defenders.empty"), width / 2, top + 102, 0xFF505050);
        }
        // Same formula as refreshWidgets so drawn rows line up with visible buttons.
        int capacity = Math.max(0, Math.min(removePostButtons.length, (frame.height() - 55) / 21));
        for (int index = 0; index < snapshot.defenders().entries().size() && index < capacity; index++) {
            TerritorialDefenderView defender = snapshot.defenders().entries().get(index);
            int rowTop = top + 42 + index * 21;
            VanillaPanels.fitted(graphics, font, Component.literal(defender.displayName()), left + 18, rowTop,
                    112, 0xFF303030, mouseX, mouseY);
            graphics.text(font, Component.translatable("beacon_ui.braritec_rpg.defenders.health",
                    formatTenths(defender.healthTenths()), formatTenths(defender.maxHealthTenths())), left + 134,
                    rowTop, 0xFF205522, false);
            Component rowText = Component.translatable("beacon_ui.braritec_rpg.defenders.row",
                    Component.translatable("territorial_defender.braritec_rpg.species."
                            + defender.species()),
                    Component.translatable("territorial_defender.braritec_rpg.order."
                            + defender.order().getSerializedName()),
                    Component.translatable(defender.status().translationKey() + ".short"));
            VanillaPanels.fitted(graphics, font, rowText, left + 18, rowTop + 9, 198, 0xFF505050,
                    mouseX, mouseY);
        }
        if (!statusKey.isEmpty()) {
            VanillaPanels.centered(graphics, font, Component.translatable(statusKey),
                    width / 2, frame.bottom() - 15, 0xFF493819);
        }
    }

    /**
     * Turns tenths into text for non-negative values, for example 205 gives 20.5 and 200 gives 20.
     */
    private static String formatTenths(int value) {
        return value % 10 == 0 ? Integer.toString(value / 10) : (value / 10) + "." + (value % 10);
    }

    /**
     * Worked out from the current width and height on every call, so it follows resizes without
     * caching.
     */
    private ResponsiveScreenFrame frame() {
        return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }
}
