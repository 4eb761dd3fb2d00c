/*
 * Runs the player-facing bank and auction actions: each public method passes its raw counterpart
 * to EconomyJournal.run under an action label. The raw methods check the nearby civic service,
 * update CivicState and change the inventory through CivicInventory. Each raw step that moves
 * items or money has a rollback, so a refused or throwing state update leaves the inventory and
 * ledger as they were.
 */
package dev.braritec.rpg.settlement;

import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CivicEconomy {
    public static boolean deposit(ServerPlayer p,int amount){return EconomyJournal.run(List.of(p),"civic_deposit",()->depositRaw(p,amount));}
    public static boolean withdraw(ServerPlayer p,int amount){return EconomyJournal.run(List.of(p),"civic_withdraw",()->withdrawRaw(p,amount));}
    /**
     * The one-element array carries the listing id out of the lambda, because run reports only a
     * boolean; a null id counts as failure and gives null.
     */
    public static String list(ServerPlayer p,int reserve,int days){String[]id={null};return EconomyJournal.run(List.of(p),"auction_list",()->(id[0]=listRaw(p,reserve,days))!=null)?id[0]:null;}
    public static boolean bid(ServerPlayer p,String id,int amount){return EconomyJournal.run(List.of(p),"civic_bid",()->bidRaw(p,id,amount));}
    public static boolean claim(ServerPlayer p,String id){return EconomyJournal.run(List.of(p),"civic_claim",()->claimRaw(p,id));}
    private CivicEconomy(){}
    /**
     * Accepts 1 to 4096 emeralds at a bank, and refuses a credit that would pass Long.MAX_VALUE.
     * Emeralds are taken before crediting, and the snapshot puts them back if the credit refuses
     * or throws.
     */
    private static boolean depositRaw(ServerPlayer p,int amount){if(amount<1||amount>4096||!CivicRuntime.service(p,CivicSite.Kind.BANK))return false;var s=CivicState.get(p.level().getServer());String id=p.getUUID().toString();if(s.balance(id)>Long.MAX_VALUE-amount)return false;var before=CivicInventory.snapshot(p);try{if(!CivicInventory.removeEmeralds(p,amount))return false;if(s.credit(id,amount))return true;CivicInventory.restore(p,before);return false;}catch(RuntimeException e){CivicInventory.restore(p,before);throw e;}}
    /**
     * The new layout is planned before the debit, so a full inventory fails with the balance
     * untouched; after the debit, a throw restores the old inventory and re-credits the amount.
     */
    private static boolean withdrawRaw(ServerPlayer p,int amount){if(amount<1||amount>4096||!CivicRuntime.service(p,CivicSite.Kind.BANK))return false;var s=CivicState.get(p.level().getServer());String id=p.getUUID().toString();var after=CivicInventory.inserted(p,new ItemStack(Items.EMERALD,amount));if(after==null||!s.debit(id,amount))return false;var before=CivicInventory.snapshot(p);try{CivicInventory.restore(p,after);return true;}catch(RuntimeException e){CivicInventory.restore(p,before);s.credit(id,amount);throw e;}}
    /**
     * The reserve must be 2 to 1,000,000 and the duration 1 to 7 days of 24000 ticks, so 3 days
     * ends at now+72000. Containers, bundles, locked slots and JSON forms over 65536 characters
     * are refused, and the hand is cleared only after the state accepts the listing.
     */
    private static String listRaw(ServerPlayer p,int reserve,int days){if(reserve<2||reserve>1000000||days<1||days>7||!CivicRuntime.service(p,CivicSite.Kind.AUCTION))return null;var item=p.getMainHandItem();int slot=p.getInventory().getSelectedSlot();if(item.isEmpty()||!CivicRuntime.platform().unlocked(p,slot)||item.has(DataComponents.CONTAINER)||item.has(DataComponents.BUNDLE_CONTENTS))return null;String encoded=ItemStack.CODEC.encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE),item).getOrThrow().toString();if(encoded.length()>65536)return null;var s=CivicState.get(p.level().getServer());String id=UUID.randomUUID().toString();long now=CivicRuntime.now(p.level().getServer());var auction=new CivicAuction(id,CivicRuntime.townKey(p.level(),p.blockPosition()),p.getUUID().toString(),item,reserve,now+days*24000L,"",0,false);if(!s.list(auction))return null;try{p.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);p.containerMenu.broadcastChanges();return id;}catch(RuntimeException e){p.setItemInHand(InteractionHand.MAIN_HAND,item.copy());s.abortListing(auction);throw e;}}
    private static boolean bidRaw(ServerPlayer p,String id,int amount){if(!CivicRuntime.service(p,CivicSite.Kind.AUCTION))return false;var s=CivicState.get(p.level().getServer());return s.bid(id,p.getUUID().toString(),amount,CivicRuntime.now(p.level().getServer()));}
    /**
     * Settling first closes auctions whose time has run out. The item goes in before the state
     * claim and comes out again if the claim is refused; trading evidence is recorded once per
     * auction, only for a claimer who is not the seller of an auction that had a bidder.
     */
    private static boolean claimRaw(ServerPlayer p,String id){if(!CivicRuntime.service(p,CivicSite.Kind.AUCTION))return false;var s=CivicState.get(p.level().getServer());s.settle(CivicRuntime.now(p.level().getServer()));var a=s.auction(id);if(a==null||!a.closed()||!a.recipient().equals(p.getUUID().toString()))return false;var after=CivicInventory.inserted(p,a.item());if(after==null)return false;var before=CivicInventory.snapshot(p);CivicInventory.restore(p,after);if(!s.claim(a,p.getUUID().toString())){CivicInventory.restore(p,before);return false;}if(!a.bidder().isEmpty()&&!a.seller().equals(p.getStringUUID())&&ProfessionEvidence.first(p,Profession.TRADING,"auction:"+a.id()))ProfessionEvidence.event(p,Profession.TRADING,"auction_delivery",8,1);return true;}
}
