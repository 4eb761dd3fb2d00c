/*
 * Six-row chest-style workshop menu whose 54 slots hold only display icons, rebuilt from the
 * player's ArtState.Record after every click. Slot ranges map to ArtService calls that change the
 * theme, frame, composition or layout, register the workshop, or create an item. Items can never
 * be taken out, because clicked replaces the default slot handling and quickMoveStack always
 * returns EMPTY.
 */
package dev.braritec.rpg.industry.art;

import dev.braritec.rpg.industry.heraldry.HeraldryCatalog;
import dev.braritec.rpg.industry.library.LibraryService;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class ArtMenu extends ChestMenu {
    /**
     * The level and position are fixed at opening, and stillValid checks against them.
     */
    private final ServerPlayer owner; private final ServerLevel level; private final BlockPos pos;
    public ArtMenu(int id, Inventory inv, ServerPlayer p, BlockPos pos) {
        super(FunctionMenus.forPlayer("art", inv.player), id, inv, new SimpleContainer(54), 6);
        // refresh runs last because it reads owner, which must be set first.
        this.owner = p; this.level = p.level(); this.pos = pos.immutable(); refresh();
    }
    /**
     * Copying with count 1 keeps the caller's stack unchanged; the slot is overwritten, not
     * merged.
     */
    private void icon(int slot, ItemStack s, Component title, Component... lore) { s = s.copyWithCount(1); s.set(DataComponents.CUSTOM_NAME, title); s.set(DataComponents.LORE, new ItemLore(List.of(lore))); getContainer().setItem(slot, s); }
    private void icon(int slot, Item item, Component title, Component... lore) { icon(slot, new ItemStack(item), title, lore); }
    /**
     * kind is passed to ArtService.cost; the lore lists one line per cost entry, with its amount
     * and item name, followed by the blank_only note.
     */
    private void action(int slot, int kind, Item icon, String key) {
        ArrayList<Component> lore = new ArrayList<>();
        for (var e : ArtService.cost(ArtService.record(owner), kind).entrySet()) lore.add(ArtCatalog.text("cost", e.getValue(), e.getKey().getDefaultInstance().getHoverName()));
        lore.add(ArtCatalog.text("blank_only")); icon(slot, new ItemStack(icon), ArtCatalog.text(key), lore.toArray(Component[]::new));
    }
    private void refresh() {
        // The container is cleared first, so no icon from an earlier selection can survive a
        // refresh.
        getContainer().clearContent(); ArtState.Record r = ArtService.record(owner);
        icon(0, Items.BOOK, ArtCatalog.text("help"), ArtCatalog.text("controls"));
        icon(4, ArtService.painting(owner, r.theme(), r.frame(), r.composition()), ArtCatalog.text("selected", ArtCatalog.theme(r.theme())), ArtCatalog.frame(r.frame()), ArtCatalog.text("composition." + r.composition()), ArtCatalog.text(r.knows(r.theme()) ? "known" : "locked"));
        // bitCount turns the known mask into a count, e.g. known 0b000101 shows 2 of 6.
        icon(8, Items.PAPER, ArtCatalog.text("collection", Integer.bitCount(r.known()), 6));
        for (int i = 0; i < 6; i++) icon(10 + i, ArtService.sketch(i), ArtCatalog.theme(i), ArtCatalog.text(r.knows(i) ? "known" : "locked"), ArtCatalog.text("source." + ArtCatalog.THEMES.get(i).id()));
        for (int i = 0; i < 4; i++) icon(19 + i, ArtCatalog.FRAME_COST.get(i), ArtCatalog.frame(i), ArtCatalog.text(r.frame() == i ? "chosen" : "select"));
        for (int i = 0; i < 3; i++) icon(28 + i, ArtService.painting(owner, r.theme(), r.frame(), i), ArtCatalog.text("composition." + i), ArtCatalog.text(r.composition() == i ? "chosen" : "select"));
        for (int i = 0; i < 3; i++) icon(32 + i, HeraldryCatalog.item("white_banner"), ArtCatalog.text("layout." + i), ArtCatalog.text(r.layout() == i ? "chosen" : "select"));
        action(38, 0, Items.PAINTING, "restore"); action(40, 1, HeraldryCatalog.item("white_banner"), "weave"); action(42, 2, Items.WRITTEN_BOOK, "scene");
        icon(45, ArtService.textile(owner), ArtCatalog.text("textile_preview"));
        icon(49, Items.SPYGLASS, ArtCatalog.text("register"), ArtCatalog.text("register_help"));
        icon(53, Items.BARRIER, Component.translatable("gui.done")); broadcastChanges();
    }
    /**
     * The menu closes if another player uses it, the owner changes level, or the workshop check at
     * pos fails.
     */
    @Override public boolean stillValid(Player p) { return p == owner && owner.level() == level && ArtService.workshop(owner, pos); }
    @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }
    /**
     * super is never called, so clicks can never move real items.
     */
    @Override public void clicked(int index, int button, ContainerInput input, Player p) {
        if (!stillValid(p)) return;
        // Only a plain left click acts. Each choose call passes the current record values except
        // the one field clicked. Action slots 38, 40 and 42 give (index − 38) / 2 = kinds 0, 1 and
        // 2, matching the costs shown by action().
        if (input == ContainerInput.PICKUP && button == 0) {
            ArtState.Record r = ArtService.record(owner);
            if (index == 53) { owner.closeContainer(); return; }
            else if (index >= 10 && index < 16) ArtService.choose(owner, index - 10, r.frame(), r.composition(), r.layout());
            else if (index >= 19 && index < 23) ArtService.choose(owner, r.theme(), index - 19, r.composition(), r.layout());
            else if (index >= 28 && index < 31) ArtService.choose(owner, r.theme(), r.frame(), index - 28, r.layout());
            else if (index >= 32 && index < 35) ArtService.choose(owner, r.theme(), r.frame(), r.composition(), index - 32);
            else if (index == 49) ArtService.register(owner, pos);
            else if (index == 38 || index == 40 || index == 42) LibraryService.give(owner, ArtService.create(owner, pos, (index - 38) / 2));
        }
        // The menu is rebuilt and fully resent even after an ignored click, so any client-side
        // change made by the click is overwritten.
        refresh(); broadcastFullState();
    }
}
