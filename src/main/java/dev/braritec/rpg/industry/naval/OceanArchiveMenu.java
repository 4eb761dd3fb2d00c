/*
 * A four-row chest menu that serves as the player's ocean archive panel. Its 36 slots hold only
 * marker icons, and these are rebuilt from the owner's archive record. Left clicks on fixed slots
 * are routed to OceanArchiveService actions. After each click, and at most once every 20 game
 * ticks through broadcastChanges, the icons are redrawn so the progress shown stays current. When
 * the anchor block is null, actions tied to a site or station only send a message instead.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.voyage.VoyageService;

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

public final class OceanArchiveMenu extends ChestMenu {
    /**
     * owner is the only player who may use the menu, since stillValid compares by identity. anchor
     * may be null. next is the game time before which the periodic refresh is skipped.
     */
    private final ServerPlayer owner; private final BlockPos anchor; private long next;
    /**
     * The anchor is stored as an immutable copy because a BlockPos can be a mutable subclass.
     * refresh runs here so that every slot holds an icon before the first sync.
     */
    public OceanArchiveMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos anchor) { super(FunctionMenus.forPlayer("ocean_archive", inventory.player), id, inventory, new SimpleContainer(36), 4); this.owner = owner; this.anchor = anchor == null ? null : anchor.immutable(); refresh(); }
    /**
     * Recognises stacks built by icon through their custom-data flag. Stacks without custom data
     * read as CustomData.EMPTY and return false.
     */
    public static boolean isIcon(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_ocean_archive_control", false); }
    private static Component text(String key, Object... values) { return OceanArchiveService.text(key, values); }
    // Help text is wrapped into lore lines of at most 34 characters, preferring to break at a space.
    private void icon(int slot, Item item, Component name, Component... help) { ItemStack stack = new ItemStack(item); stack.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(style -> style.withItalic(false))); CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_ocean_archive_control", true)); ArrayList<Component> lore = new ArrayList<>(); for (Component line : help) for (String raw : LibraryDocuments.plain(owner, line).split("\n")) { String text = raw; while (text.length() > 34) { int split = text.lastIndexOf(' ', 34); if (split < 12) split = 34; lore.add(Component.literal(text.substring(0, split)).withStyle(style -> style.withItalic(false))); text = text.substring(split).stripLeading(); } lore.add(Component.literal(text).withStyle(style -> style.withItalic(false))); } stack.set(DataComponents.LORE, new ItemLore(lore)); getContainer().setItem(slot, stack); }
    /**
     * Slot layout: 0 goes back, 4 shows page progress and the next goal, 8 explains observing.
     * Slots 10, 12, 14 and 16 show the first four recorded sites: paper when empty, a map when
     * documented, a spyglass when still a draft. The clue count comes from bitCount, so clues 3
     * shows 2. The remaining slots are 18 document, 20/22/24 interpretation choices, 27 export, 29
     * blueprint, 31 restore with its first missing requirement, 33 discard and 35 done.
     */
    private void refresh() { getContainer().clearContent(); OceanArchiveState.Record record = OceanArchiveService.record(owner); icon(0, Items.ARROW, text("navigation")); icon(4, Items.MAP, text("title"), text("progress", record.pages()), OceanArchiveService.next(owner)); icon(8, Items.SPYGLASS, text("observe"), text("controls")); for (int index = 0; index < 4; index++) { OceanArchiveState.Site site = index < record.sites().size() ? record.sites().get(index) : null; icon(10 + index * 2, site == null ? Items.PAPER : site.documented() ? Items.MAP : Items.SPYGLASS, site == null ? text("unknown") : text("kind." + site.kind()), site == null ? text("features") : text("entry", text("kind." + site.kind()), VoyageService.place(site.at()), Integer.bitCount(site.clues()), text(site.documented() ? "known" : "draft"))); } icon(18, Items.PAPER, text("document"), text("document_help")); for (int index = 0; index < 3; index++) icon(20 + index * 2, Items.BOOK, text("choice." + index), text("evidence")); icon(27, Items.WRITABLE_BOOK, text("export"), text("export_help")); icon(29, Items.PRISMARINE_BRICKS, text("blueprint"), text("plan")); icon(31, Items.LECTERN, text("restore"), text("restoration_cost"), anchor == null ? text("at_station") : OceanArchiveService.missing(owner, anchor)); icon(33, Items.STICK, text("discard"), text("discard_help")); icon(35, Items.BARRIER, Component.translatable("gui.done")); }
    /**
     * Only a left-button PICKUP acts, and super is never called, so no item can be moved. Slots
     * 20, 22 and 24 map to choices 0, 1 and 2 through (slot - 20) / 2. The redraw is skipped once
     * the owner has moved to another menu or closed this one, for example after slot 0 or 35.
     */
    @Override public void clicked(int slot, int button, ContainerInput mode, Player player) { if (!stillValid(player)) return; if (mode == ContainerInput.PICKUP && button == 0) switch (slot) { case 0 -> NavalService.open(owner); case 18 -> { if (anchor != null) OceanArchiveService.document(owner, anchor); else owner.sendSystemMessage(text("field")); } case 20, 22, 24 -> OceanArchiveService.interpret(owner, (slot - 20) / 2); case 27 -> OceanArchiveService.export(owner); case 29 -> owner.sendSystemMessage(text("plan")); case 31 -> { if (anchor != null) OceanArchiveService.restore(owner, anchor); else owner.sendSystemMessage(text("at_station")); } case 33 -> { if (anchor != null) OceanArchiveService.discard(owner, anchor); } case 35 -> owner.closeContainer(); default -> {} } if (owner.containerMenu == this) { refresh(); broadcastFullState(); } }
    /**
     * Without an anchor, access is checked at the owner's own position. With an anchor, the owner
     * must stay within the service's reach of that block.
     */
    @Override public boolean stillValid(Player player) { return player == owner && (anchor == null ? PetService.access(owner, owner.blockPosition()) : OceanArchiveService.access(owner, anchor)); }
    /**
     * Shift-click transfer is disabled by always returning an empty stack.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * This throttles the redraw to once per 20 ticks. A refresh at game time 100 sets next to 120,
     * so calls at 101 through 119 only sync.
     */
    @Override public void broadcastChanges() { if (owner != null && owner.level().getGameTime() >= next) { next = owner.level().getGameTime() + 20L; refresh(); } super.broadcastChanges(); }
}
