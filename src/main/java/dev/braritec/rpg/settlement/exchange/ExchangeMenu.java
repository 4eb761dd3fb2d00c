/*
 * Shows one side of a two-player exchange as a six-row chest whose 54 slots are drawn entirely by
 * the server from the shared session. The top-level view lists both players' offers, with confirm,
 * cancel and status icons. Right-clicking an item that holds other items opens a paged, nestable
 * inspection view. Every click is handled here and answered with a full state resend, so the
 * client never moves items itself. Closing the menu cancels the session unless it is opening or
 * already closed.
 */
package dev.braritec.rpg.settlement.exchange;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;

public final class ExchangeMenu extends ChestMenu {
    public final PlayerExchange.Session session;
    private final ServerPlayer viewer;
    /**
     * Two three-by-three grids in rows one to three; offer i is drawn at index i, the viewer's on
     * the left and the other player's on the right.
     */
    private static final int[] LEFT = {9,10,11,18,19,20,27,28,29};
    private static final int[] RIGHT = {13,14,15,22,23,24,31,32,33};
    /**
     * Stack of copied container items under inspection, deepest last. Empty means the trade view
     * is shown. Depth stops at 8.
     */
    private final List<ItemStack> path = new ArrayList<>();
    /**
     * shownRevision is the session revision last drawn; a mismatch makes refresh drop any
     * inspection.
     */
    private int page, shownRevision;
    public boolean formInspectable(int slot){return slot>=0&&slot<54&&path.size()<8&&!contents(getContainer().getItem(slot)).isEmpty();}
    public boolean formInspecting(){return !path.isEmpty();}
    /**
     * While inspecting, only previous, back and next act. Otherwise confirm, cancel and the left
     * slots that currently hold an offer act.
     */
    public boolean formActionable(int slot){if(!path.isEmpty())return slot==45||slot==49||slot==53;if(slot==45||slot==49)return true;for(int i=0;i<LEFT.length&&i<session.offers(viewer).size();i++)if(slot==LEFT[i])return true;return false;}
    public ExchangeMenu(int id, Inventory inv, ServerPlayer p, PlayerExchange.Session s){super(FunctionMenus.forPlayer("exchange",inv.player),id,inv,new SimpleContainer(54),6);viewer=p;session=s;refresh();}
    private static Component t(String key,Object...args){return PlayerExchange.text(key,args);}
    private static ItemStack icon(Item item,Component title,Component...lines){ItemStack s=new ItemStack(item);s.set(DataComponents.CUSTOM_NAME,title);s.set(DataComponents.LORE,new ItemLore(List.of(lines)));return s;}
    /**
     * Rounds the page count up at 45 per page: 100 items give (100+44)/45 = 3. The custom data
     * marks this stack as the inspection back button.
     */
    private ItemStack back(){ItemStack s=icon(Items.BARRIER,t("back"),t("inspection"));CompoundTag tag=new CompoundTag();tag.putBoolean("forest_exchange_inspecting",true);tag.putInt("forest_exchange_page",page);tag.putInt("forest_exchange_pages",path.isEmpty()?1:Math.max(1,(contents(path.getLast()).size()+44)/45));s.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));return s;}
    /**
     * Gathers container and bundle contents as new stacks. An empty result is what makes an item
     * non-inspectable.
     */
    private static List<ItemStack> contents(ItemStack s){ArrayList<ItemStack> out=new ArrayList<>();ItemContainerContents c=s.get(DataComponents.CONTAINER);if(c!=null)c.nonEmptyItems().forEach(v->out.add(v.create()));BundleContents b=s.get(DataComponents.BUNDLE_CONTENTS);if(b!=null)b.items().forEach(v->out.add(v.create()));return out;}
    /**
     * A new revision resets inspection first, so changed offers never show stale contents. The
     * page is clamped here, so clicks may step past either end: 100 items allow pages 0 to 2.
     */
    public void refresh(){if(shownRevision!=session.revision){path.clear();page=0;shownRevision=session.revision;}getContainer().clearContent();if(!path.isEmpty()){ItemStack item=path.getLast();List<ItemStack> content=contents(item);page=Math.clamp(page,0,Math.max(0,(content.size()-1)/45));for(int i=0;i<45&&page*45+i<content.size();i++)getContainer().setItem(i,content.get(page*45+i).copy());getContainer().setItem(45,icon(Items.ARROW,t("previous")));getContainer().setItem(49,back());getContainer().setItem(53,icon(Items.ARROW,t("next"),item.getHoverName(),t("page",page+1)));super.broadcastChanges();return;}getContainer().setItem(0,icon(Items.PAPER,t("yours",viewer.getGameProfile().name()),t("select_help")));getContainer().setItem(8,icon(Items.PAPER,t("theirs",session.other(viewer).getGameProfile().name()),t("inspect_help")));getContainer().setItem(4,icon(Items.BOOK,t("revision",session.revision),session.status,t("change_clears"),t("preserved"),t("close_cancels")));for(int i=0;i<session.offers(viewer).size();i++)getContainer().setItem(LEFT[i],session.offers(viewer).get(i).item().copy());for(int i=0;i<session.offers(session.other(viewer)).size();i++)getContainer().setItem(RIGHT[i],session.offers(session.other(viewer)).get(i).item().copy());getContainer().setItem(45,icon(session.accepted(viewer)?Items.DYE.pick(DyeColor.LIME):Items.EMERALD,t(session.accepted(viewer)?"confirmed":"confirm"),t("no_space"),t("no_fee")));getContainer().setItem(49,icon(Items.BARRIER,t("cancel"),t("in_inventory")));getContainer().setItem(53,icon(session.accepted(session.other(viewer))?Items.DYE.pick(DyeColor.LIME):Items.DYE.pick(DyeColor.GRAY),t(session.accepted(session.other(viewer))?"other_confirmed":"other_waiting")));super.broadcastChanges();}
    /**
     * A wrong player, an invalid session, or any input other than a plain left or right pickup is
     * answered only with a resend, which undoes the client's guess. Slots 54 and up are the
     * viewer's own inventory, mapped to inventory indices for selection. Confirm needs a left
     * click, and inspecting needs a right click. The final resend is skipped when cancelling has
     * already replaced the open menu.
     */
    @Override public void clicked(int slot,int button,ContainerInput input,Player actor){if(actor!=viewer||!stillValid(actor)||input!=ContainerInput.PICKUP||button<0||button>1){broadcastFullState();return;}if(!session.unchanged()){broadcastFullState();return;}if(!path.isEmpty()){if(slot==49){path.removeLast();page=0;}else if(slot==45)page--;else if(slot==53)page++;else if(slot>=0&&slot<45&&path.size()<8){ItemStack selected=getContainer().getItem(slot);if(!contents(selected).isEmpty()){path.add(selected.copy());page=0;}}refresh();broadcastFullState();return;}if(slot>=54&&slot<slots.size())session.select(viewer,slots.get(slot).getContainerSlot());else if(slot==49)PlayerExchange.cancel(session,t("cancelled"));else if(slot==45&&button==0)session.confirm(viewer);else if(slot>=0&&slot<54){ItemStack stack=getContainer().getItem(slot);if(button==1&&!contents(stack).isEmpty()){path.add(stack.copy());page=0;refresh();}else if(button==0)for(int i=0;i<LEFT.length;i++)if(slot==LEFT[i]&&i<session.offers(viewer).size()){session.select(viewer,session.offers(viewer).get(i).slot());break;}}if(viewer.containerMenu==this)broadcastFullState();}
    @Override public boolean clickMenuButton(Player p,int b){return false;}
    /**
     * Returning empty makes shift-click move nothing.
     */
    @Override public ItemStack quickMoveStack(Player p,int slot){return ItemStack.EMPTY;}
    @Override public boolean stillValid(Player p){return p==viewer&&session.valid();}
    /**
     * Skips the cancel while the session is opening or already closed, so reopening or finishing a
     * trade does not cancel it.
     */
    @Override public void removed(Player p){super.removed(p);if(!session.opening&&!session.closed)PlayerExchange.cancel(session,t("cancelled_retained"));}
}
