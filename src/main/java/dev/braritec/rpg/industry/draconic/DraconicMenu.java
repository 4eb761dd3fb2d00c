/*
 * Shows one player's dragon-egg study as a three-row chest menu whose 27-slot container holds only
 * display icons, never real items. refresh rebuilds every icon from the player's DraconicState
 * entry, showing phase status, the interpretation choices and chronicle access. clicked sends
 * plain left clicks to DraconicStudy by slot index and then rebuilds and resyncs the menu. The
 * menu stays valid only while the owning player is in the same level and the egg block still
 * stands.
 */
package dev.braritec.rpg.industry.draconic;

import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.ui.FunctionMenus;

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
import net.minecraft.world.level.block.Blocks;

public final class DraconicMenu extends ChestMenu {
    private final ServerLevel level;
    private final ServerPlayer owner;
    private final BlockPos egg;
    public DraconicMenu(int id, Inventory inv, ServerPlayer p, BlockPos egg) {
        // The title comes from FunctionMenus, and a new empty SimpleContainer backs the 27 icon
        // slots.
        super(FunctionMenus.forPlayer("draconic", inv.player), id, inv, new SimpleContainer(27), 3);
        // refresh runs last because it reads owner, which has to be assigned first.
        owner = p; level = p.level(); this.egg = egg.immutable(); refresh();
    }
    /**
     * Builds an icon stack with a custom name and one lore line per Component given.
     */
    private void icon(int slot, Item item, Component name, Component... lore) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, name);
        s.set(DataComponents.LORE, new ItemLore(List.of(lore)));
        getContainer().setItem(slot, s);
    }
    private void refresh() {
        getContainer().clearContent();
        // A player with no stored entry gets Entry.EMPTY, so every phase shows as pending and no
        // interpretation is chosen.
        DraconicState.Entry e = DraconicStudy.state(owner).entry(owner.getUUID());
        icon(0, Items.BOOK, DraconicStudy.text("incubator"), DraconicStudy.text("menu.center"), DraconicStudy.text("menu.corners"), DraconicStudy.text("menu.sides"), DraconicStudy.text("menu.observe"), DraconicStudy.text("menu.guide"));
        icon(4, Items.DRAGON_EGG, DraconicStudy.text("workshop"), DraconicStudy.text("singular"));
        // Phase buttons land in slots 10, 12 and 14, and bit k of observations marks phase k as
        // done; observations 5 (binary 101) shows phases 0 and 2 done.
        for (int k = 0; k < 3; k++) {
            icon(10 + k * 2, DraconicStudy.reagent(k), DraconicStudy.text("phase_status", DraconicStudy.text("phase." + k), DraconicStudy.text((e.observations() & (1 << k)) != 0 ? "done" : "pending")), DraconicStudy.text("requirements", DraconicStudy.ring(k).getName(), DraconicStudy.reagent(k).getDefaultInstance().getHoverName()), DraconicStudy.text(k == 0 ? "reusable" : "consumed"), DraconicStudy.text(DraconicStudy.phaseUnlocked(e, k) ? "start_button" : "locked"));
        }
        // Interpretations appear once all three phase bits are set
        if (e.observations() == 7) {
            // Slots 19 to 21 hold the three theories, and the one equal to interpretation is
            // marked chosen.
            for (int k = 0; k < 3; k++) icon(19 + k, k == 0 ? Items.END_STONE_BRICKS : k == 1 ? Items.ENDER_PEARL : Items.BOOK, DraconicStudy.text("theory." + k), DraconicStudy.text("interpretation." + k), DraconicStudy.text(e.interpretation() == k ? "chosen" : "choose"));
        }
        // The chronicle reads as locked while interpretation is negative, as in the -1 default.
        icon(23, Items.WRITTEN_BOOK, DraconicStudy.text("chronicle"), DraconicStudy.text("book_cost"), DraconicStudy.text(e.interpretation() < 0 ? "chronicle_locked" : "next_book"));
        icon(25, Items.BARRIER, DraconicStudy.text("stop"));
        icon(26, Items.ARROW, Component.translatable("gui.done"));
        broadcastChanges();
    }
    /**
     * All checks must hold: the same player, the same level, a dragon egg still at the position,
     * and DraconicStudy.allowed agreeing.
     */
    @Override public boolean stillValid(Player p) { return p == owner && owner.level() == level && owner.level().getBlockState(egg).is(Blocks.DRAGON_EGG) && DraconicStudy.allowed(owner, egg); }
    /**
     * Shift-click moves nothing out of the icon slots.
     */
    @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }
    @Override public void clicked(int index, int button, ContainerInput input, Player p) {
        // An invalid menu ignores the click and skips the refresh.
        if (!stillValid(p)) return;
        // super.clicked is never called, so no click can move icons; anything but a plain left
        // pickup only redraws the menu.
        if (input == ContainerInput.PICKUP && button == 0) {
            // Done closes at once and skips the refresh.
            if (index == 26) { owner.closeContainer(); return; }
            // Phase slots map to phase (index - 10) / 2, so 14 gives 2, and a successful start
            // closes the menu; slots 19 to 21 pick interpretation 0 to 2; slot 23 gives the
            // chronicle book only when one is returned.
            if (index == 25) DraconicStudy.cancel(owner);
            else if (index == 10 || index == 12 || index == 14) { if (DraconicStudy.start(owner, egg, (index - 10) / 2)) { owner.closeContainer(); return; } }
            else if (index >= 19 && index <= 21) DraconicStudy.interpret(owner, index - 19);
            else if (index == 23) { ItemStack book = DraconicStudy.chronicle(owner); if (!book.isEmpty()) BotanyInteractions.give(owner, book); }
        }
        // A full state resync overwrites any slot or cursor change the client predicted for the
        // click.
        refresh(); broadcastFullState();
    }
}
