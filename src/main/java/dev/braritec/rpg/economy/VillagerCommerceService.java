/*
 * Links farmer villager offers that match one fixed trade spec to a shared stock held in
 * BasicCommerceState. mayTake is the check made before a trade and confirmTrade reserves one unit
 * afterwards. Any merchant or offer that is not managed passes mayTake and is ignored by
 * confirmTrade. An offer is recognised by comparing its items, counts, missing second cost and max
 * uses with the TRADE spec.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.BraritecRpgMod;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerCommerceService {
    /**
     * Every managed offer draws from this one trade entry, so only offers that match its spec
     * exactly are limited.
     */
    private static final BasicTrade TRADE = BasicTrade.BEETROOT;

    private VillagerCommerceService() {
    }

    public static void ensureOffer(Villager villager) {
        // Las recetas de fábrica permanecen intactas.
    }

    /**
     * Returns true for unmanaged offers or when there is no server, so those trades proceed as
     * normal. Otherwise the trade is allowed only while the shared stock, read at the overworld's
     * current game time, is above zero.
     */
    public static boolean mayTake(Merchant merchant, MerchantOffer offer, MinecraftServer server) {
        if (!isManaged(merchant, offer) || server == null) {
            return true;
        }
        long now = server.overworld().getGameTime();
        return BasicCommerceState.get(server).available(TRADE, now) > 0;
    }

    public static void confirmTrade(AbstractVillager merchant, MerchantOffer offer) {
        // Client-side calls return early, so only the server reserves stock.
        if (!isManaged(merchant, offer) || merchant.level().isClientSide()) {
            return;
        }
        MinecraftServer server = merchant.level().getServer();
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        // If the reservation fails after mayTake passed, the failure is only logged; the trade is
        // not reversed here.
        if (!BasicCommerceState.get(server).reserve(TRADE, now)) {
            BraritecRpgMod.LOGGER.error("Oferta global de aldeano confirmada sin stock: {}", TRADE.id());
        }
    }

    /**
     * An offer is managed only when the merchant is a Villager with the farmer profession and the
     * offer matches the spec; other merchants never match.
     */
    static boolean isManaged(Merchant merchant, MerchantOffer offer) {
        return merchant instanceof Villager villager
                && villager.getVillagerData().profession().is(VillagerProfession.FARMER)
                && isManagedOffer(offer);
    }

    /**
     * A null offer is never managed.
     */
    static boolean isManagedOffer(MerchantOffer offer) {
        return offer != null && matchesSpec(
                offer.getBaseCostA().getItem(),
                offer.getItemCostA().count(),
                offer.getItemCostB().isPresent(),
                offer.getResult().getItem(),
                offer.getResult().getCount(),
                offer.getMaxUses()
        );
    }

    static boolean matchesSpec(
            Item input,
            int inputCount,
            boolean hasSecondCost,
            Item output,
            int outputCount,
            int maxUses
    ) {
        // Items are compared by identity. Any second cost rules the offer out, and max uses must
        // equal the stock per cycle.
        return input == TRADE.input()
                && inputCount == TRADE.inputCount()
                && !hasSecondCost
                && output == TRADE.output()
                && outputCount == TRADE.outputCount()
                && maxUses == TRADE.stockPerCycle();
    }
}
