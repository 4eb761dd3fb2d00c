/*
 * Builds a four-row, 36-slot chest screen for one server player that shows the itinerary of the
 * selected voyage kind (0 to 2) using display-only item stacks with custom names and wrapped gray
 * lore. refresh clears and rebuilds every slot from VoyageService state. clicked handles
 * left-click pickups from the owner only, either opening another service's menu or running a
 * voyage action, and then rebuilds and resends the contents. broadcastChanges also rebuilds once
 * every 20 game ticks, so the screen follows state changes made elsewhere. stillValid requires
 * both the owner identity and PetService access at the owner's position.
 */
package dev.braritec.rpg.industry.voyage;

import dev.braritec.rpg.industry.air.AerialService;
import dev.braritec.rpg.industry.camp.CampService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.naval.NavalService;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.rail.StationService;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;

/** Itinerary and mount controls for the three voyage kinds. */
public final class VoyageMenu extends ChestMenu {
    /**
     * The only player whose clicks are handled and for whom stillValid passes; its state and
     * locale drive every icon.
     */
    private final ServerPlayer owner;
    /**
     * Selected voyage kind, 0 to 2, set by clicking slots 0 to 2; it becomes the suffix of most
     * text keys.
     */
    private int kind;
    /**
     * Game tick of the next timed rebuild; it starts at 0, so the first broadcastChanges rebuilds
     * at once.
     */
    private long nextRefresh;

    public VoyageMenu(int id, Inventory inv, ServerPlayer p, int k) {
        super(FunctionMenus.forPlayer("voyage", inv.player), id, inv, new SimpleContainer(36), 4);
        owner = p;
        kind = k;
        // Filling the slots here means the first sync already carries the icons.
        refresh();
    }

    /**
     * Each lore component is flattened to text for the owner and split on newlines, then
     * hard-wrapped to 40 characters. The cut falls at the last space at or before index 40, but a
     * space below index 12, or no space at all (lastIndexOf gives -1), forces a hard cut at 40.
     * For example, 50 characters with the last such space at index 35 give a 35-character line and
     * a 14-character line once the leading space is stripped.
     */
    private void icon(int slot, net.minecraft.world.item.Item item, Component name, Component... lines) {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        ArrayList<Component> lore = new ArrayList<>();
        for (Component line : lines) for (String s : LibraryDocuments.plain(owner, line).split("\n")) {
            while (s.length() > 40) { int cut = s.lastIndexOf(' ', 40); if (cut < 12) cut = 40;
                lore.add(line(s.substring(0, cut))); s = s.substring(cut).stripLeading(); }
            // Blank pieces, such as those from consecutive newlines, add no lore entry.
            if (!s.isEmpty()) lore.add(line(s));
        }
        stack.set(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(lore));
        getContainer().setItem(slot, stack);
    }

    /**
     * Gray text with italic switched off explicitly, which overrides the italic style that item
     * lore otherwise renders with.
     */
    private static Component line(String s) {
        return Component.literal(s).withStyle(ChatFormatting.GRAY)
            .withStyle((java.util.function.UnaryOperator<Style>) t -> t.withItalic(false));
    }

    private void refresh() {
        // Clearing first matters because the route section grows and shrinks; without it, stations
        // from a longer earlier route would keep their icons.
        getContainer().clearContent();
        VoyageState.Entry e = VoyageService.state(owner).entry(owner.getUUID());
        VoyageState.Journey j = e.journey(kind);
        // Slots 0 to 2 list all three kinds. The third line reads bit k of the seals mask: for
        // example, seals 5 (binary 101) shows kinds 0 and 2 as sealed.
        for (int k = 0; k < 3; k++) icon(k, k == 0 ? net.minecraft.world.item.Items.CACTUS
            : k == 1 ? net.minecraft.world.item.Items.WARPED_FUNGUS_ON_A_STICK : net.minecraft.world.item.Items.NAUTILUS_SHELL,
            VoyageService.text("kind." + k), VoyageService.text("specialty." + k), VoyageService.text((e.seals()&(1<<k))!=0 ? "sealed" : "unsealed"));
        // Slots 3, 5, 6 and 8 are shortcuts that clicked routes to other services before any
        // voyage action runs.
        icon(8, net.minecraft.world.item.Items.STRAW_BED, CampService.text("title"));
        icon(6, net.minecraft.world.item.Items.MINECART, StationService.text("title"));
        icon(5, net.minecraft.world.item.Items.OAK_BOAT, NavalService.text("title"));
        icon(3, net.minecraft.world.item.Items.GHAST_TEAR, AerialService.text("tab"));
        // The summary progress line takes the next stop index, the route length, and the distance
        // as centimeters divided by 100 with truncation, so 1599 gives 15.
        icon(4, net.minecraft.world.item.Items.BOOK, VoyageService.text("kind." + kind),
            VoyageService.text("progress", j.next(), j.route().size(), j.centimeters()/100, 96),
            VoyageService.text(j.active() ? "active" : "paused"), VoyageService.text("prepare." + kind));
        // With no destination, the text is chosen in this order: sealed if the journey is finished
        // for this kind, need_route below three stops, and otherwise finish_observations.
        icon(7, net.minecraft.world.item.Items.COMPASS, VoyageService.text("objective"),
            j.destination()==null ? VoyageService.text(j.finished(kind) ? "sealed" : j.route().size()<3 ? "need_route" : "finish_observations") :
                VoyageService.place(j.destination()), VoyageService.text("requirements." + kind));
        // Slots 9 to 12 each show one bit of the notes mask; for example, notes 6 (binary 0110)
        // shows notes 1 and 2 as emeralds.
        for (int n=0;n<4;n++) icon(9+n, (j.notes()&(1<<n))!=0 ? net.minecraft.world.item.Items.EMERALD : net.minecraft.world.item.Items.PAPER,
            VoyageService.text("note." + kind + "." + n), VoyageService.text((j.notes()&(1<<n))!=0 ? "yes" : "no"));
        // Route stops start at slot 18, and each is labelled by comparing its index with next:
        // when next is 2, indices 0 and 1 are visited, index 2 is next and later ones are pending.
        for (int n=0;n<j.route().size();n++) icon(18+n, VoyageEnvironment.marker(kind).asItem(), VoyageService.text("station", n+1),
            VoyageService.place(j.route().get(n)), VoyageService.text(n < j.next() ? "visited" : n == j.next() ? "next" : "pending"));
        icon(27, net.minecraft.world.item.Items.SADDLE, VoyageService.text("start"), VoyageService.text("ride." + kind));
        icon(28, net.minecraft.world.item.Items.OAK_SIGN, VoyageService.text("pause"));
        icon(29, net.minecraft.world.item.Items.ARROW, VoyageService.text("reverse"), VoyageService.text("reset_progress"));
        icon(30, net.minecraft.world.item.Items.WRITABLE_BOOK, VoyageService.text("export"), VoyageService.text("need_book"));
        icon(31, net.minecraft.world.item.Items.STICK, VoyageService.text("clear"), VoyageService.text("reset_route"));
        icon(32, net.minecraft.world.item.Items.BRUSH, VoyageService.text("help"), VoyageService.text("station_build." + kind));
        icon(35, net.minecraft.world.item.Items.BARRIER, net.minecraft.network.chat.Component.translatable("gui.done"));
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player p) {
        // Clicks from anyone else, or made while access fails, are ignored without a resync.
        if (p != owner || !stillValid(p)) return;
        // Only a plain left-click pickup acts; any other input resends the full state so the
        // client does not keep a moved or picked-up icon.
        if (input == ContainerInput.PICKUP && button == 0) {
            // The shortcuts return at once because the service opens its own menu, so this one
            // should not rebuild.
            if (slot == 8) { CampService.open(owner, null); return; }
            if (slot == 6) { StationService.open(owner, null); return; }
            if (slot == 5) { NavalService.open(owner); return; }
            if (slot == 3) { AerialService.open(owner, null); return; }
            if (slot >= 0 && slot <= 2) kind = slot;
            else switch(slot) {
                case 27 -> VoyageService.start(owner, kind);
                case 28 -> VoyageService.pause(owner, kind);
                case 29 -> VoyageService.reverse(owner, kind);
                case 30 -> VoyageService.export(owner, kind);
                // The journey is paused before its stored route is cleared.
                case 31 -> { VoyageService.pause(owner, kind); VoyageService.state(owner).clear(owner.getUUID(), kind); }
                case 32 -> owner.sendSystemMessage(VoyageService.text("station_build." + kind));
                case 35 -> owner.closeContainer();
                default -> {}
            }
            // The rebuild only runs while this menu is still the open one, because done, and
            // possibly other actions, can close or replace it.
            if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
        } else broadcastFullState();
    }

    @Override
    public void broadcastChanges() {
        // The null check covers calls that arrive before the constructor has set owner; after
        // that, rebuilds happen at most once per 20 game ticks.
        if (owner != null && owner.level().getGameTime() >= nextRefresh) {
            nextRefresh = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }
    @Override public boolean stillValid(Player p) { return p == owner && PetService.access(owner, owner.blockPosition()); }
    /**
     * Shift-clicks always move nothing, so the display stacks cannot be taken out.
     */
    @Override public net.minecraft.world.item.ItemStack quickMoveStack(Player p, int slot) { return net.minecraft.world.item.ItemStack.EMPTY; }
}
