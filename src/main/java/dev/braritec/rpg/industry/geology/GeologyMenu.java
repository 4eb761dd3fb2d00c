/*
 * Runs a chest-style desk menu where one player manages their geology survey sites. Every click
 * and tick rebuilds all 36 slots from the player's GeologyState record through refresh(), so the
 * displayed items are only icons and never hold real inventory. Clicks pass to GeologyService as
 * select, forget, resume, interpret, label and export calls, each checked against the desk
 * position. The menu's only state of its own is whether the archive is shown, the current page of
 * eight sites, and the game time of the next automatic refresh.
 */
package dev.braritec.rpg.industry.geology;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class GeologyMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final BlockPos anchor;
    /**
     * When true, the list slots and click actions use the record's archive instead of its active
     * sites, and a right-click resumes a site instead of archiving it.
     */
    private boolean archived;
    private int page;
    /**
     * Game time at or after which broadcastChanges rebuilds the icons. It starts at 0, so the
     * first broadcast always refreshes.
     */
    private long next;
    /**
     * The backing container has 36 slots shown as four rows. refresh() fills it before the menu is
     * first synced.
     */
    public GeologyMenu(int id, Inventory inv, ServerPlayer p, BlockPos q) { super(FunctionMenus.forPlayer("geology", inv.player), id, inv, new SimpleContainer(36), 4); owner = p; anchor = q.immutable(); refresh(); }
    /**
     * True only for stacks that icon() tagged with the control flag in their custom data.
     */
    public static boolean isIcon(ItemStack s) { return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_geology_control", false); }
    private static Component t(String k, Object... a) { return GeologyService.text(k, a); }
    private void icon(int slot, Item item, Component name, Component... help) {
        ItemStack s = new ItemStack(item); s.set(DataComponents.CUSTOM_NAME, name.copy().withStyle((UnaryOperator<Style>) v -> v.withItalic(false)));
        CustomData.update(DataComponents.CUSTOM_DATA, s, n -> n.putBoolean("forest_geology_control", true));
        ArrayList<Component> lines = new ArrayList<>();
        // Wrap each help paragraph into lore lines of at most 34 characters, preferring a space as the break point
        for (Component h : help) for (String x : LibraryDocuments.plain(owner, h).split("\n")) { while (x.length() > 34) { int cut = x.lastIndexOf(' ', 34); if (cut < 12) cut = 34; lines.add(Component.literal(x.substring(0, cut)).withStyle((UnaryOperator<Style>) v -> v.withItalic(false))); x = x.substring(cut).stripLeading(); } lines.add(Component.literal(x).withStyle((UnaryOperator<Style>) v -> v.withItalic(false))); }
        s.set(DataComponents.LORE, new ItemLore(lines)); getContainer().setItem(slot, s);
    }
    /**
     * Reads the record again on every call, so it always reflects changes made by GeologyService
     * since the last refresh.
     */
    private List<GeologyState.Site> entries() { var r = GeologyService.record(owner); return archived ? r.archive() : r.sites(); }
    private void refresh() {
        getContainer().clearContent(); var r = GeologyService.record(owner); var at = r.chosen(); var list = entries();
        // Clamps the page to the last one that still exists. For example, with 17 sites the last
        // index is (17-1)/8 = 2, and with an empty list (0-1)/8 truncates to 0.
        page = Math.min(page, Math.max(0, (list.size() - 1) / 8));
        icon(0, Items.SPYGLASS, t("field"), t("controls")); icon(4, Items.BOOKSHELF, t(archived ? "archive" : "active"), t("archive_help"), t("page", page + 1, Math.max(1, (list.size() + 7) / 8))); icon(8, Items.COMPASS, t("next"), GeologyService.next(owner));
        // Fills slots 9 to 16 with the current page's sites. The clue count is the number of set
        // bits in the site's clue mask.
        for (int n = 0; n < 8 && page * 8 + n < list.size(); n++) { var s = list.get(page * 8 + n); icon(9 + n, GeologyService.specimen(s.kind()), t("kind." + s.kind()), t("entry", t("kind." + s.kind()), GeologyService.location(s.anchor()), Integer.bitCount(s.clues()), t(s.interpreted() ? "complete" : "draft")), t(archived ? "resume_help" : "select")); }
        if (page > 0) icon(25, Items.ARROW, t("previous")); if ((page + 1) * 8 < list.size()) icon(26, Items.ARROW, t("following"));
        // The three answer books at slots 20, 22 and 24 appear only while a site is chosen. Their
        // slot order gives the choice index that clicked() sends.
        if (at != null) { icon(18, Items.PAPER, t("selected", t("kind." + at.kind())), t("method." + at.kind()), t("entry", t("kind." + at.kind()), GeologyService.location(at.anchor()), Integer.bitCount(at.clues()), t(at.interpreted() ? "complete" : "draft"))); for (int n = 0; n < 3; n++) icon(20 + n * 2, Items.BOOK, t("answer." + at.kind() + "." + n), t("evidence." + at.kind())); }
        icon(27, Items.NAME_TAG, t("label"), at == null ? t("unfinished") : t("label_cost", t("sample." + at.kind())), t("curated")); icon(29, Items.WRITABLE_BOOK, t("export"), t("export_help")); icon(31, Items.SPYGLASS, t("compare"), at != null && r.compared(at.kind()) ? t("comparison", t("kind." + at.kind())) : t("comparison_help")); icon(33, Items.TORCH, t("preparation"), at == null ? t("controls") : t("method." + at.kind())); icon(35, Items.BARRIER, Component.translatable("gui.done"));
    }
    @Override public void clicked(int slot, int button, ContainerInput input, Player p) {
        // super.clicked is never called, so no click can move items in or out of the icon
        // container.
        if (!stillValid(p)) return; boolean left = button == 0;
        if (input == ContainerInput.PICKUP && (button == 0 || button == 1)) {
            // The index can be negative for slots below 9, but it is only used after the 9 to 16
            // range check.
            var r = GeologyService.record(owner); var list = entries(); int index = page * 8 + slot - 9;
            if (slot >= 9 && slot < 17 && index < list.size()) { var id = list.get(index).id(); if (left) GeologyService.select(owner, anchor, id); else if (archived) GeologyService.resume(owner, anchor, id); else GeologyService.forget(owner, anchor, id); }
            else if (left) switch (slot) {
                case 0, 33 -> { var s = r.chosen(); owner.sendSystemMessage(s == null ? t("controls") : t("method." + s.kind())); }
                case 4 -> { archived = !archived; page = 0; }
                // Maps slots 20, 22 and 24 to answer choices 0, 1 and 2.
                case 20, 22, 24 -> GeologyService.interpret(owner, anchor, (slot - 20) / 2);
                case 25 -> page = Math.max(0, page - 1); case 26 -> page = Math.min(Math.max(0, (list.size() - 1) / 8), page + 1);
                case 27 -> GeologyService.label(owner, anchor); case 29 -> GeologyService.export(owner, anchor);
                case 31 -> owner.sendSystemMessage(t("comparison_help")); case 35 -> owner.closeContainer();
            }
        }
        // Runs for every valid click, even an ignored one, and resends the whole state so the
        // client drops any item movement it predicted. It is skipped once the menu has been
        // closed, for example by slot 35.
        if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
    }
    @Override public boolean stillValid(Player p) { return p == owner && GeologyService.desk(owner, anchor); }
    @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }
    /**
     * Rebuilds the icons at most once every 20 game ticks, so the list picks up changes made
     * outside the menu, such as field observations.
     */
    @Override public void broadcastChanges() { if (owner != null && owner.level().getGameTime() >= next) { next = owner.level().getGameTime() + 20; refresh(); } super.broadcastChanges(); }
}
