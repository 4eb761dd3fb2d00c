/*
 * Plans changes to the 36 main inventory slots. snapshot and restore copy stacks out and back in.
 * removeEmeralds and inserted work on a snapshot and skip slots the platform reports as locked;
 * removeEmeralds writes back only when the full count was found, and inserted only returns the
 * planned layout, or null.
 */
package dev.braritec.rpg.settlement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CivicInventory{
    private CivicInventory(){}
    public static List<ItemStack> snapshot(ServerPlayer p){var result=new ArrayList<ItemStack>();for(int slot=0;slot<36;slot++)result.add(p.getInventory().getItem(slot).copy());return result;}
    public static void restore(ServerPlayer p,List<ItemStack>values){for(int slot=0;slot<36;slot++)p.getInventory().setItem(slot,values.get(slot).copy());p.containerMenu.broadcastChanges();}
    /**
     * Only plain emeralds match, because their components must equal a fresh emerald's.
     */
    public static boolean removeEmeralds(ServerPlayer p,int count){var copy=snapshot(p);int left=count;for(int slot=0;slot<36&&left>0;slot++){if(!CivicRuntime.platform().unlocked(p,slot))continue;var stack=copy.get(slot);if(ItemStack.isSameItemSameComponents(stack,new ItemStack(Items.EMERALD))){int take=Math.min(left,stack.getCount());stack.shrink(take);left-=take;}}if(left!=0)return false;restore(p,copy);return true;}
    /**
     * The first pass tops up matching stacks and the second fills empty slots: 70 emeralds with 60
     * already in one slot put 4 there, then 64 and 2 into two empty slots.
     */
    public static List<ItemStack>inserted(ServerPlayer p,ItemStack stack){var copy=snapshot(p);var left=stack.copy();for(int pass=0;pass<2;pass++)for(int slot=0;slot<36&&!left.isEmpty();slot++){if(!CivicRuntime.platform().unlocked(p,slot))continue;var old=copy.get(slot);if(pass==0&&!old.isEmpty()&&ItemStack.isSameItemSameComponents(old,left)){int put=Math.min(left.getCount(),old.getMaxStackSize()-old.getCount());old.grow(put);left.shrink(put);}else if(pass==1&&old.isEmpty()){int put=Math.min(left.getCount(),left.getMaxStackSize());copy.set(slot,left.copyWithCount(put));left.shrink(put);}}return left.isEmpty()?copy:null;}
}
