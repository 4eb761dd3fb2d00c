/*
 * Six-row chest screen that serves as the library catalogue for one server player. reload scans
 * through LibraryService and filters the scan by query, field and archive flag. refresh draws up
 * to 36 entries per page in slots 0 to 35 and control icons in slots 36 to 53. A left click on an
 * entry opens it for reading, and a left click on a control pages, changes filters, cycles the
 * archive kind, or binds, indexes or writes an archive. Left clicks in the player's inventory pick
 * up to two signed books for binding. Every handled click ends by redrawing and sending full
 * state, which overwrites any item move the client predicted.
 */
package dev.braritec.rpg.industry.library;

import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class LibraryMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final LibraryService.Context context;
    private final String query;
    /**
     * field cycles 0 to 2 and selects the search field. page counts from zero. kind indexes
     * LibraryDocuments.ARCHIVES.
     */
    private int field, page, kind;
    private boolean archives;
    /**
     * The latest scan; entries is its filtered view, and every page and slot index refers to
     * entries.
     */
    private LibraryService.Catalogue catalogue;
    private List<LibraryService.Entry> entries = List.of();
    /**
     * Player inventory slot indices of the books chosen for binding, -1 when none. The ItemStacks
     * are copies kept for display and passed to bind.
     */
    private int first = -1, second = -1;
    private ItemStack firstBook = ItemStack.EMPTY, secondBook = ItemStack.EMPTY;

    public LibraryMenu(int id, Inventory inv, ServerPlayer player, LibraryService.Context context,
                       String query, int field, boolean archives) {
        // Menu slots 0 to 53 are this container. The player inventory slots come after them, from
        // index 54.
        super(FunctionMenus.forPlayer("library", inv.player), id, inv, new SimpleContainer(54), 6);
        this.owner = player;
        this.context = context;
        this.query = query;
        this.field = field;
        this.archives = archives;
        // Loads the catalogue before the menu is shown, so the first screen is filled.
        reload();
    }

    private void icon(int slot, ItemStack item, Component name, Component... lore) {
        // Works on a single-item copy, so the entry's snapshot keeps no custom name or lore. The
        // name and lore replace any existing ones.
        ItemStack copy = item.copyWithCount(1);
        copy.set(DataComponents.CUSTOM_NAME, name);
        copy.set(DataComponents.LORE, new ItemLore(List.of(lore)));
        getContainer().setItem(slot, copy);
    }

    private void icon(int slot, Item item, Component name, Component... lore) {
        icon(slot, new ItemStack(item), name, lore);
    }

    private void reload() {
        catalogue = LibraryService.scan(owner, context);
        entries = catalogue.entries().stream()
                .filter(entry -> LibraryService.matches(owner, entry.snapshot(), query, field, archives))
                .toList();
        // Keeps page inside the new list. 37 entries allow pages 0 and 1, and an empty list clamps
        // to 0.
        page = Math.clamp(page, 0, Math.max(0, (entries.size() - 1) / 36));
        refresh();
    }

    private void refresh() {
        // Clears first, so slots past the last entry don't keep icons from a longer page.
        getContainer().clearContent();
        // Page 1 shows entries 36 to 71, stopping early at the end of the list.
        for (int i = 0; i < 36 && page * 36 + i < entries.size(); i++) {
            LibraryService.Entry e = entries.get(page * 36 + i);
            icon(i, e.snapshot(), Component.literal(LibraryService.title(owner, e.snapshot())),
                    LibraryService.text("author", LibraryService.author(owner, e.snapshot())),
                    LibraryService.text("location", e.shelf().getX(), e.shelf().getY(), e.shelf().getZ(), e.slot() + 1),
                    LibraryService.text("read"));
        }
        icon(36, Items.ARROW, LibraryService.text("previous"));
        icon(37, Items.ARROW, LibraryService.text("next"));
        icon(38, firstBook.isEmpty() ? new ItemStack(Items.BOOK) : firstBook,
                LibraryService.text("bind_first"), LibraryService.text("selected_book",
                        firstBook.isEmpty() ? "—" : LibraryService.title(owner, firstBook)));
        icon(39, secondBook.isEmpty() ? new ItemStack(Items.BOOK) : secondBook,
                LibraryService.text("bind_second"), LibraryService.text("selected_book",
                        secondBook.isEmpty() ? "—" : LibraryService.title(owner, secondBook)));
        icon(40, Items.LEATHER, LibraryService.text("bind"), LibraryService.text("bind_help"),
                LibraryService.text("bind_warning"));
        icon(41, Items.PAPER, LibraryService.text("search"), LibraryService.text("query", query));
        icon(42, Items.NAME_TAG, LibraryService.text("field." + field));
        icon(43, Items.SPYGLASS, LibraryService.text("refresh"));
        icon(44, Items.WRITTEN_BOOK, LibraryService.text("index"), LibraryService.text("index_cost"));
        icon(45, Items.KNOWLEDGE_BOOK, LibraryService.text("archive_filter"),
                LibraryService.text(archives ? "on" : "off"));
        icon(46, Items.FEATHER, Component.translatable("help.braritec_rpg."
                + LibraryDocuments.ARCHIVES.get(kind) + ".title"), LibraryService.text("archive_select"));
        icon(47, Items.INK_SAC, LibraryService.text("archive_write"), LibraryService.text("archive_cost"));
        icon(48, Items.STRUCTURE_VOID, CreationRuntime.text("open"));
        // (size + 35) / 36 rounds up, so 37 entries show 2 pages, and an empty list still shows 1.
        icon(49, Items.BOOK, LibraryService.text("summary", entries.size(), page + 1,
                        Math.max(1, (entries.size() + 35) / 36)),
                LibraryService.text("bounds", catalogue.shelves(), 48),
                LibraryService.text(catalogue.capped() ? "capped" : "help"));
        icon(53, Items.BARRIER, Component.translatable("gui.done"));
        broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Both checks must hold: the clicking player must be the owner, and LibraryService must
        // still accept the context.
        return player == owner && LibraryService.valid(owner, context);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (!stillValid(player)) return;
        // Only a plain left-click pickup acts. Every other input only resyncs at the end.
        if (input == ContainerInput.PICKUP && button == 0) {
            if (slotIndex >= 54 && slotIndex < this.slots.size()) {
                Slot slot = getSlot(slotIndex);
                // Only main inventory and hotbar slots (container index below 36) holding a signed
                // book can be chosen.
                if (slot.container == owner.getInventory() && slot.getContainerSlot() < 36
                        && LibraryService.signed(slot.getItem())) {
                    // With nothing chosen or both chosen, this click starts a new pair. Otherwise
                    // it becomes the second book, unless it is the first one again. Clicking A, B,
                    // then C leaves C first and no second.
                    if (first < 0 || second >= 0) {
                        first = slot.getContainerSlot();
                        firstBook = slot.getItem().copy();
                        second = -1;
                        secondBook = ItemStack.EMPTY;
                    } else if (slot.getContainerSlot() != first) {
                        second = slot.getContainerSlot();
                        secondBook = slot.getItem().copy();
                    }
                }
            } else if (slotIndex >= 0 && slotIndex < 36 && page * 36 + slotIndex < entries.size()) {
                // Entry slots map to page * 36 + slot. The method returns at once, without a
                // redraw.
                LibraryService.read(owner, context, entries.get(page * 36 + slotIndex));
                return;
            } else {
                switch (slotIndex) {
                    case 36 -> page = Math.max(0, page - 1);
                    // Stops at the last page, computed the same way as in reload.
                    case 37 -> page = Math.min(Math.max(0, (entries.size() - 1) / 36), page + 1);
                    case 40 -> {
                        ItemStack bound = LibraryService.bind(owner, context, first, second,
                                firstBook, secondBook);
                        // An empty result means nothing was bound. The selection is kept and the
                        // player is told to choose books.
                        if (!bound.isEmpty()) {
                            LibraryService.give(owner, bound);
                            // The selection is cleared only after a successful bind.
                            first = second = -1;
                            firstBook = secondBook = ItemStack.EMPTY;
                        } else LibraryService.say(owner, "binding_choose");
                    }
                    case 41 -> {
                        // Passes the current query, field and archive flag, so the search screen
                        // can reopen the library with the same state.
                        owner.openMenu(new SimpleMenuProvider((id, inv, who) -> new LibrarySearchMenu(
                                id, inv, owner, context, query, field, archives),
                                LibraryService.text("search")));
                        return;
                    }
                    case 42 -> {
                        // A filter change alters the entry list, so the page resets and the
                        // shelves are rescanned.
                        field = (field + 1) % 3;
                        page = 0;
                        reload();
                    }
                    // Rescans the shelves to pick up books added or removed since the menu opened.
                    case 43 -> reload();
                    case 44 -> LibraryService.give(owner,
                            LibraryService.index(owner, context, query, field, archives));
                    case 45 -> {
                        archives = !archives;
                        page = 0;
                        reload();
                    }
                    // Only changes which archive slot 47 writes and the label of slot 46; no
                    // rescan.
                    case 46 -> kind = (kind + 1) % LibraryDocuments.ARCHIVES.size();
                    case 47 -> LibraryService.give(owner, LibraryService.archive(owner, context, kind));
                    case 48 -> {
                        CreationRuntime.open(owner);
                        return;
                    }
                    case 53 -> {
                        owner.closeContainer();
                        return;
                    }
                    default -> {}
                }
            }
            // The redraw and full broadcast undo any client-side movement of the display icons.
            refresh();
            broadcastFullState();
            return;
        }
        broadcastFullState();
    }
}
