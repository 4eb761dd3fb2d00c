/*
 * Server-side 4-row chest menu that shows one player's investigation case as display-only icons.
 * It redraws its 36-slot container from InvestigationService state when built, after each handled
 * left click, and at most once every 20 game ticks inside broadcastChanges. Left clicks on the
 * answer, copy and close slots call back into InvestigationService. Any other click only resends
 * the full state, and shift-moves return nothing. Only the owner can use it, and only while
 * InvestigationService.access holds for the stored position.
 */
package dev.braritec.rpg.industry.investigation;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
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

public final class InvestigationMenu extends ChestMenu {
    /**
     * The player whose case is shown. Clicks act on this player, not on the Player passed to
     * clicked.
     */
    private final ServerPlayer owner;
    private final BlockPos at;
    private final int kind;
    /**
     * Game time at which broadcastChanges may refresh again. It starts at 0, so the first
     * broadcast always refreshes.
     */
    private long next;

    public InvestigationMenu(int id, Inventory inv, ServerPlayer player, BlockPos pos, int caseKind) {
        // 36 slots fill exactly 4 rows of 9.
        super(FunctionMenus.forPlayer("investigation", inv.player), id, inv, new SimpleContainer(36), 4);
        owner = player;
        at = pos.immutable();
        kind = caseKind;
        refresh();
    }

    /**
     * Detects the marker flag that icon() writes into custom data, so other code can tell these
     * display stacks apart from real items.
     */
    public static boolean isIcon(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBooleanOr("forest_investigation_control", false);
    }

    private static Component t(String key, Object... args) {
        return InvestigationService.text(key, args);
    }

    /**
     * Builds a named display stack with the marker flag. Each description component is rendered to
     * plain text for the owner, split on newlines and wrapped into lore lines.
     */
    private void icon(int slot, Item item, Component title, Component... description) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, title);
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putBoolean("forest_investigation_control", true));
        ArrayList<Component> lore = new ArrayList<>();
        for (Component part : description) {
            for (String line : LibraryDocuments.plain(owner, part).split("\n")) {
                // Wrap lore at 36 characters, breaking at a space when one is not too early in the line
                while (line.length() > 36) {
                    // lastIndexOf searches backward from index 36. Example: a 50-character line
                    // with its last space at 30 gives a 30-character line, and the rest loses its
                    // leading space. If there is no space, or it comes before index 12, the line
                    // is cut hard at 36.
                    int cut = line.lastIndexOf(' ', 36);
                    if (cut < 12) {
                        cut = 36;
                    }
                    lore.add(Component.literal(line.substring(0, cut)));
                    line = line.substring(cut).stripLeading();
                }
                // Empty pieces are dropped, so blank lines in the text never appear as empty lore.
                if (!line.isEmpty()) {
                    lore.add(Component.literal(line));
                }
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        getContainer().setItem(slot, stack);
    }

    private void refresh() {
        // The container is cleared first so nothing from the previous layout remains. If the case
        // is missing, the menu stays empty.
        getContainer().clearContent();
        InvestigationState.Case caseData = InvestigationService.state(owner).get(owner.getUUID(), kind);
        if (caseData == null) {
            return;
        }
        // Layout: title at 4; evidence at 10 and 12; work at 14; result at 16; answers at 20 to
        // 22; copy at 27; location at 31; close at 35.
        icon(4, Items.BOOK, t("name." + kind), t("premise." + kind), t("optional"));
        for (int i = 0; i < 2; i++) {
            // Bit i of the clue mask marks evidence i. Example: clues 2 shows the first evidence
            // as missing and the second as recorded.
            boolean seen = (caseData.clues() & 1 << i) != 0;
            icon(10 + i * 2, seen ? Items.FILLED_MAP : Items.SPYGLASS, t("evidence", i + 1),
                    t(seen ? "recorded" : "missing"), t("hint." + kind + "." + i),
                    seen ? t("clue." + kind + "." + i) : t("observe"));
        }
        icon(14, caseData.work() ? Items.EMERALD : Items.CLOCK,
                t("work"), t(caseData.work() ? "recorded" : "missing"), t("task." + kind));
        icon(16, caseData.complete() ? Items.WRITTEN_BOOK : Items.PAPER,
                t(caseData.complete() ? "finished" : "interpret"),
                t(caseData.complete() ? "ending." + kind : "need_book"));
        for (int i = 0; i < 3; i++) {
            // Slot 20 + i stands for answer i. clicked() subtracts 20 to get the choice passed to
            // conclude.
            icon(20 + i, Items.PAPER, t("answer." + kind + "." + i), t("need_evidence"));
        }
        icon(27, Items.WRITABLE_BOOK, t("copy"), t("need_book"));
        // Shows the realm name followed by the anchor's coordinates.
        icon(31, Items.COMPASS, t("where"),
                InvestigationService.realm(caseData.dimension()).copy()
                        .append(" " + BlockPos.of(caseData.anchor()).toShortString()));
        icon(35, Items.BARRIER, Component.translatable("gui.done"));
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Clicks are ignored once the player has left reach or is not the owner.
        if (!stillValid(player)) {
            return;
        }
        // Only a plain left-click pickup triggers an action. Every other slot clicked this way
        // simply redraws.
        if (input == ContainerInput.PICKUP && button == 0) {
            if (slot >= 20 && slot <= 22) {
                InvestigationService.conclude(owner, kind, slot - 20, at);
            } else if (slot == 27) {
                InvestigationService.copy(owner, kind, at);
            } else if (slot == 35) {
                owner.closeContainer();
            }
            // A handler may have closed this menu, for example slot 35. Refreshing only while it
            // is still open avoids sending updates to a menu the player no longer sees.
            if (owner.containerMenu == this) {
                refresh();
                broadcastFullState();
            }
            return;
        }
        // The base click handling is never called, so icons cannot be taken. Resending the full
        // state undoes the item movement the client predicted on its side.
        broadcastFullState();
    }

    @Override
    public void broadcastChanges() {
        // owner is null until the constructor assigns it, which is why it is checked. The refresh
        // then runs at most once every 20 ticks.
        if (owner != null && owner.level().getGameTime() >= next) {
            next = owner.level().getGameTime() + 20;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && InvestigationService.access(owner, at);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }
}
