// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: a trader with its offers, inventory and trading player.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Merchant {
    protected MerchantOffers offers;
    private Player tradingPlayer;
    private SimpleContainer inventory = new SimpleContainer(8);

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /** The trader's offers, made on the server when first asked for (updateTrades). */
    public MerchantOffers getOffers() {
        // Gives an empty list on the client, where Minecraft throws IllegalStateException.
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player value) {
        this.tradingPlayer = value;
    }

    public void openTradingScreen(Player player, Component title, int level) {
        Merchant.super.openTradingScreen(player, title, level);
    }

    public void overrideOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    public void notifyTrade(MerchantOffer offer) {
        // Only counts the use, while Minecraft also rewards trade experience and fires the trade
        // trigger.
        offer.increaseUses();
    }

    public void notifyTradeUpdated(ItemStack stack) {
    }

    public int getVillagerXp() {
        return 0;
    }

    public void overrideXp(int xp) {
    }

    public boolean showProgressBar() {
        return true;
    }

    public SoundEvent getNotifyTradeSound() {
        // Null here, where Minecraft returns the villager yes sound.
        return null;
    }

    public boolean isClientSide() {
        return level().isClientSide();
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    protected abstract void updateTrades(ServerLevel level);

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Offers are not saved here, unlike Minecraft, so updateTrades rebuilds them after
        // loading.
        output.store("Inventory", ItemStack.OPTIONAL_CODEC.listOf(), inventory.getItems().stream().filter(stack -> !stack.isEmpty()).toList());
    }

    /** The trader's inventory as the game writes it: a list of stacks ({Inventory:[{id:"minecraft:bread",count:3}]}). */
    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.clearContent();
        input.read("Inventory", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(stacks -> stacks.forEach(inventory::addItem));
    }
}
