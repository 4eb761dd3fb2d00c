/*
 * A chest-style board for railway stations whose 36 slots hold marked icon stacks acting as
 * buttons instead of items. refresh redraws every slot from StationService state and the menu's
 * own fields: the source station (null means the directory of all stations), the selected
 * destination, the page, management mode and a pending removal confirmation. clicked changes those
 * fields or calls StationService for the owner's left clicks, then redraws. broadcastChanges also
 * redraws every 20 game ticks so live signal figures stay current.
 */
package dev.braritec.rpg.industry.rail;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.voyage.VoyageService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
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

public final class StationMenu extends ChestMenu {
    private final ServerPlayer owner;
    /**
     * Desk of the station this board shows; null switches the board to the directory.
     */
    private GlobalPos source;
    /**
     * Destination chosen for riding; it is only displayed while the station still exists.
     */
    private GlobalPos selected;
    /**
     * The stations drawn in slots 18 to 25 by the last refresh, kept so clicked maps a slot to
     * exactly the station the player saw.
     */
    private List<StationState.Station> pageEntries = List.of();
    /**
     * Zero-based; refresh clamps it into the current page count.
     */
    private int page;
    /**
     * Destination-editing mode. refresh clears it when the source disappears or the owner may not
     * edit it.
     */
    private boolean managing;
    /**
     * Game time at or after which broadcastChanges will redraw again.
     */
    private long refreshAt;
    /**
     * Game time before which a second click on the remove button deletes the station; 0 means no
     * pending confirmation.
     */
    private long confirmUntil;
    /**
     * Result of the last track check, shown on the check icon until a new destination is chosen.
     */
    private Component trackResult = StationService.text("check_help");

    /**
     * Four rows over a 36-slot container. The first refresh fills it before the menu is shown.
     */
    public StationMenu(int id, Inventory inventory, ServerPlayer owner, GlobalPos source) {
        super(FunctionMenus.forPlayer("station", inventory.player), id, inventory,
                new SimpleContainer(36), 4);
        this.owner = owner;
        this.source = source;
        refresh();
    }

    /**
     * Each line is turned into plain text for the owner and split on newlines, and every piece
     * becomes grey lore. The custom data flag is what isIcon later recognises.
     */
    private void icon(int slot, Item item, Component title, Component... lines) {
        var stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, title);
        var lore = new ArrayList<Component>();
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                data -> data.putBoolean("forest_station_control", true));
        for (var line : lines) {
            for (var raw : LibraryDocuments.plain(owner, line).split("\n")) {
                // Wrap at 40 characters, preferring a space unless it would leave a very short line
                while (raw.length() > 40) {
                    // lastIndexOf searches at or before index 40 and returns -1 without a space,
                    // which also falls under the hard cut. For a 50-character line whose last such
                    // space is at 30, the first lore line has 30 characters and the rest, with its
                    // leading space stripped, has 19. A space at index 5 would instead force a cut
                    // at 40.
                    int cut = raw.lastIndexOf(' ', 40);
                    if (cut < 12) {
                        cut = 40;
                    }
                    lore.add(lore(raw.substring(0, cut)));
                    raw = raw.substring(cut).stripLeading();
                }
                // Empty pieces, including blank lines in the source text, are dropped.
                if (!raw.isEmpty()) {
                    lore.add(lore(raw));
                }
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        getContainer().setItem(slot, stack);
    }

    private static Component lore(String line) {
        // Lore is italic by default, so italics are turned off explicitly.
        return Component.literal(line).withStyle(style ->
                style.withItalic(false).withColor(0xAAAAAA));
    }

    /**
     * Stacks without custom data, or without the flag, are not icons.
     */
    public static boolean isIcon(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBooleanOr("forest_station_control", false);
    }

    private static Component t(String key, Object... values) {
        return StationService.text(key, values);
    }

    private void refresh() {
        // Every slot is rebuilt from scratch, so an icon disappears as soon as its condition stops
        // holding.
        getContainer().clearContent();
        var state = StationService.state(owner);
        var current = state.at(source);
        long now = owner.level().getGameTime();
        // If the source station was removed since the last draw, the board falls back to the
        // directory.
        if (current == null) {
            source = null;
            managing = false;
        } else if (!StationService.edit(owner, current)) {
            managing = false;
        }
        icon(0, Items.ARROW, t("travel"));
        icon(4, Items.LECTERN, current == null ? t("directory")
                : Component.literal(current.name()), t("public"));
        icon(6, Items.MAP, t("directory"), t("directory_help"));
        icon(12, Items.BRUSH, t("build_title"), t("build"),
                t("gesture"));
        icon(13, Items.REDSTONE, t("redstone"), t("redstone_help"));
        if (current != null) {
            // Freight, management and removal icons are only drawn for an owner who may edit this
            // station.
            if (StationService.edit(owner, current)) {
                icon(14, Items.CHEST_MINECART, FreightRuntime.text("title"),
                        FreightRuntime.text("station_hint"));
            }
            var condition = StationService.condition(owner.level(), current);
            var signal = StationService.signal(owner.level(), current.desk());
            // A null signal means no live data; the open or stop state and the cart count come
            // from it.
            icon(8, Items.POWERED_RAIL, t("status"),
                    t("condition." + condition),
                    signal == null ? t("no_live")
                            : t(signal.powered ? "open" : "stop"),
                    signal == null ? Component.empty()
                            : t("carts", signal.carts));
            // A negative period means the interval is still being learned. The period is in ticks,
            // so 600 is shown as 30.0 seconds.
            icon(7, Items.CLOCK, t("schedule"),
                    signal == null || signal.period < 0 ? t("learning")
                            : signal.late(now) ? t("late") : t("countdown",
                            signal.countdown(now), signal.period / 20.0D),
                    t("schedule_help"));
            // Negative times mean never seen. Elapsed ticks are divided into whole seconds, so 250
            // ticks ago shows 12.
            icon(10, Items.MINECART, t("arrival"),
                    signal == null || signal.arrival < 0
                            ? t("not_seen")
                            : t("ago", (now - signal.arrival) / 20L));
            icon(11, Items.FURNACE_MINECART, t("departure"),
                    signal == null || signal.departure < 0
                            ? t("not_seen")
                            : t("ago", (now - signal.departure) / 20L));
            if (StationService.edit(owner, current)) {
                icon(27, Items.WRITABLE_BOOK,
                        t(managing ? "manage_on" : "manage"),
                        t("manage_help"));
                // The label switches to the confirmation text while the five-second removal window
                // is open.
                icon(32, Items.BARRIER, t(confirmUntil > now
                        ? "confirm_remove" : "remove"), t("remove_help"));
            }
            icon(28, Items.RAIL, t("check"), trackResult,
                    t("check_help"));
            icon(29, Items.COMPASS, t("selected_title"),
                    selected == null || state.at(selected) == null
                            ? t("none") : Component.literal(state.at(selected).name()),
                    t("ride_help"));
            icon(30, Items.PAPER, t("cancel"), t("cancel_help"));
            icon(31, Items.OAK_SIGN, t("rename"), t("rename_help"));
        }
        // Without a source station every station in the dimension is listed; otherwise
        // only its published destinations, unless the destination list is being managed.
        var entries = state.all().stream()
                .filter(station -> station.desk().dimension().equals(owner.level().dimension()))
                .filter(station -> !station.desk().equals(source))
                .filter(station -> current == null || managing
                        || current.destinations().contains(station.desk()))
                .sorted(Comparator.comparing(StationState.Station::name)
                        .thenComparing(station -> station.desk().pos().asLong()))
                .toList();
        // Ceiling division with at least one page: 17 entries give 24 / 8 = 3 pages, and 0 entries
        // still give 1.
        int pages = Math.max(1, (entries.size() + 7) / 8);
        // Undoes a page++ past the end, or a list that shrank since the last draw.
        page = Math.clamp(page, 0, pages - 1);
        // On page index 2 of 17 entries this takes indices 16 to 16, a single station.
        pageEntries = entries.subList(page * 8, Math.min(entries.size(), page * 8 + 8));
        icon(9, Items.ARROW, t("previous"));
        icon(16, Items.PAPER, t("page", page + 1, pages),
                t(managing ? "edit_list" : "passenger_list"));
        icon(17, Items.ARROW, t("next"));
        for (int index = 0; index < pageEntries.size(); index++) {
            var station = pageEntries.get(index);
            // Active marks a station already published as a destination of the current source.
            boolean active = current != null
                    && current.destinations().contains(station.desk());
            icon(18 + index, active ? Items.MINECART : Items.OAK_SIGN,
                    Component.literal(station.name()),
                    VoyageService.place(station.desk()),
                    t(managing ? (active ? "unpublish" : "publish")
                            : current == null ? "open_board" : "select"),
                    t("notice_only"));
        }
        if (pageEntries.isEmpty()) {
            // Slot 22 lies in the entry range, but with no entries the station branch in clicked
            // cannot match it.
            icon(22, Items.PAPER, t("empty"), t("empty_help"));
        }
        icon(35, Items.BARRIER, Component.translatable("gui.done"));
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Ignores anyone but the owner and a board that is no longer valid. Since super.clicked is
        // never called, icons can never be picked up.
        if (player != owner || !stillValid(player)) {
            return;
        }
        if (type != ContainerInput.PICKUP || button != 0) {
            // Any other click type or button is refused, and a full resync restores what the
            // client may have predicted.
            broadcastFullState();
            return;
        }
        var state = StationService.state(owner);
        var current = state.at(source);
        // Slots map through pageEntries as drawn, so a click always names the station whose icon
        // was shown.
        if (slot >= 18 && slot < 18 + pageEntries.size()) {
            var clicked = pageEntries.get(slot - 18);
            if (current == null) {
                // From the directory, opening an entry makes it the board's source station
                source = clicked.desk();
                selected = null;
                page = 0;
            } else if (managing) {
                StationService.destination(owner, source, clicked.desk());
            } else if (current.destinations().contains(clicked.desk())) {
                selected = clicked.desk();
                StationService.choose(owner, selected);
                trackResult = t("check_help");
            }
        } else {
            switch (slot) {
                case 0 -> VoyageService.open(owner, 0);
                case 6 -> {
                    source = null;
                    selected = null;
                    managing = false;
                    page = 0;
                }
                case 9 -> page = Math.max(0, page - 1);
                // Not bounded here; the refresh below clamps it.
                case 17 -> page++;
                case 27 -> {
                    if (current != null && StationService.edit(owner, current)) {
                        managing = !managing;
                        page = 0;
                    }
                }
                case 28 -> {
                    var target = state.at(selected);
                    // A track check needs both a source and a selected destination that still
                    // exists. A null inspection result is reported as rate limited.
                    if (current == null || target == null) {
                        trackResult = t("choose_first");
                    } else {
                        var result = StationService.inspect(owner, current, target);
                        trackResult = t(result == null ? "rate_limit"
                                : "track." + result.name().toLowerCase(Locale.ROOT));
                    }
                }
                case 30 -> {
                    StationService.cancel(owner);
                    selected = null;
                }
                case 14 -> {
                    if (current != null && StationService.edit(owner, current)) {
                        FreightSheet.open(owner, source);
                    }
                }
                case 32 -> {
                    if (current != null && StationService.edit(owner, current)) {
                        long now = owner.level().getGameTime();
                        // Two clicks: the first opens a 100-tick window, and a second click inside
                        // it removes the station. If removal fails, the window is simply
                        // restarted.
                        if (confirmUntil > now && StationService.remove(owner, source)) {
                            source = null;
                            selected = null;
                            managing = false;
                        } else {
                            confirmUntil = now + 100L;
                        }
                    }
                }
                case 35 -> owner.closeContainer();
                default -> {
                }
            }
        }
        // A click anywhere else cancels a pending removal confirmation.
        if (slot != 32) {
            confirmUntil = 0L;
        }
        // Skips the redraw after the menu was closed or replaced, for example by the done button
        // or by another menu opening.
        if (owner.containerMenu == this) {
            refresh();
            broadcastFullState();
        }
    }

    @Override
    public void broadcastChanges() {
        // Throttles the periodic redraw to once every 20 game ticks.
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            refreshAt = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // The board stays open only for its owner and only while StationService.available holds.
        return player == owner && StationService.available(owner);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking never moves anything in or out of the board.
        return ItemStack.EMPTY;
    }
}
