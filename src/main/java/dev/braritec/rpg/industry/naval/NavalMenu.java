/*
 * A four-row, 36-slot chest menu of naval actions and the voyage chart, rebuilt from NavalService
 * and related state by refresh. It works either as a plain chest, dispatching left clicks, or,
 * after formTransport, as a NavalForms controller. In form-only mode direct clicks are ignored,
 * and formAction replays a left pickup click with formDispatch set so that clicked accepts it.
 * broadcastChanges rebuilds the contents at most once every 20 game ticks.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.voyage.VoyageService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Items;

/** Naval navigation menu: voyage chart, ship building, archive and salvage actions. */
public final class NavalMenu extends net.minecraft.world.inventory.ChestMenu
                             implements NavalForms.Controller {
    private final ServerPlayer owner;
    /**
     * Game time at which broadcastChanges next rebuilds the icons.
     */
    private long refreshAt;
    /**
     * Set once by formTransport; from then on clicked accepts only clicks routed through
     * formAction.
     */
    private boolean formOnly;
    /**
     * True only while formAction's own click runs.
     */
    private boolean formDispatch;
    void formTransport() { formOnly = true; }
    @Override public net.minecraft.world.inventory.ChestMenu menu() { return this; }
    @Override public ServerPlayer player() { return owner; }
    @Override public String purpose() { return "naval"; }
    @Override public void refreshForm() { refresh(); }
    /**
     * These slots get an execute button in a form. Slot 32 is still listed but offers only its
     * description.
     */
    @Override public java.util.Set<Integer> formActions() {
        return java.util.Set.of(0, 13, 14, 27, 28, 29, 30, 31, 35);
    }
    /**
     * Repeats the ownership, validity and slot checks before clicking. The finally block clears
     * the flag even if the action throws.
     */
    @Override public void formAction(int slot) {
        if (!formOnly || owner.containerMenu != this || !stillValid(owner)
                || !formActions().contains(slot)) return;
        formDispatch = true;
        try {
            clicked(slot, 0,
                    net.minecraft.world.inventory.ContainerInput.PICKUP, owner);
        } finally { formDispatch = false; }
    }
    public NavalMenu(int id, net.minecraft.world.entity.player.Inventory inv,
                     ServerPlayer player) {
        // Nine columns by four rows matches the 36-slot container. The constructor fills it at
        // once.
        super(FunctionMenus.forPlayer("naval", inv.player), id, inv,
                new SimpleContainer(36), 4);
        this.owner = player; refresh();
    }
    /**
     * Lore is flattened to plain text and wrapped at 40 characters. For example, a 50-character
     * line whose last space at or before index 40 is at 35 splits into 35 characters plus the
     * remainder with leading spaces stripped. If there is no space, or the last space falls before
     * index 12, the line is cut hard at 40.
     */
    private void icon(int slot, net.minecraft.world.item.Item item,
                      net.minecraft.network.chat.Component title,
                      net.minecraft.network.chat.Component... lores) {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, title);
        java.util.ArrayList<net.minecraft.network.chat.Component> text = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.Component lore : lores)
            for (String raw : dev.braritec.rpg.industry.library.LibraryDocuments
                    .plain(owner, lore).split("\n")) {
                // wrap at 40 characters, preferring a space unless it leaves a very short line
                while (raw.length() > 40) {
                    int cut = raw.lastIndexOf(' ', 40);
                    if (cut < 12) cut = 40;
                    text.add(net.minecraft.network.chat.Component.literal(raw.substring(0, cut))
                            .withStyle(s -> s.withItalic(false).withColor(0xAAAAAA)));
                    raw = raw.substring(cut).stripLeading();
                }
                if (!raw.isEmpty()) text.add(net.minecraft.network.chat.Component
                        .literal(raw).withStyle(s -> s.withItalic(false).withColor(0xAAAAAA)));
            }
        stack.set(net.minecraft.core.component.DataComponents.LORE,
                new net.minecraft.world.item.component.ItemLore(text));
        getContainer().setItem(slot, stack);
    }
    /**
     * Clears and rewrites every icon, so stale entries never survive. Row one holds the headers,
     * the chart starts at slot 18, and the action icons are written last.
     */
    private void refresh() {
        getContainer().clearContent();
        NavalState.Log log = NavalService.log(owner);
        ActionStatus observed = NavalService.observation(owner);
        icon(0, Items.ARROW, NavalService.text("travel"));
        icon(2, Items.OAK_BOAT, NavalService.text("upgrades_title"),
                NavalService.text("upgrades"));
        icon(4, Items.MAP, NavalService.text("title"),
                NavalService.text("progress", log.next(), log.chart().size(), log.voyages()),
                observed.document());
        icon(6, Items.CARTOGRAPHY_TABLE, NavalService.text("port"),
                NavalService.text("port_help"));
        icon(7, Items.LANTERN, NavalService.text("signals"), NavalService.text("signals_help"));
        icon(8, Items.CHEST, NavalService.text("salvage"), NavalService.salvageText(owner));
        for (int i = 0; i < log.chart().size(); i++) {
            NavalState.Mark mark = log.chart().get(i);
            // Kind 0 shows a cartography table, kind 1 green wool, and any other kind red wool.
            // With next = 2, waypoints 1 and 2 show as visited, waypoint 3 as next, and the rest
            // as pending.
            icon(18 + i, mark.kind() == 0 ? Items.CARTOGRAPHY_TABLE
                            : mark.kind() == 1
                            ? Items.WOOL.pick(net.minecraft.world.item.DyeColor.GREEN)
                            : Items.WOOL.pick(net.minecraft.world.item.DyeColor.RED),
                    NavalService.text("waypoint", i + 1,
                            NavalService.text("kind." + mark.kind())),
                    VoyageService.place(mark.at()),
                    NavalService.text(i < log.next() ? "visited" : i == log.next() ? "next" : "pending"));
        }
        icon(14, Items.OAK_BOAT, ShipService.text("title"), ShipService.text("build_help"));
        icon(13, Items.WRITABLE_BOOK, OceanArchiveService.text("title"),
                OceanArchiveService.next(owner));
        icon(27, Items.COMPASS, NavalService.text("start"), NavalService.text("pilot"));
        icon(28, Items.OAK_SIGN, NavalService.text("pause"));
        icon(29, Items.ARROW, NavalService.text("reverse"), NavalService.text("reset"));
        icon(30, Items.WRITABLE_BOOK, NavalService.text("export"), NavalService.text("book"));
        icon(31, Items.STICK, NavalService.text("clear"), NavalService.text("reset"));
        icon(32, Items.BRUSH, NavalService.text("salvage"), NavalService.text("salvage_help"));
        icon(35, Items.BARRIER, net.minecraft.network.chat.Component
                .translatable("gui.done"));
    }
    @Override
    public void clicked(int slot, int button, net.minecraft.world.inventory.ContainerInput input,
                        net.minecraft.world.entity.player.Player player) {
        // Rejects direct clicks in form mode and clicks from anyone but the owner.
        if ((formOnly && !formDispatch) || player != owner || !stillValid(player)) return;
        // Only a left pickup click runs an action. Any other input just resends the full state,
        // undoing the client's predicted change.
        if (input == net.minecraft.world.inventory.ContainerInput.PICKUP && button == 0) {
            switch (slot) {
                case 0 -> VoyageService.open(owner, 0);
                case 14 -> ShipService.open(owner, null,
                        ShipService.nearby(owner).stream().findFirst().orElse(null));
                case 13 -> OceanArchiveService.open(owner, null);
                case 27 -> NavalService.start(owner);
                case 28 -> NavalService.pause(owner);
                case 29 -> NavalService.edit(owner, true);
                case 30 -> NavalService.export(owner);
                case 31 -> NavalService.edit(owner, false);
                case 32 -> owner.sendSystemMessage(NavalService.text("salvage_help"));
                case 35 -> owner.closeContainer();
                default -> { }
            }
            // The action may have opened another menu, so the icons are refreshed only while this
            // menu is still open.
            if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
            return;
        }
        broadcastFullState();
    }
    @Override public void broadcastChanges() {
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            refreshAt = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }
    /**
     * Only the owner, and only while PetService grants access at the owner's current position.
     */
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return player == owner
                && PetService.access(owner, owner.blockPosition());
    }
    /**
     * Returns EMPTY so shift-clicking moves nothing.
     */
    @Override public net.minecraft.world.item.ItemStack quickMoveStack(
            net.minecraft.world.entity.player.Player player, int slot) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
