// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: a list of trade offers.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        copy.addAll(this);
        return copy;
    }
}
