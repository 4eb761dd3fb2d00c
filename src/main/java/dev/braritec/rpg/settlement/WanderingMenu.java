/*
 * Shows a player a 27-slot chest screen of marked display icons, one for each caravan action in
 * WanderingService. The constructor fixes the owner, the trader and a destination that is computed
 * once. refresh rebuilds every icon from the player's saved record, clicked turns a left click on
 * an icon into a service call and then redraws, and broadcastChanges also redraws every 100 game
 * ticks. Closing the screen frees the trader for other players.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Chest-style caravan dialogue for one player and one wandering trader. */
public final class WanderingMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final WanderingTrader trader;
    /**
     * Computed once per screen, so the map icon, the news and the map purchase all share one
     * target; map checks it again before charging.
     */
    private final WanderingService.Destination destination;
    /**
     * Starts at zero, so the first broadcastChanges call refreshes at once.
     */
    private long refreshAt;

    public WanderingMenu(int id, Inventory inventory, ServerPlayer owner, WanderingTrader trader) {
        super(FunctionMenus.forPlayer("wandering", inventory.player), id, inventory, new SimpleContainer(27), 3);
        this.owner = owner;
        this.trader = trader;
        this.destination = WanderingService.destination(owner, trader);
        this.refresh();
    }

    /**
     * Reads the flag that icon writes into custom data; a stack without custom data reads as the
     * empty tag and gives false.
     */
    public static boolean isIcon(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBooleanOr("forest_caravan_control", false);
    }

    private static Component text(String key, Object... args) {
        return WanderingService.text(key, args);
    }

    /**
     * Each help component is first flattened to plain text for the owner, then split into grey,
     * non-italic lore lines.
     */
    private void icon(int slot, Item item, Component name, Component... help) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(value -> value.withItalic(false)));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_caravan_control", true));

        // Wrap help text into lore lines of at most 34 characters, preferring breaks at spaces.
        ArrayList<Component> lore = new ArrayList<>();
        for (Component part : help) for (String line : LibraryDocuments.plain(owner, part).split("\n")) {
            while (line.length() > 34) {
                // Cuts at the last space at or before index 34, unless that would leave under 12
                // characters (a missing space gives -1); in that case it hard-cuts at 34. A
                // 50-character line whose last such space is at index 30 gives a 30-character
                // line, then the 19 characters after the stripped space.
                int cut = line.lastIndexOf(' ', 34); if (cut < 12) cut = 34;
                lore.add(Component.literal(line.substring(0, cut)).withStyle(value ->
                        value.withItalic(false).withColor(0xAAAAAA)));
                line = line.substring(cut).stripLeading();
            }
            lore.add(Component.literal(line).withStyle(value -> value.withItalic(false).withColor(0xAAAAAA)));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        this.getContainer().setItem(slot, stack);
    }

    private void refresh() {
        WanderingState.Record record = WanderingService.record(this.owner);
        this.getContainer().clearContent();
        // Visited regions are counted as the set bits of the regions mask, so a player who has met
        // meadow and coast traders sees 2.
        this.icon(4, Items.LEAD, text("origin", WanderingService.region(WanderingVisit.region(this.trader))),
                text("progress", Integer.bitCount(record.regions()), record.completed()));
        // Shows accept when contract is -1 and deliver otherwise; the last help line becomes the
        // daily notice once lastClaim has reached today.
        this.icon(10, Items.PAPER, text(record.contract() < 0 ? "accept" : "deliver"),
                WanderingService.request(this.owner, this.trader), text("request_help"),
                text(record.lastClaim() >= WanderingService.day(this.owner) ? "daily" : "available"));
        this.icon(12, Items.MAP, text("map"), this.destination == null ? text("no_map") : text("destination",
                WanderingService.region(this.destination.region()), this.destination.pos().getX(), this.destination.pos().getZ()),
                text("map_cost"), text("map_scope"));
        this.icon(14, Items.WRITABLE_BOOK, text("news"), text("news_help"));
        this.icon(16, Items.BOOK, text("bulletin"), text("bulletin_help"));
        this.icon(18, Items.SHEARS, text("cancel"), text("cancel_help"));
        this.icon(22, Items.EMERALD, text("trade"), text("trade_help"));
        this.icon(26, Items.BARRIER, Component.translatable("gui.done"));
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        if (!this.stillValid(player)) return;
        if (type == ContainerInput.PICKUP && button == 0) {
            switch (slot) {
                case 10 -> {
                    if (WanderingService.record(this.owner).contract() < 0) WanderingService.accept(this.owner, this.trader);
                    else WanderingService.deliver(this.owner, this.trader);
                }
                case 12 -> WanderingService.map(this.owner, this.trader, this.destination);
                case 14 -> this.owner.sendSystemMessage(WanderingService.news(this.owner, this.trader, this.destination));
                case 16 -> WanderingService.bulletin(this.owner, this.trader, this.destination);
                case 18 -> WanderingService.cancel(this.owner, this.trader);
                case 22, 26 -> this.owner.closeContainer();
                default -> {
                }
            }
        }
        // Skipped when the action closed the screen; otherwise the icons are rebuilt and the full
        // state is resent so the result shows at once.
        if (this.owner.containerMenu == this) { this.refresh(); this.broadcastFullState(); }
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the owner passes, and the full access test runs again, so the screen stops
        // responding once the trader is over 6 blocks away or out of sight.
        return player == this.owner && WanderingService.access(this.owner, this.trader);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Frees the trader only if this player still holds it.
        if (this.trader.getTradingPlayer() == player) this.trader.setTradingPlayer(null);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Returning empty disables shift-click transfers.
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        if (this.owner != null && this.owner.level().getGameTime() >= this.refreshAt) {
            this.refreshAt = this.owner.level().getGameTime() + 100L;
            this.refresh();
        }
        super.broadcastChanges();
    }
}
