/*
 * Read-only lectern view of one catalogue entry. The constructor puts a display copy of the
 * entry's book into a private one-slot container. stillValid requires the owner and requires
 * LibraryService.current to still accept the entry. Page buttons pass through to LecternMenu,
 * except button 3. Slot clicks and shift-clicks never change anything.
 */
package dev.braritec.rpg.industry.library;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class LibraryReaderMenu extends LecternMenu {
    private final ServerPlayer owner;
    private final LibraryService.Context context;
    private final LibraryService.Entry entry;

    // Unsigned drafts are shown as a written book so the lectern screen can display them
    private static ItemStack view(ItemStack source, ServerPlayer player) {
        // Copies one item, so the entry snapshot stays unchanged.
        ItemStack copy = source.copyWithCount(1);
        if (copy.has(DataComponents.WRITABLE_BOOK_CONTENT)) {
            // Each raw and filtered page string is wrapped as a literal Component, keeping the
            // filtered variant.
            List<Filterable<Component>> pages = copy.get(DataComponents.WRITABLE_BOOK_CONTENT)
                    .pages().stream().map(page -> page.map(Component::literal))
                    .map(page -> new Filterable<Component>(page.raw(),
                            page.filtered().map(c -> (Component) c)))
                    .toList();
            // The draft gets the translated "draft" title, a dash as author and generation 0.
            copy = LibraryDocuments.book(LibraryDocuments.plain(player,
                    LibraryService.text("draft")), "—", pages, 0);
        }
        return copy;
    }

    public LibraryReaderMenu(int id, ServerPlayer player, LibraryService.Context context,
                             LibraryService.Entry entry) {
        // The one-value data holds the lectern's current page.
        super(id, new SimpleContainer(view(entry.snapshot(), player)), new SimpleContainerData(1));
        owner = player;
        this.context = context;
        this.entry = entry;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && LibraryService.current(owner, context, entry);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Button 3 is the lectern's take-book action and is always refused. The other buttons
        // still require stillValid.
        return stillValid(player) && button != 3 && super.clickMenuButton(player, button);
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        broadcastFullState();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }
}
