/*
 * A five-row chest-style menu, served to one player at one station position, whose 45 slots hold
 * only generated icons. refresh rebuilds every icon from PaleService data for that player. It runs
 * on construction, after each click while this menu stays open, and at most once per 20 game ticks
 * from broadcastChanges. Left-clicks on fixed slots start a mode, craft a design, cancel or close.
 * Shift-moving is disabled, and the menu stays valid only for the same player while
 * PaleService.desk accepts the station.
 */
package dev.braritec.rpg.industry.pale;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class PaleMenu extends ChestMenu {
    private final ServerPlayer player;
    private final BlockPos station;
    /**
     * Game time at or after which the next periodic refresh runs; it starts at 0, so the first
     * broadcastChanges refreshes.
     */
    private long next;
    public PaleMenu(final int syncId,final Inventory inventory,final ServerPlayer player,final BlockPos station){
        // A 45-slot container is exactly 5 rows of 9.
        super(FunctionMenus.forPlayer("pale",inventory.player),syncId,inventory,new SimpleContainer(45),5);
        this.player=player;
        // Stored as an immutable copy so later changes to the caller's position cannot move the
        // station.
        this.station=station.immutable();
        refresh();
    }
    /**
     * Recognises stacks carrying the marker tag that icon writes; a stack with no custom data
     * reads as false.
     */
    public static boolean isIcon(final ItemStack stack){return stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getBooleanOr("forest_pale_control",false);}
    /**
     * Builds a non-italic named stack with the marker tag and wrapped lore, overwriting whatever
     * the slot held.
     */
    private void icon(final int slot,final Item item,final Component name,final Component... lore){
        final ItemStack stack=new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME,name.copy().withStyle(s->s.withItalic(false)));
        CustomData.update(DataComponents.CUSTOM_DATA,stack,tag->tag.putBoolean("forest_pale_control",true));
        final List<Component> lines=new ArrayList<>();
        for(final Component source:lore){
            // Wrap lore text at 34 characters, preferring a space after the 12th.
            var entry=LibraryDocuments.plain(player,source);
            while(entry.length()>34){
                // lastIndexOf searches backwards from index 34, so a line holds at most 34
                // characters. With spaces only at 5 and 20 the cut is at 20; with only the space
                // at 5, or none (-1), it is a hard cut at 34.
                int cut=entry.lastIndexOf(' ',34); if(cut<12) cut=34;
                lines.add(Component.literal(entry.substring(0,cut)).withStyle(s->s.withItalic(false)));
                // The space at the cut is dropped by stripLeading, so the next line does not begin
                // with a blank.
                entry=entry.substring(cut).stripLeading();
            }
            lines.add(Component.literal(entry).withStyle(s->s.withItalic(false)));
        }
        stack.set(DataComponents.LORE,new ItemLore(lines));
        getContainer().setItem(slot,stack);
    }
    private static Component t(final String key,final Object... value){return PaleService.text(key,value);}
    private void refresh(){
        final PaleState.Record data=PaleService.record(player);
        icon(4,Items.BOOK,t("title"),PaleService.journal(player),t("danger"));
        // Clue icons sit at slots 10, 12, 14 and 16, and bit i of clues decides known or unknown.
        for(int i=0;i<4;i++) icon(10+i*2,Items.SPYGLASS,t("clue."+i),t((data.clues()&(1<<i))!=0?"known":"unknown"));
        icon(19,Items.CREAKING_HEART,t("watch"),t("instructions.0"));
        icon(25,Items.PALE_MOSS_BLOCK,t("route"),t("instructions.1"));
        final Item[] offerings={Items.HONEYCOMB,Items.GLASS_BOTTLE,Items.AMETHYST_SHARD};
        // Ceremony icons sit at slots 29, 31 and 33, using instructions 2 to 4 and bit i of
        // ceremonies.
        for(int i=0;i<3;i++) icon(29+i*2,offerings[i],t("ceremony."+i),t("instructions."+(2+i)),t("offering."+i),t((data.ceremonies()&(1<<i))!=0?"known":"unknown"));
        for(int i=0;i<4;i++){
            MutableComponent cost=Component.empty();
            // Each price entry appends count, item name and a full stop, for example "3 Honeycomb.
            // ", in the map's iteration order.
            for(final var entry:PaleService.price(i).entrySet()) cost.append(entry.getValue()+" ").append(entry.getKey().getDefaultInstance().getHoverName()).append(". ");
            // Slots 36 to 39 show design 0 to 3, so slot minus 36 is the design index used by
            // craft.
            icon(36+i,PaleDecor.item(i),Component.translatable("block.braritec_rpg."+PaleDecor.IDS.get(i)),t("craft_help."+i),cost);
        }
        icon(42,Items.BARRIER,t("stop"));
        icon(44,Items.BOOK,Component.translatable("gui.done"));
    }
    @Override public void clicked(final int slot,final int button,final ContainerInput action,final Player user){
        if(!stillValid(user)) return;
        // Only a left-click pickup triggers an action; super.clicked is never called, so no icon
        // can be taken or moved.
        if(action==ContainerInput.PICKUP&&button==0){
            // Slot 19 gives mode 0, 25 gives 1, and 29, 31 and 33 give 2, 3 and 4; the menu closes
            // only when start returns true.
            if(slot==19||slot==25||slot==29||slot==31||slot==33){int mode=slot==19?0:slot==25?1:2+((slot-29)/2); if(PaleService.start(player,station,mode)) player.closeContainer();}
            else if(slot>=36&&slot<=39) PaleService.craft(player,station,slot-36);
            else if(slot==42) PaleService.cancel(player);
            else if(slot==44) player.closeContainer();
        }
        // Skipped when an action closed the menu; otherwise the rebuilt icons are pushed in full,
        // overwriting whatever the client predicted for the click.
        if(player.containerMenu==this){refresh();broadcastFullState();}
    }
    @Override public boolean stillValid(final Player user){return user==player&&PaleService.desk(player,station);}
    /**
     * Returns empty so shift-clicking never moves anything.
     */
    @Override public ItemStack quickMoveStack(final Player user,final int slot){return ItemStack.EMPTY;}
    /**
     * Refreshes at most once per 20 ticks; the parent still syncs any changes on every call.
     */
    @Override public void broadcastChanges(){if(player!=null&&player.level().getGameTime()>=next){next=player.level().getGameTime()+20;refresh();}super.broadcastChanges();}
}
