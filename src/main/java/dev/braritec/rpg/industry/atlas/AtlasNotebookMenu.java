/*
 * Shows an atlas journal as a four-row chest of control icons, with nine points per page in the
 * second row. The journal comes from the item the owner holds in the given hand, matched by token.
 * Every click and refresh rereads the journal from that item, so the item is the only store of
 * points and route. The menu itself keeps only view state: the page, the selected point id, the
 * delete-confirm deadline and the time of the next timed refresh. A route edit builds a new
 * journal, writes it back through AtlasExpedition.write, then rebuilds the grid and resends it to
 * the client.
 */
package dev.braritec.rpg.industry.atlas;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Chest-style notebook for browsing an atlas journal's points and editing its route. */
public final class AtlasNotebookMenu extends ChestMenu {
    /**
     * The only player stillValid accepts; also the source of game time and the target of opened
     * menus.
     */
    private final ServerPlayer owner;
    private final net.minecraft.world.InteractionHand hand;
    private final String token;
    private int page;
    /**
     * Id of the selected point, empty when none; journal.point may then return null, and each
     * action that needs a point checks for that.
     */
    private String selected = "";
    /**
     * Points shown in slots 9 to 17 as of the last refresh; clicks on those slots index into this
     * list.
     */
    private List<AtlasJournal.Point> entries = List.of();
    /**
     * Game time until which a second click on the delete icon really deletes; zero means disarmed.
     */
    private long confirmUntil;
    /**
     * Game time at which broadcastChanges next rebuilds the grid.
     */
    private long refreshAt;

    public AtlasNotebookMenu(int id, Inventory inventory, ServerPlayer player, net.minecraft.world.InteractionHand hand, String token) {
        // A 36-slot container matches the four rows of nine that ChestMenu lays out here.
        super(FunctionMenus.forPlayer("atlas_notebook", inventory.player), id, inventory, new SimpleContainer(36), 4);
        this.owner = player;
        this.hand = hand;
        this.token = token;
        refresh();
    }

    private static Component t(String key, Object... arguments) { return AtlasExpedition.text(key, arguments); }

    /**
     * True when the stack's custom data carries the flag that icon writes; a stack without custom
     * data reads as false.
     */
    public static boolean isIcon(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
            .getBooleanOr("forest_atlas_control", false);
    }

    private void icon(int slot, Item item, Component name, Component... description) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        // Marks the stack so isIcon can tell control icons from other stacks.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_atlas_control", true));
        // Wrap each description paragraph into lore lines of at most 36 characters.
        java.util.ArrayList<Component> lines = new java.util.ArrayList<>();
        for (Component component : description) {
            // Each component is first flattened to text for this owner, then split into paragraphs
            // on newlines.
            for (String paragraph : dev.braritec.rpg.industry.library.LibraryDocuments.plain(owner, component).split("\n")) {
                while (paragraph.length() > 36) {
                    // Breaks at the last space at or before index 36. If that space is before
                    // index 12, or there is none, it cuts hard at 36. A 50-character run with no
                    // spaces becomes a 36-character line plus a 14-character line.
                    int cut = paragraph.lastIndexOf(' ', 36);
                    if (cut < 12) cut = 36;
                    lines.add(Component.literal(paragraph.substring(0, cut))
                        .withStyle(style -> style.withItalic(false).withColor(0xAAAAAA)));
                    // Drops the space left at the start of the remainder after a cut.
                    paragraph = paragraph.substring(cut).stripLeading();
                }
                if (!paragraph.isEmpty()) {
                    lines.add(Component.literal(paragraph)
                        .withStyle(style -> style.withItalic(false).withColor(0xAAAAAA)));
                }
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
        getContainer().setItem(slot, stack);
    }

    private void refresh() {
        getContainer().clearContent();
        ItemStack held = AtlasExpedition.held(owner, hand, token);
        AtlasJournal journal = AtlasJournal.read(held);
        AtlasJournal.Point selectedPoint = journal.point(selected);
        // Ceiling division with a floor of one page: 0 points gives 1 page, 9 gives 1, 10 gives 2.
        int pageCount = Math.max(1, (journal.points().size() + 8) / 9);
        // Pulls the page back into range after a deletion or after the next button pushed it past
        // the end.
        page = Math.clamp(page, 0, pageCount - 1);
        // For page 1 of 12 points this is indices 9 to 11, so only three point slots are filled.
        entries = journal.points().subList(page * 9, Math.min(journal.points().size(), page * 9 + 9));
        icon(0, Items.ARROW, t("previous"));
        icon(4, Items.WRITABLE_BOOK, t("count", journal.points().size(), 32), t("privacy"));
        icon(8, Items.ARROW, t("next"));
        for (int i = 0; i < entries.size(); i++) {
            AtlasJournal.Point point = entries.get(i);
            // Index in the whole point list, not on the page, is what AtlasExpedition.name
            // receives.
            int absolute = journal.points().indexOf(point);
            // -1 when the point is not on the route; otherwise shown one-based.
            int routeIndex = journal.route().indexOf(point.id());
            net.minecraft.world.item.Item symbol = point.id().equals(selected) ? Items.COMPASS
                : point.visited() ? Items.FILLED_MAP : Items.MAP;
            icon(9 + i, symbol, net.minecraft.network.chat.Component.literal(
                    dev.braritec.rpg.industry.atlas.AtlasExpedition.name(point, absolute)),
                t(point.visited() ? "visited" : "planned"),
                t("coordinates", point.dimension(), point.x(), point.planar() ? "—" : point.y(), point.z()),
                net.minecraft.network.chat.Component.literal(point.note()),
                routeIndex < 0 ? t("not_route") : t("route_order", routeIndex + 1),
                t("select"));
        }
        icon(18, Items.RECOVERY_COMPASS, t("here"), t("here_help"));
        icon(19, Items.LODESTONE, t("compass"), t("compass_help"));
        icon(20, Items.NAME_TAG, t("rename"), selectedPoint == null ? t("select_first")
            : net.minecraft.network.chat.Component.literal(AtlasExpedition.name(selectedPoint, journal.points().indexOf(selectedPoint))));
        icon(21, Items.FEATHER, t("note"), t("note_help"));
        icon(22, Items.LEAD, t("append"), t("append_help"));
        icon(23, Items.SHEARS, t("unroute"), t("unroute_help"));
        // The label switches to its confirm form while the delete window set by the first click is
        // still open.
        icon(24, Items.BARRIER, t(confirmUntil > owner.level().getGameTime() ? "confirm" : "delete"), t("delete_help"));
        icon(27, Items.COMPASS, t(journal.following() ? "pause" : "follow"), t("progress", journal.next(), journal.route().size()), t("follow_help"));
        icon(28, Items.ARROW, t("reverse"), t("reverse_help"));
        icon(29, Items.PAPER, t("clear_route"), t("clear_help"));
        icon(31, Items.CARTOGRAPHY_TABLE, t("share"), t("share_help"));
        icon(32, Items.BOOK, t("legend"), t("legend_help"));
        icon(34, Items.PAPER, t("page", page + 1, pageCount));
        icon(35, Items.BARRIER, net.minecraft.network.chat.Component.translatable("gui.done"), t("return_map"));
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Ignores clicks from anyone but the owner, or after the held item is gone.
        if (!stillValid(player)) return;
        // Only a plain left click acts. Anything else just resyncs the client with the unchanged
        // controls.
        if (input != ContainerInput.PICKUP || button != 0) {
            // Any other click type only resyncs the client with the unchanged controls.
            broadcastFullState();
            return;
        }
        ItemStack held = AtlasExpedition.held(owner, hand, token);
        AtlasJournal journal = AtlasJournal.read(held);
        AtlasJournal.Point selectedPoint = journal.point(selected);
        boolean modified = false;
        // Selection uses the entries from the last refresh, so a click maps to the point the
        // player saw.
        if (slot >= 9 && slot < 9 + entries.size()) {
            selected = entries.get(slot - 9).id();
        } else {
            switch (slot) {
                case 0 -> page = Math.max(0, page - 1);
                // May run past the last page; the refresh below clamps it back.
                case 8 -> page++;
                case 18 -> AtlasExpedition.here(owner, held);
                case 19 -> AtlasExpedition.compass(owner, held);
                // The note menu gets the selected point's id and a field number, 0 for the name or
                // 1 for the note.
                case 20, 21 -> {
                    // The selected point is passed by its id, not by its grid position.
                    if (selectedPoint != null) {
                        int field = slot == 20 ? 0 : 1;
                        owner.openMenu(new SimpleMenuProvider(
                            (id, inventory, who) -> new AtlasNoteMenu(id, inventory, owner, hand, token,
                                selected, field), t(field == 0 ? "edit_name" : "edit_note")));
                    }
                }
                case 22 -> { journal = journal.append(selected); modified = true; }
                case 23 -> { journal = new AtlasJournal(journal.token(), journal.points(),
                    journal.route().stream().filter(id -> !id.equals(selected)).toList(), 0, false); modified = true; }
                case 24 -> {
                    if (selectedPoint != null) {
                        long now = owner.level().getGameTime();
                        // Deleting takes two clicks on this slot within 100 game ticks. The first
                        // click only arms the window, and the deletion also clears the selection.
                        if (confirmUntil > now) {
                            journal = journal.delete(selected); selected = ""; modified = true;
                        } else confirmUntil = now + 100L;
                    }
                }
                case 27 -> { journal = new AtlasJournal(journal.token(), journal.points(), journal.route(),
                    journal.next() >= journal.route().size() ? 0 : journal.next(), !journal.following()); modified = true; }
                case 28 -> { journal = new AtlasJournal(journal.token(), journal.points(),
                    journal.route().reversed(), 0, false); modified = true; }
                case 29 -> { journal = new AtlasJournal(journal.token(), journal.points(), List.of(), 0, false); modified = true; }
                case 35 -> owner.closeContainer();
                default -> {
                }
            }
        }
        if (modified) AtlasExpedition.write(owner, held, journal);
        // Any click on another slot disarms a pending delete.
        if (slot != 24) confirmUntil = 0L;
        // Skipped when the click opened the note menu or closed this one, since the owner no
        // longer views this menu.
        if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
    }

    @Override
    public void broadcastChanges() {
        // Rebuilds at most once every 20 game ticks, so journal changes made other than through
        // clicks still reach the grid.
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            refreshAt = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && !AtlasExpedition.held(owner, hand, token).isEmpty();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing, in either direction.
        return ItemStack.EMPTY;
    }
}
