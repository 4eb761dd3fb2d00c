/*
 * Shows one player's echo investigation as a four-row chest of icons that cannot be moved, and
 * turns left clicks on chosen slots into EchoService calls. The icons are rebuilt from the
 * player's folio when the menu opens, after each click while it stays open, and at most once per
 * second from broadcastChanges. Access stays tied to one player and one sensor position, which
 * EchoService.desk checks.
 */
package dev.braritec.rpg.industry.echo;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class EchoMenu extends ChestMenu {
	/**
	 * next holds the game time of the next timed refresh; it starts at zero, so the first
	 * broadcastChanges refreshes at once.
	 */
	private final ServerPlayer owner; private final BlockPos at; private long next;
	/**
	 * owner and at must be set before refresh(), because icon text is resolved for owner; 36 slots
	 * fill four rows of nine.
	 */
	public EchoMenu(int id, Inventory inv, ServerPlayer p, BlockPos q){super(FunctionMenus.forPlayer("echo", inv.player), id, inv, new SimpleContainer(36), 4);owner=p;at=q.immutable();refresh();}
	/**
	 * Recognises stacks built by icon through their custom-data flag; a stack without custom data
	 * is not an icon.
	 */
	public static boolean isIcon(ItemStack s){return s.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getBooleanOr("forest_echo_control",false);}
	private static Component t(String k,Object...a){return EchoService.text(k,a);}
	// Lore lines are wrapped at 34 characters, preferring a space unless it would leave a very short line.
	private void icon(int slot,net.minecraft.world.item.Item item,Component title,Component...help){ItemStack s=new ItemStack(item);s.set(DataComponents.CUSTOM_NAME,title.copy().withStyle(v->v.withItalic(false)));CustomData.update(DataComponents.CUSTOM_DATA,s,n->n.putBoolean("forest_echo_control",true));ArrayList<Component>lines=new ArrayList<>();for(Component d:help){String h=LibraryDocuments.plain(owner,d);while(h.length()>34){int cut=h.lastIndexOf(' ',34);if(cut<12)cut=34;lines.add(Component.literal(h.substring(0,cut)).withStyle(v->v.withItalic(false)));h=h.substring(cut).stripLeading();}lines.add(Component.literal(h).withStyle(v->v.withItalic(false)));}s.set(DataComponents.LORE,new ItemLore(lines));getContainer().setItem(slot,s);}    
	/**
	 * Layout: slot 4 summary, 9–12 the four clue bits, 14–16 the three sample kinds, 19/21/23/25
	 * the four modes, 27 copy, 31 stop, 35 done; bit i of clues or traces picks known or missing.
	 */
	private void refresh(){var f=EchoService.folio(owner);icon(4,Items.BOOK,t("title"),t("summary",Integer.bitCount(f.clues()),Integer.bitCount(f.traces()),Integer.bitCount(f.solved())),t("danger"));for(int i=0;i<4;i++)icon(9+i,Items.SPYGLASS,t("evidence."+i),t((f.clues()&1<<i)!=0?"known":"missing"),t("hint."+i));for(int i=0;i<3;i++)icon(14+i,Items.PAPER,t("sample."+i),t((f.traces()&1<<i)!=0?"known":"missing"),t("source."+i));net.minecraft.world.item.Item[]modes={Items.SCULK_SENSOR,Items.COMPASS,Items.CALIBRATED_SCULK_SENSOR,Items.AMETHYST_SHARD};for(int i=0;i<4;i++)icon(19+i*2,modes[i],t("mode."+i),t("requires."+i),t("instructions."+i));icon(27,Items.WRITABLE_BOOK,t("copy"),t("copy_help"));icon(31,Items.BARRIER,t("stop"),t("stop_help"));icon(35,Items.BOOK,Component.translatable("gui.done"));}
	/**
	 * super.clicked is never called, so icons cannot be taken. Only plain left clicks act: slot 23
	 * gives mode (23-19)/2 = 2, while slot 20 fails the even-offset test. A mode that starts
	 * closes the menu.
	 */
	@Override public void clicked(int slot,int button,ContainerInput input,Player p){if(!stillValid(p))return;if(input==ContainerInput.PICKUP&&button==0){if(slot>=19&&slot<=25&&(slot-19)%2==0){if(EchoService.start(owner,at,(slot-19)/2))owner.closeContainer();}else if(slot==27)EchoService.copy(owner,at);else if(slot==31)EchoService.cancel(owner);else if(slot==35)owner.closeContainer();}if(owner.containerMenu==this){refresh();broadcastFullState();}}
	/**
	 * owner is null until the constructor body assigns it, so the check is needed before reading
	 * its level.
	 */
	@Override public void broadcastChanges(){if(owner!=null&&owner.level().getGameTime()>=next){next=owner.level().getGameTime()+20L;refresh();}super.broadcastChanges();}
	@Override public boolean stillValid(Player p){return p==owner&&EchoService.desk(owner,at);}
	/**
	 * Returning an empty stack makes shift-click transfer do nothing.
	 */
	@Override public ItemStack quickMoveStack(Player p,int slot){return ItemStack.EMPTY;}
}
