/*
 * Runs a three-row chest screen for one tailoring quote, letting its actor switch between the two
 * garment patterns and confirm. Slot 9 holds paper carrying the current pattern's fabric, yarn and
 * leather amounts as custom data, and slot 10 previews the garment. Closing by any route cancels
 * the quote through TextileService.
 */
package dev.braritec.rpg.industry.textile;

import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class TailoringMenu extends ChestMenu {
    /**
     * pattern is 0 or 1, and changes only by toggling as 1 - pattern.
     */
    private final TextileService.Quote quote; private int pattern;
    public TailoringMenu(int id,Inventory inventory,TextileService.Quote quote){super(FunctionMenus.forPlayer("tailoring",inventory.player),id,inventory,new SimpleContainer(27),3);this.quote=quote;refresh();}
    public TextileService.Quote quote(){return quote;}
    private void refresh(){var data=new CompoundTag();data.putInt("pattern",pattern);data.putInt("fabric",TextileService.fabric(quote,pattern));data.putInt("yarn",TextileService.yarn(quote,pattern));data.putInt("leather",quote.config().leather());var view=new ItemStack(Items.PAPER);view.set(DataComponents.CUSTOM_DATA,CustomData.of(data));getContainer().setItem(9,view);getContainer().setItem(10,new ItemStack(MillCatalog.item(TextileService.garment(pattern))));}
    @Override public boolean stillValid(Player p){return p==quote.actor()&&TextileService.valid(quote);}
    /**
     * Only a left-button pickup does anything: slot 18 toggles the pattern and resends the screen,
     * slot 19 closes the menu only when confirm succeeds, and slot 26 closes it. Super is never
     * called, so no item can be moved.
     */
    @Override public void clicked(int slot,int button,ContainerInput action,Player p){if(!stillValid(p)){quote.actor().closeContainer();return;}if(action==ContainerInput.PICKUP&&button==0){if(slot==18){pattern=1-pattern;refresh();broadcastFullState();}else if(slot==19){if(TextileService.confirm(quote,pattern))quote.actor().closeContainer();}else if(slot==26)quote.actor().closeContainer();}}
    /**
     * Runs on every close, including the one after a successful confirm.
     */
    @Override public void removed(Player p){TextileService.cancel(quote);super.removed(p);} @Override public ItemStack quickMoveStack(Player p,int i){return ItemStack.EMPTY;}
}
