// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: the trading menu over a merchant's offers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    public MerchantMenu(int containerId, Inventory inventory) {
        // With no merchant, getOffers is empty and stillValid is false, whereas Minecraft's
        // two-argument constructor uses a client-side merchant.
        this(containerId, inventory, null);
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(inventory.player, trader, tradeContainer, 2, 220, 37));
        addStandardInventorySlots(inventory, 108, 84);
    }

    public MerchantOffers getOffers() {
        return trader == null ? new MerchantOffers() : trader.getOffers();
    }

    public void setSelectionHint(int hint) {
        tradeContainer.setSelectionHint(hint);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Shift-clicking an inventory stack fills the payment slots here; Minecraft moves it
        // between main inventory and hotbar instead.
        if (index < 3 ? !moveItemStackTo(stack, 3, slots.size(), true) : !moveItemStackTo(stack, 0, 2, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == 2) slot.onTake(player, stack);
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader != null && trader.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (trader != null) trader.setTradingPlayer(null);
        // The result slot only shows the offer's result: the player gets back what it put in the payment slots.
        tradeContainer.removeItemNoUpdate(2);
        clearContainer(player, tradeContainer);
    }
}
