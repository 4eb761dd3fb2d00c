/*
 * Builds a 36-slot chest screen for one player at a ship helm or aboard a live ship. The icons
 * depend on the mode: no ship yet, the player's own wrecked ship, or a ship afloat. refresh
 * rebuilds every icon from current state, and clicked sends a left pickup on a slot to
 * ShipService, NavalService or ShipGangplanks and then refreshes. After formTransport, direct
 * clicks are ignored and only formAction can drive clicked, through the formDispatch flag.
 * broadcastChanges closes the screen once stillValid fails, and otherwise rebuilds the icons at
 * most once every 20 game ticks.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.TransportAdvice;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A 4-row chest menu over its own 36-slot SimpleContainer, so the player inventory slots follow
 * slot 35.
 */
public final class ShipMenu extends ChestMenu implements NavalForms.Controller {
    private final ServerPlayer owner;
    private final BlockPos helm;
    /**
     * Null means helm inspection mode with no launched ship, and every branch below checks it
     * first.
     */
    private final ShipService.Live ship;
    /**
     * Set by a slot 25 preview and consumed by slot 26; clicking any other slot or closing the
     * screen drops it, so a stale quote cannot be confirmed later.
     */
    private ShipGangplanks.Quote gangQuote;
    private boolean formOnly;
    /**
     * True only while formAction is inside its call to clicked, and reset in a finally block so an
     * exception cannot leave direct clicks open.
     */
    private boolean formDispatch;
    /**
     * Game time at or after which broadcastChanges rebuilds the icons; it starts at 0, so the
     * first broadcast always refreshes.
     */
    private long refreshAt;

    // Only clicks dispatched through formAction are accepted from now on.
    void formTransport() {
        this.formOnly = true;
    }

    @Override
    public ChestMenu menu() {
        return this;
    }

    @Override
    public ServerPlayer player() {
        return this.owner;
    }

    @Override
    public String purpose() {
        return "ship";
    }

    @Override
    public void refreshForm() {
        this.refresh();
    }

    /**
     * Lists exactly the slots refresh fills with actionable icons, and formAction and wreck clicks
     * are checked against it. For example, an afloat ship with no quote and no level-4 permit
     * gives {0, 11, 13, 15, 22, 23, 25, 35}; slot 24 is never listed.
     */
    @Override
    public Set<Integer> formActions() {
        if(this.ship == null) return Set.of(0, 22, 35);
        if(this.salvage()) {
            var set = new HashSet<Integer>(Set.of(0, 22, 35));
            if(!this.ship.ship.gangplank().isEmpty()) set.add(25);
            if(this.gangQuote != null) set.add(26);
            return Set.copyOf(set);
        }
        var set = new HashSet<Integer>(Set.of(0, 11, 13, 15, 22, 23, 25, 35));
        if(this.gangQuote != null) set.add(26);
        // The permit check sits in the loop condition, so without level 4 no cargo slot is added;
        // with cargoCount 3 it adds 27, 28 and 29.
        for (var index = 0; this.ship.ship.permits(this.owner.getUUID(), 4)
                && index < ShipService.cargoCount(this.ship.ship); index++) set.add(27 + index);
        return Set.copyOf(set);
    }

    @Override
    public void formAction(int slot) {
        // Rejects the dispatch unless form mode is on, this menu is the one the player has open,
        // the menu is still valid and the slot is listed.
        if(!this.formOnly || this.owner.containerMenu != this || !this.stillValid(this.owner)
                || !this.formActions().contains(slot)) return;
        this.formDispatch = true;
        try {
            this.clicked(slot, 0, ContainerInput.PICKUP, this.owner);
        } finally {
            this.formDispatch = false;
        }
    }

    public ServerPlayer owner() { return this.owner; }
    public ShipService.Live vessel() { return this.ship; }
    /**
     * True only for a ship in phase WRECK whose owner is this menu's player.
     */
    private boolean salvage() { return this.ship != null && this.ship.ship.phase.equals("WRECK")
            && this.ship.ship.owner.equals(this.owner.getUUID()); }

    public ShipMenu(int id, Inventory inv, ServerPlayer owner, BlockPos helm, ShipService.Live ship) {
        super(FunctionMenus.forPlayer("ship", inv.player), id, inv, new SimpleContainer(36), 4);
        this.owner = owner;
        this.helm = helm;
        this.ship = ship;
        // Fills the icons at once so the first sync already shows them.
        this.refresh();
    }

    private void icon(int slot, Item item, String key, Object... args) {
        var stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, ShipService.text(key, args));
        this.getContainer().setItem(slot, stack);
    }

    /**
     * Adds lore to the stack that icon placed, so icon must run first for the slot. Each
     * newline-separated paragraph is wrapped to 46 characters, cutting at the last space at or
     * before index 46. When that space is before index 8, or there is none (-1), the line is
     * hard-cut at 46. A 60-character line with its last such space at 40 gives a 40-character
     * line, and the remainder, with leading spaces stripped, continues on the next line.
     */
    private void help(int slot, String key, Object... args) {
        var stack = this.getContainer().getItem(slot);
        var lore = new ArrayList<Component>();
        var description = LibraryDocuments.plain(this.owner, ShipService.text(key, args));
        for(var paragraph : description.split("\n")) {
            var line = paragraph;
            while(line.length() > 46) {
                var cut = line.lastIndexOf(' ', 46);
                if(cut < 8) cut = 46;
                lore.add(Component.literal(line.substring(0, cut))
                        .withStyle(value -> value.withItalic(false).withColor(0xAAAAAA)));
                line = line.substring(cut).stripLeading();
            }
            lore.add(Component.literal(line).withStyle(value -> value.withItalic(false).withColor(0xAAAAAA)));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
    }

    private void refresh() {
        // Clearing first stops icons from an earlier mode or permission, such as cargo chests,
        // from lingering.
        this.getContainer().clearContent();
        this.icon(0, Items.OAK_BOAT, "naval");
        this.icon(4, Items.CARTOGRAPHY_TABLE, "title");
        var cover = new CompoundTag();
        cover.putBoolean("forest_ship_menu", true);
        this.getContainer().getItem(4).set(DataComponents.CUSTOM_DATA, CustomData.of(cover));
        if(this.ship == null) {
            var inspection = ShipService.inspect(this.owner, this.helm);
            this.icon(11, Items.OAK_PLANKS, "inspect", inspection.cells().size(), inspection.seats().size(),
                    ShipService.text("keel." + inspection.tier()));
            this.help(11, inspection.ready() ? "ready" : inspection.problem());
            // Replaces the wrapped help just set on slot 11 with a single TransportAdvice line for
            // the same key.
            this.getContainer().getItem(11).set(DataComponents.LORE, new ItemLore(List.of(TransportAdvice.observed(
                    inspection.ready() ? "ready" : inspection.problem(),
                    ShipService.text(inspection.ready() ? "ready" : inspection.problem())).document())));
            this.icon(13, Items.CARPET.pick(DyeColor.WHITE), "seats");
            this.help(13, "seats_help");
            this.icon(15, Items.COPPER_BLOCK.weathering().unaffected(), "upgrades");
            this.help(15, "upgrades_help");
            this.icon(22, Items.OAK_BOAT, "launch");
            this.help(22, "build_help");
        } else if(this.salvage()) {
            this.icon(13, Items.OAK_PLANKS, "wreck");
            this.help(13, "wreck_salvage_help");
            this.icon(22, Items.CARTOGRAPHY_TABLE, "dock");
            this.help(22, "wreck_salvage_help");
            if(!this.ship.ship.gangplank().isEmpty()) {
                this.icon(25, Items.OAK_SLAB, "gang_stow"); this.help(25, "gang_help");
            }
            // A wreck shows only the return variant of the confirm icon, whatever the quote holds.
            if(this.gangQuote != null) { this.icon(26, Items.DYE.pick(DyeColor.LIME), "gang_confirm_return"); this.help(26, "gang_help"); }
        } else {
            this.icon(11, Items.OAK_BOAT, "pilot"); this.help(11, "controls");
            this.icon(13, Items.CARPET.pick(DyeColor.WHITE), "board"); this.help(13, "passenger");
            this.icon(15, Items.LEAD, "anchor"); this.help(15, "anchor_help");
            this.icon(22, Items.CARTOGRAPHY_TABLE, "dock"); this.help(22, "dock_help");
            this.icon(23, Items.LEATHER_BOOTS, "deck_walk"); this.help(23, "deck_walk_help");
            this.icon(25, Items.OAK_SLAB, this.ship.ship.gangplank().isEmpty() ? "gang_deploy"
                    : "gang_stow"); this.help(25, "gang_help");
            if(this.gangQuote != null) {
                this.icon(26, Items.DYE.pick(DyeColor.LIME), this.gangQuote.retract()
                        ? "gang_confirm_return" : "gang_confirm_cost");
                this.help(26, "gang_help");
            }
            this.icon(24, Items.PLAYER_HEAD, "crew_title");
            this.help(24, "crew_help");
            for(var index = 0; this.ship.ship.permits(this.owner.getUUID(), 4)
                    && index < ShipService.cargoCount(this.ship.ship); index++) this.icon(27 + index, Items.CHEST,
                    "cargo_title", index + 1);
        }
        // The title lore holds the stopped-state advice and the cycle line; the cargo summary is
        // added only for level-4 permits.
        if(this.ship != null) {
            var lore = new ArrayList<Component>(); lore.add(TransportAdvice
                    .observed(this.ship.stopped, ShipService.text(this.ship.stopped)).document());
            lore.add(Component.translatable("identity.braritec_rpg.transport.ship_cycle"));
            if(this.ship.ship.permits(this.owner.getUUID(), 4)) {
                var items = 0; var stacks = 0;
                // Each stored cell with block data is loaded from a copy of its tag, and only the
                // ones that load as a Container are counted. A chest holding 64 and 10 items adds
                // 74 to items and 2 to stacks.
                for (var cell : this.ship.ship.allCells()) {
                    if(cell.data().isEmpty()) continue;
                    var blockEntity = BlockEntity.loadStatic(cell.local(), ShipService.decode(cell.state()),
                            cell.data().copy(), this.owner.level().registryAccess());
                    if(!(blockEntity instanceof Container cargo)) continue;
                    for(var index = 0; index < cargo.getContainerSize(); index++) {
                        var item = cargo.getItem(index);
                        if(!item.isEmpty()) { items += item.getCount(); stacks++; }
                    }
                }
                lore.add(Component.translatable("identity.braritec_rpg.transport.ship_cargo",
                        items, stacks));
            }
            this.getContainer().getItem(4).set(DataComponents.LORE, new ItemLore(lore));
        }
        this.icon(18, Items.BOOK, "help"); this.help(18, "rules");
        this.icon(35, Items.BARRIER, "close");
    }

    @Override
    public void clicked(int slot, int button, ContainerInput clickType, Player player) {
        // In form mode a direct client click returns without a resync; only formAction's dispatch
        // gets past this line.
        if(this.formOnly && !this.formDispatch) return;
        // Any other button or click type is undone on the client by resending the full state.
        if(!this.stillValid(player) || button != 0 || clickType != ContainerInput.PICKUP) { this.broadcastFullState(); return; }
        // On a wreck, slots outside formActions are refused even outside form mode.
        if(this.ship != null && this.ship.ship.phase.equals("WRECK") && !this.formActions().contains(slot)) {
            this.broadcastFullState();
            return;
        }
        // Any slot but the preview and confirm slots drops the pending quote.
        if(slot != 25 && slot != 26) this.gangQuote = null;
        switch(slot) {
            case 0 -> NavalService.open(this.owner);
            // With no ship, slot 11 just re-runs the helm inspection through refresh.
            case 11 -> { if(this.ship != null) ShipService.board(this.owner, this.ship, true); else this.refresh(); }
            case 13 -> { if(this.ship != null) ShipService.board(this.owner, this.ship, false); }
            case 15 -> { if(this.ship != null) ShipService.anchor(this.owner, this.ship); }
            case 22 -> { if(this.ship == null) ShipService.launch(this.owner, this.helm); else ShipService.dock(this.owner, this.ship); }
            case 23 -> { if(this.ship != null) ShipService.walk(this.owner, this.ship); }
            case 24 -> this.owner.sendSystemMessage(ShipService.text("crew_help"));
            case 25 -> this.gangQuote = ShipGangplanks.preview(this.owner, this);
            case 26 -> {
                // The quote is taken and cleared before confirming, so a failed confirm cannot be
                // retried with it; failure shows the gang_changed overlay.
                var quote = this.gangQuote; this.gangQuote = null;
                if(!ShipGangplanks.confirm(this.owner, quote))
                    this.owner.sendOverlayMessage(ShipService.text("gang_changed"));
            }
            case 35 -> this.owner.closeContainer();
            default -> { if(this.ship != null && slot >= 27 && slot < 35) ShipService.cargo(this.owner, this.ship, slot - 27); }
        }
        // Actions such as slot 0 or closing may replace the open menu, and only a menu still shown
        // is refreshed and resynced.
        if(this.owner.containerMenu == this) {
            this.refresh(); this.broadcastFullState();
        }
    }

    @Override
    public void broadcastChanges() {
        if(this.owner != null && !this.stillValid(this.owner)) { this.owner.closeContainer(); return; }
        // Throttles rebuilds: at game time 100 the next one waits until 120.
        if(this.owner != null && this.owner.level().getGameTime() >= this.refreshAt) {
            this.refreshAt = this.owner.level().getGameTime() + 20L;
            this.refresh();
        }
        super.broadcastChanges();
    }
    @Override
    public boolean stillValid(Player player) {
        // Without a ship, the player must be within 8 blocks (squared distance 64) of the helm
        // centre, or the helm is null. With a ship, the root must exist, the permit level must be
        // at least 1, the ship must be afloat or the player's wreck, and the player must share its
        // level and be in ShipService range.
        return player == this.owner && this.owner.isAlive() && !this.owner.isSpectator()
                && !AccountRuntime.blocked(this.owner) && (this.ship == null ? this.helm == null
                || this.helm.distToCenterSqr(this.owner.position()) <= 64.0 : !this.ship.root.isRemoved()
                && this.ship.ship.permits(this.owner.getUUID(), 1) && (this.ship.ship.phase.equals("AFLOAT")
                || this.salvage()) && this.owner.level() == this.ship.root.level() && ShipService.inRange(this.owner, this.ship));
    }
    @Override public void removed(Player player) { this.gangQuote = null; super.removed(player); }
    /**
     * Shift-click moves nothing, so icons cannot be pulled into the inventory.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
