/*
 * Shows one player's illager quest as a four-row chest screen of marker items, and turns left
 * clicks on certain slots into IllagerService calls for the block it was opened at. Each refresh
 * clears the 36-slot container and rebuilds every icon from the player's current dossier. That
 * happens right after a handled click, and at most once every 20 game ticks while the screen is
 * open. Items never move: the normal chest click handling is skipped and shift-clicks return
 * nothing.
 */
package dev.braritec.rpg.industry.illager;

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

public final class IllagerMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final BlockPos at;
    /**
     * Game time from which broadcastChanges may rebuild again; it starts at zero, so the first
     * call refreshes at once.
     */
    private long next;

    public IllagerMenu(int id, Inventory inventory, ServerPlayer player, BlockPos position) {
        super(FunctionMenus.forPlayer("illager", inventory.player), id, inventory, new SimpleContainer(36), 4);
        owner = player;
        // Kept immutable so a mutable position from the caller cannot shift the block used for
        // access and actions.
        at = position.immutable();
        refresh();
    }

    /**
     * True only for stacks carrying the boolean that icon writes; stacks without custom data read
     * as empty and give false.
     */
    public static boolean isIcon(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_illager_control", false);
    }

    private static Component text(String path, Object... args) {
        return IllagerService.text(path, args);
    }

    private static Component line(String text) {
        return Component.literal(text).withStyle(s -> s.withItalic(false).withColor(0xCCCCCC));
    }

    /**
     * Each body component is flattened to plain text for the owner and split on newlines, then
     * word-wrapped into non-italic grey lore lines.
     */
    private void icon(int slot, Item item, Component name, Component... body) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(s -> s.withItalic(false)));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_illager_control", true));
        ArrayList<Component> lines = new ArrayList<>();
        for (Component first : body) {
            for (String split : LibraryDocuments.plain(owner, first).split("\n")) {
                String rest = split;
                // A line over 35 characters breaks at its last space at or before index 35 and
                // drops that space. With no space (-1) or one before index 12, it is cut hard at
                // 35. A 50-character line whose last usable space is at 30 gives a 30-character
                // line, and the 19 characters after the space carry on.
                while (rest.length() > 35) {
                    int cut = rest.lastIndexOf(' ', 35);
                    if (cut < 12) {
                        cut = 35;
                    }
                    lines.add(line(rest.substring(0, cut)));
                    rest = rest.substring(cut).stripLeading();
                }
                // Skips the empty remainder left by a blank line.
                if (!rest.isEmpty()) {
                    lines.add(line(rest));
                }
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
        getContainer().setItem(slot, stack);
    }

    private void refresh() {
        getContainer().clearContent();
        IllagerState.Dossier dossier = IllagerService.dossier(owner);
        icon(4, Items.BOOK, text("title"), text("connection"));
        // Bit i of the documents mask marks site i as documented; the two site icons sit at slots
        // 10 and 12.
        for (int i = 0; i < 2; i++) {
            icon(10 + i * 2, (dossier.documents() & (1 << i)) != 0 ? Items.WRITTEN_BOOK : Items.PAPER,
                    text("document." + i), text((dossier.documents() & (1 << i)) != 0 ? "done" : "pending"), text("clue." + i));
        }
        icon(14, Items.WRITABLE_BOOK, text("transcribe"), text("transcribe.help"));
        icon(19, Items.LEAD, text("route.0"), text(dossier.route() == 0 ? "selected" : "choose"), text("rescue.summary"));
        icon(21, Items.SHIELD, text("route.1"), text(dossier.route() == 1 ? "selected" : "choose"), text("defend.summary"));
        icon(23, Items.BELL, text("watch"), text(dossier.defended() ? "done" : dossier.watch() ? "watch.armed" : "pending"), text("watch.help"));
        icon(25, Items.ALLAY_SPAWN_EGG, text("rescue"), text(dossier.rescued() ? "done" : "pending"), text("rescue.summary"));
        icon(27, Items.WRITTEN_BOOK, text("claim"), text(dossier.rewarded() ? "done" : dossier.ready() ? "ready" : "pending"), text("reward.help"));
        icon(31, Items.BOOK, text("copy"), text("copy.help"));
        icon(35, Items.BARRIER, Component.translatable("gui.done"));
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (!stillValid(player)) {
            return;
        }
        // Anything but a plain left click only resyncs the client, so its view drops the attempted
        // move; super.clicked is never called.
        if (input != ContainerInput.PICKUP || button != 0) {
            broadcastFullState();
            return;
        }
        // Slots without a case, such as the document and rescue icons, are display only.
        switch (slot) {
            case 14 -> IllagerService.document(owner, at);
            case 19 -> IllagerService.choose(owner, at, 0);
            case 21 -> IllagerService.choose(owner, at, 1);
            case 23 -> IllagerService.watch(owner, at);
            case 27 -> IllagerService.claim(owner, at);
            case 31 -> IllagerService.copy(owner, at);
            case 35 -> owner.closeContainer();
            default -> {
            }
        }
        // Skipped when the action closed or replaced this screen, so a menu no longer shown is not
        // rebuilt.
        if (owner.containerMenu == this) {
            refresh();
            broadcastFullState();
        }
    }

    @Override
    public void broadcastChanges() {
        // State changed elsewhere, such as a raid victory, shows up here without a click.
        if (owner != null && owner.level().getGameTime() >= next) {
            next = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails for any other player, and once the owner leaves range or loses access at the
        // stored position.
        return player == owner && IllagerService.access(owner, at);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }
}
