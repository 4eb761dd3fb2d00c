// Stand-in for Minecraft's net.minecraft.world.item.trading.Merchant: a trader with offers and a trading player.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void setTradingPlayer(Player player);

    Player getTradingPlayer();

    MerchantOffers getOffers();

    void overrideOffers(MerchantOffers offers);

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    int getVillagerXp();

    void overrideXp(int xp);

    boolean showProgressBar();

    SoundEvent getNotifyTradeSound();

    boolean isClientSide();

    default boolean stillValid(Player player) {
        return getTradingPlayer() == player;
    }

    default void playSound() {
    }

    /**
     * Unlike Minecraft, this stub never sends the offers, level or experience to the player after
     * opening the menu, so the level argument goes unused.
     */
    default void openTradingScreen(Player player, Component name, int level) {
        setTradingPlayer(player);
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MerchantMenu(id, inventory, this), name));
    }
}
