// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantContainer: the two payment slots and result slot of a trade.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantContainer extends SimpleContainer {
    private final Merchant merchant;
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        super(3);
        this.merchant = merchant;
    }

    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    public void setSelectionHint(int hint) {
        this.selectionHint = hint;
        updateSellItem();
    }

    public void updateSellItem() {
        activeOffer = null;
        ItemStack a = getItem(0), b = getItem(1);
        if (a.isEmpty()) {
            a = b;
            b = ItemStack.EMPTY;
        }
        MerchantOffers offers = merchant == null ? null : merchant.getOffers();
        if (!a.isEmpty() && offers != null) {
            for (int i = 0; i < offers.size(); i++) {
                MerchantOffer offer = offers.get((i + selectionHint) % offers.size());
                if (!offer.isOutOfStock() && offer.satisfiedBy(a, b)) {
                    activeOffer = offer;
                    break;
                }
            }
        }
        // The merchant is not told of the new result here, unlike Minecraft, which calls
        // notifyTradeUpdated after each update.
        super.setItem(2, activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        if (slot != 2) updateSellItem();
    }
}
