/*
 * Shows a client-side grid of archive entries received as snapshots, above the player's 36
 * inventory slots, and turns clicks into withdraw, deposit, crafting and refresh requests tagged
 * with the snapshot's table position and revision. New snapshots arrive through accept, which
 * rebuilds the search-filtered list that every draw, caption and click reads through scrollRow.
 * tick asks for a refresh every 20 ticks and recomputes which cell buttons are active. observed()
 * gates all interaction: it holds only within ten seconds of the last snapshot and while the
 * revision is not flagged incomplete, and otherwise clicks on the grids are swallowed and captions
 * show a reason instead.
 */
package dev.braritec.rpg.client.archive;

import dev.braritec.rpg.archive.ArchiveAction;
import dev.braritec.rpg.archive.ArchiveSnapshotPayload;
import dev.braritec.rpg.archive.ArchiveViewSessions;
import dev.braritec.rpg.client.ui.ContextDetailsScreen;
import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.PhysicalCellButton;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.inventory.InventoryLockData;
import dev.braritec.rpg.inventory.InventoryManagementRuntime;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class ResonanceArchiveScreen extends Screen {
    private static final int PANEL_WIDTH = 356;
    private static final int PANEL_HEIGHT = 300;
    private static final int COLUMNS = 9;
    private static final int SLOT = 18;

    /**
     * Replaced wholesale by accept; every request reads its revision and table position from here,
     * so requests always name the latest snapshot.
     */
    private ArchiveSnapshotPayload snapshot;
    /**
     * Immutable view of the snapshot entries that match the search box, each paired with its index
     * in the unfiltered list.
     */
    private List<IndexedEntry> filtered = List.of();
    private EditBox search;
    private Button craftButton;
    /**
     * Counts whole rows of nine, not pixels, and is kept between zero and the last row that still
     * fills the visible area.
     */
    private int scrollRow;
    private int refreshTicks;
    /**
     * Set at construction, so a freshly opened screen counts as observed for ten seconds before
     * any refresh arrives.
     */
    private long receivedNanos = System.nanoTime();
    /**
     * Holds the archive cells first and the inventory cells after them; tick depends on this order
     * to tell the two groups apart by index.
     */
    private final List<Button> cellTargets = new ArrayList<>();
    private final GuiScaleLease scale = new GuiScaleLease();

    ResonanceArchiveScreen(ArchiveSnapshotPayload snapshot) {
        super(Component.translatable("archive.braritec_rpg.title"));
        this.snapshot = snapshot;
    }

    BlockPos tablePos() { return snapshot.tablePos(); }
    /**
     * Restarts the ten-second freshness window and the refresh counter, so the next refresh goes
     * out a full 20 ticks after this snapshot; craftButton is null if this runs before init.
     */
    void accept(ArchiveSnapshotPayload next) {
        snapshot = next;
        receivedNanos = System.nanoTime();
        if (craftButton != null) craftButton.active = next.transfersEnabled();
        refreshTicks = 0;
        refilter();
    }

    @Override
    protected void init() {
        // The predicate accepts a scaled size at least 16 pixels wider and taller than the 356 by
        // 300 panel; width and height are reread afterwards because the lease may have changed the
        // scale.
        scale.fit((w, h) -> w >= 372 && h >= 316);
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        // init builds a new EditBox each time, so the old text is carried over to keep the filter
        // across a resize.
        String previous = search == null ? "" : search.getValue();
        // Without clearing, the buttons from an earlier init would stay in the list and shift
        // every index that tick maps to a cell.
        cellTargets.clear();
        ResponsiveScreenFrame frame = frame();
        // Width leaves room on the right for the crafting button at right minus 151 and the done
        // button at right minus 78.
        search = addRenderableWidget(new EditBox(font, frame.x() + 12, frame.y() + 27, frame.width() - 171, 19, Component.translatable("archive.braritec_rpg.search")));
        search.setHint(Component.translatable("archive.braritec_rpg.search.hint"));
        search.setMaxLength(64);
        search.setValue(previous);
        search.setResponder(ignored -> refilter());
        craftButton = addRenderableWidget(Button.builder(Component.translatable("crafting.braritec_rpg.open"), ignored -> {
            // The last argument is -1 because opening crafting names no entry or slot.
            if (observed()) ResonanceArchiveClient.request(snapshot.tablePos(), snapshot.revision(), ArchiveAction.OPEN_CRAFTING, -1);
        }).bounds(frame.right() - 151, frame.y() + 27, 68, 19).build());
        craftButton.active = snapshot.transfersEnabled();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(frame.right() - 78, frame.y() + 27, 66, 19).build());
        // Runs before the cells are built so scrollRow is already clamped to the rows the archive
        // area offers.
        refilter();
        cells(archiveArea(), false);
        cells(inventoryArea(), true);
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"), b ->
                        minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, details(), true)))
                .bounds(frame.right() - 78, frame.y() + 5, 66, 18).build());
    }

    @Override
    public void tick() {
        super.tick();
        // Closes the screen when there is no living player or no connection, before anything below
        // touches minecraft.player.
        if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.getConnection() == null) {
            minecraft.setScreenAndShow(null); return;
        }
        if (craftButton != null) craftButton.active = observed() && snapshot.transfersEnabled();
        for (int n = 0; n < cellTargets.size(); n++) {
            // With five archive rows there are 45 archive cells, so index 45 becomes inventory
            // visual 0, which maps to player slot 9.
            boolean own = n >= archiveArea().rows() * COLUMNS;
            int visual = own ? n - archiveArea().rows() * COLUMNS : n;
            // An archive cell is clickable only while a filtered entry sits under it at the
            // current scroll; an inventory cell only while its slot holds an item.
            cellTargets.get(n).active = observed() && (own
                    ? !minecraft.player.getInventory().getItem(visualToPlayerSlot(visual)).isEmpty()
                    : scrollRow * COLUMNS + visual < filtered.size());
        }
        // Sent every 20 ticks whether or not the view is observed, which is what lets an
        // unobserved view recover once a snapshot arrives.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            ResonanceArchiveClient.request(snapshot.tablePos(), snapshot.revision(), ArchiveAction.REFRESH, -1);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        SlotArea area = archiveArea();
        if (area.contains(mouseX, mouseY) && vertical != 0) {
            // Rows needed minus rows shown; for example 50 entries need 6 rows, and with 5 visible
            // rows the largest scrollRow is 1.
            int maxRow = Math.max(0, (filtered.size() + COLUMNS - 1) / COLUMNS - area.rows());
            // Scrolling up (positive vertical) moves one row toward the top, scrolling down one
            // row further, clamped to the valid range.
            scrollRow = Math.max(0, Math.min(maxRow, scrollRow + (vertical > 0 ? -1 : 1)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While unobserved, any click over either grid is consumed so nothing reaches the cell
        // buttons or the request code below.
        if (!observed() && (archiveArea().contains(event.x(), event.y()) || inventoryArea().contains(event.x(), event.y()))) return true;
        // Widgets get the event first, so the code below handles only clicks the cell buttons did
        // not take.
        if (super.mouseClicked(event, doubleClick)) return true;
        SlotArea archive = archiveArea();
        if (archive.contains(event.x(), event.y())) {
            int visible = archive.slotAt(event.x(), event.y());
            if (visible >= 0) {
                int filteredIndex = scrollRow * COLUMNS + visible;
                // In read-only mode any click on an occupied archive cell opens the inspection
                // screen instead of sending a request.
                if (!snapshot.transfersEnabled() && filteredIndex < filtered.size()) {
                    inspectCell(visible, false);
                    return true;
                }
                if (filteredIndex < filtered.size() && (event.button() == 1 || event.button() == 3)) {
                    // Button code 3 withdraws a single item and button code 1 a full stack; the
                    // request names the entry's unfiltered index.
                    var action = event.button() == 3 ? ArchiveAction.WITHDRAW_ONE : ArchiveAction.WITHDRAW_STACK;
                    ResonanceArchiveClient.request(snapshot.tablePos(), snapshot.revision(), action, filtered.get(filteredIndex).serverIndex());
                    return true;
                }
            }
        }
        SlotArea inventory = inventoryArea();
        // Shift with button code 1 over the inventory deposits the slot under the cursor, sent
        // only when InventoryLockData.validSlot accepts the mapped slot.
        if (inventory.contains(event.x(), event.y()) && event.button() == 1 && event.hasShiftDown()) {
            int visual = inventory.slotAt(event.x(), event.y());
            int playerSlot = visualToPlayerSlot(visual);
            if (InventoryLockData.validSlot(playerSlot)) {
                ResonanceArchiveClient.request(snapshot.tablePos(), snapshot.revision(), ArchiveAction.DEPOSIT_PLAYER_SLOT, playerSlot);
                return true;
            }
        }
        return false;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Returns the GUI scale taken in init before the screen is torn down.
     */
    @Override public void removed() { scale.release(); super.removed(); }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        ResponsiveScreenFrame frame = frame();
        VanillaPanels.panel(graphics, frame.x(), frame.y(), frame.width(), frame.height());
        // Divider drawn under the row of search and buttons that starts at y plus 27 and is 19
        // tall.
        graphics.horizontalLine(frame.x() + 10, frame.right() - 11, frame.y() + 49, -11184811);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ResponsiveScreenFrame frame = frame();
        VanillaPanels.fitted(graphics, font, title, frame.x() + 12, frame.y() + 9, frame.width() - 102, 0xFF303030, mouseX, mouseY);
        // One color when transfers can happen now, another when the view is stale or read-only.
        int statusColor = observed() && snapshot.transfersEnabled() ? 0xFF205522 : 0xFF493819;
        Component header = observed()
                ? Component.translatable("archive.braritec_rpg.status", snapshot.activeGolems(), snapshot.linkedGolems(), snapshot.accessibleChests(), snapshot.chestCapacity())
                : unavailable();
        VanillaPanels.fitted(graphics, font, header, frame.x() + 12, frame.y() + 53, frame.width() - 150, statusColor, mouseX, mouseY);
        VanillaPanels.fitted(graphics, font, Component.translatable(observed()
                ? snapshot.transfersEnabled() ? "archive.braritec_rpg.transfer.enabled" : "archive.braritec_rpg.transfer.disabled"
                : "archive.braritec_rpg.awaiting"), frame.right() - 132, frame.y() + 53, 120, statusColor, mouseX, mouseY);
        drawArchive(graphics, mouseX, mouseY);
        drawInventory(graphics, mouseX, mouseY);
        VanillaPanels.fitted(graphics, font, Component.translatable("archive.braritec_rpg.controls"), frame.x() + 12, frame.bottom() - 13, frame.width() - 24, 0xFF505050, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * The window is ten seconds in nanoseconds; at the usual 20 ticks per second the refresh in
     * tick normally renews it about once a second.
     */
    private boolean observed() {
        return System.nanoTime() - receivedNanos < 10_000_000_000L
                && !ArchiveViewSessions.incomplete(snapshot.revision());
    }

    /**
     * Prefers the excessive-data message when the revision is incomplete; otherwise the view is
     * only stale.
     */
    private Component unavailable() {
        return ArchiveViewSessions.incomplete(snapshot.revision())
                ? Component.translatable("archive.braritec_rpg.status.excessive_data")
                : ActionStatus.text("reason.unobserved");
    }

    /**
     * Treats a missing player as locked, so captions and cellAction fall back to inspection rather
     * than a deposit.
     */
    private boolean locked(int slot) {
        return minecraft.player == null || InventoryManagementRuntime
                .locks(minecraft.player).isLocked(slot);
    }

    private Component details() {
        MutableComponent out = Component.empty().append(observed()
                ? Component.translatable("archive.braritec_rpg.actual", snapshot.activeGolems(), snapshot.linkedGolems(), snapshot.accessibleChests(), snapshot.chestCapacity())
                : unavailable());
        out.append("\n\n").append(Component.translatable("archive.braritec_rpg.index_help"));
        if (observed() && !snapshot.transfersEnabled()) {
            out.append("\n").append(Component.translatable("archive.braritec_rpg.status.read_only", 5));
        }
        // Age in whole seconds, truncated and clamped at zero; 2.7 seconds shows as 2.
        out.append("\n").append(Component.translatable("archive.braritec_rpg.received_age",
                Math.max(0L, System.nanoTime() - receivedNanos) / 1_000_000_000L));
        return out.append("\n\n").append(Component.translatable("archive.braritec_rpg.controls"));
    }

    @Override public Component getNarrationMessage() { return title.copy().append(". ").append(details()); }

    /**
     * Lays cells out row-major from the area's corner; n = 10 lands in column 1, row 1, i.e. 18
     * pixels right and 18 down.
     */
    private void cells(SlotArea area, boolean own) {
        for (int n = 0; n < area.rows() * COLUMNS; n++) {
            // A per-iteration copy, because the lambdas need a value that does not change as n
            // advances.
            int visual = n;
            cellTargets.add(addRenderableWidget(new PhysicalCellButton(area.x() + n % COLUMNS * SLOT, area.y() + n / COLUMNS * SLOT, own, b -> cellAction(visual, own), () -> cellCaption(visual, own))));
        }
    }

    private MutableComponent cellCaption(int visual, boolean own) {
        // The caption doubles as the cell's narration text, so a stale view says why nothing can
        // be done.
        if (!observed()) return unavailable().copy();
        if (own) {
            ItemStack stack = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getInventory().getItem(visualToPlayerSlot(visual));
            return Component.translatable(snapshot.transfersEnabled() && !locked(visualToPlayerSlot(visual))
                            ? "archive.braritec_rpg.deposit_cell"
                            : "archive.braritec_rpg.inspect_cell",
                    stack.getCount(), stack.getHoverName());
        }
        int at = scrollRow * COLUMNS + visual;
        if (at >= filtered.size()) return Component.translatable("archive.braritec_rpg.no_entry");
        ArchiveSnapshotPayload.Entry entry = filtered.get(at).entry();
        return snapshot.transfersEnabled()
                ? Component.translatable("archive.braritec_rpg.withdraw_cell", Math.min(entry.count(), entry.sample().getMaxStackSize()), entry.sample().getHoverName(), entry.count())
                : Component.translatable("archive.braritec_rpg.inspect_cell", entry.count(), entry.sample().getHoverName());
    }

    private void inspectCell(int visual, boolean own) {
        ItemStack item;
        int count;
        if (own) {
            // Assumes a player exists; callers reach this only from clicks, which tick closes the
            // screen for when the player is missing.
            item = minecraft.player.getInventory().getItem(visualToPlayerSlot(visual));
            count = item.getCount();
        } else {
            int at = scrollRow * COLUMNS + visual;
            if (at >= filtered.size()) return;
            ArchiveSnapshotPayload.Entry entry = filtered.get(at).entry();
            item = entry.sample();
            count = entry.count();
        }
        MutableComponent body = Component.empty().append(Component.translatable("archive.braritec_rpg.tooltip.count", count));
        for (Component line : Screen.getTooltipFromItem(minecraft, item)) body.append("\n").append(line);
        // Appends the same summary the details button shows, so inspection also reports freshness
        // and read-only state.
        body.append("\n\n").append(details());
        if (own && locked(visualToPlayerSlot(visual))) body.append("\n").append(Component.translatable("archive.braritec_rpg.locked_cell"));
        minecraft.setScreenAndShow(new ContextDetailsScreen(this, item.getHoverName(), body, true));
    }

    private void cellAction(int visual, boolean own) {
        if (!observed()) return;
        // Read-only mode and locked inventory slots turn a click into inspection instead of a
        // request.
        if (!snapshot.transfersEnabled() || (own && locked(visualToPlayerSlot(visual)))) {
            inspectCell(visual, own);
            return;
        }
        if (own) {
            int slot = visualToPlayerSlot(visual);
            if (locked(slot)) return;
            ResonanceArchiveClient.request(snapshot.tablePos(), snapshot.revision(), ArchiveAction.DEPOSIT_PLAYER_SLOT, slot);
        } else {
            int at = scrollRow * COLUMNS + visual;
            // Sends the unfiltered index, since the server knows nothing of the search filter.
            if (at < filtered.size()) ResonanceArchiveClient.request(snapshot.tablePos(), snapshot.revision(), ArchiveAction.WITHDRAW_STACK, filtered.get(at).serverIndex());
        }
    }

    private void drawArchive(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        SlotArea area = archiveArea();
        graphics.text(font, Component.translatable("archive.braritec_rpg.contents"), area.x(), area.y() - 11, 0xFF303030, false);
        drawSlots(graphics, area);
        int first = scrollRow * COLUMNS;
        // Stops at whichever ends first: the visible cells or the filtered entries after the
        // scroll offset.
        for (int visible = 0; visible < area.rows() * COLUMNS && first + visible < filtered.size(); visible++) {
            ArchiveSnapshotPayload.Entry entry = filtered.get(first + visible).entry();
            int x = area.x() + visible % COLUMNS * SLOT + 1;
            int y = area.y() + visible / COLUMNS * SLOT + 1;
            graphics.item(entry.sample(), x, y);
            // The count overlay uses the compact form because archive totals can exceed what fits
            // in a slot.
            graphics.itemDecorations(font, entry.sample(), x, y, compact(entry.count()));
            if (inside(mouseX, mouseY, x - 1, y - 1, SLOT, SLOT)) {
                List<Component> tooltip = new ArrayList<>(Screen.getTooltipFromItem(minecraft, entry.sample()));
                tooltip.add(Component.translatable("archive.braritec_rpg.tooltip.count", entry.count()));
                // Marks entries as cached while the snapshot is stale, so the count may no longer
                // match the archive.
                if (!observed()) tooltip.add(Component.translatable("archive.braritec_rpg.cached"));
                graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            }
        }
    }

    private void drawInventory(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (minecraft.player == null) return;
        SlotArea area = inventoryArea();
        graphics.text(font, Component.translatable("container.inventory"), area.x(), area.y() - 11, 0xFF303030, false);
        drawSlots(graphics, area);
        InventoryLockData locks = InventoryLockAttachments.get(minecraft.player);
        // Walks all 36 visual cells, drawing each slot's item and a tinted overlay with a cross on
        // locked slots even when the slot is empty.
        for (int visual = 0; visual < 36; visual++) {
            int slot = visualToPlayerSlot(visual);
            ItemStack stack = minecraft.player.getInventory().getItem(slot);
            int x = area.x() + visual % COLUMNS * SLOT + 1;
            int y = area.y() + visual / COLUMNS * SLOT + 1;
            if (!stack.isEmpty()) {
                graphics.item(stack, x, y);
                graphics.itemDecorations(font, stack, x, y);
            }
            if (locks.isLocked(slot)) {
                graphics.fill(x - 1, y - 1, x + 17, y + 17, 0x554B8ED9);
                graphics.text(font, "\u00d7", x + 5, y + 4, 0xFFB9DDFF, false);
            }
            if (inside(mouseX, mouseY, x - 1, y - 1, SLOT, SLOT) && !stack.isEmpty()) graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
        }
    }

    private void drawSlots(GuiGraphicsExtractor graphics, SlotArea area) {
        for (int row = 0; row < area.rows(); row++) for (int column = 0; column < COLUMNS; column++) {
            int x = area.x() + column * SLOT;
            int y = area.y() + row * SLOT;
            VanillaPanels.slot(graphics, x, y);
        }
    }

    private void refilter() {
        // Matching ignores surrounding spaces and case; an empty needle keeps every entry.
        String needle = search == null ? "" : search.getValue().strip().toLowerCase(Locale.ROOT);
        List<IndexedEntry> next = new ArrayList<>();
        for (int index = 0; index < snapshot.entries().size(); index++) {
            ArchiveSnapshotPayload.Entry entry = snapshot.entries().get(index);
            // Stores the position in snapshot.entries alongside the entry, which is what requests
            // send after filtering.
            if (needle.isEmpty() || entry.sample().getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)) next.add(new IndexedEntry(index, entry));
        }
        filtered = List.copyOf(next);
        // Clamps scrollRow so a narrower filter never leaves the view scrolled past its last row.
        int max = Math.max(0, (filtered.size() + COLUMNS - 1) / COLUMNS - archiveArea().rows());
        scrollRow = Math.min(scrollRow, max);
    }

    private SlotArea archiveArea() {
        ResponsiveScreenFrame frame = frame();
        int inventoryTop = frame.bottom() - 100;
        int top = frame.y() + 75;
        // Fits as many 18-pixel rows as the gap to the inventory allows after a 15-pixel margin,
        // from 1 to 5; if the frame bottom is y plus 300, the gap is 125, giving 6 rows, capped at
        // 5.
        int rows = Math.max(1, Math.min(5, (inventoryTop - top - 15) / SLOT));
        return new SlotArea(frame.x() + (frame.width() - COLUMNS * SLOT) / 2, top, rows);
    }

    private SlotArea inventoryArea() {
        ResponsiveScreenFrame frame = frame();
        // Four rows of 18 pixels start 90 above the bottom, ending 18 above it.
        return new SlotArea(frame.x() + (frame.width() - COLUMNS * SLOT) / 2, frame.bottom() - 90, 4);
    }

    private ResponsiveScreenFrame frame() {
        return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }

    // Visual order shows the main inventory rows first and the hotbar last.
    private static int visualToPlayerSlot(int visual) {
        // For example visual 0 gives slot 9, visual 26 gives 35, visual 27 gives hotbar slot 0,
        // and anything outside 0 to 35 gives -1.
        if (visual < 0 || visual >= 36) return -1;
        return visual < 27 ? visual + 9 : visual - 27;
    }

    /**
     * Truncates rather than rounds: 1,500 becomes "1k" and 2,500,000 becomes "2m".
     */
    private static String compact(int count) {
        if (count < 1_000) return Integer.toString(count);
        if (count < 1_000_000) return count / 1_000 + "k";
        return count / 1_000_000 + "m";
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds, so a point on the right or bottom edge belongs to the next cell.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private record SlotArea(int x, int y, int rows) {
        boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, COLUMNS * SLOT, rows * SLOT); }
        int slotAt(double mouseX, double mouseY) {
            if (!contains(mouseX, mouseY)) return -1;
            // Row-major index from the offset inside the area; 20 pixels right and 40 down is row
            // 2, column 1, giving 19.
            return ((int) mouseY - y) / SLOT * COLUMNS + ((int) mouseX - x) / SLOT;
        }
    }

    private record IndexedEntry(int serverIndex, ArchiveSnapshotPayload.Entry entry) {}
}
