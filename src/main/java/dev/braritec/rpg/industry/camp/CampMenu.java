/*
 * Builds a read-only 27-slot chest screen that reports how ready one player's camp is and offers a
 * few actions. The constructor stores the player, the bed head position (which may be null) and
 * the current dimension, then fills the slots through refresh. refresh asks CampService for
 * vitals, supplies, shelter, fire and threat, and rebuilds every icon from scratch. The icons are
 * refreshed again after each handled click and at most once per second from broadcastChanges.
 * stillValid closes the screen once the player changes dimension, loses access, or moves away from
 * the bed.
 */
package dev.braritec.rpg.industry.camp;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.sky.SkyService;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.voyage.VoyageService;
import dev.braritec.rpg.rest.StrawBedCamp;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class CampMenu extends ChestMenu { private final ServerPlayer owner; private final BlockPos bed; private final String dimension; private long refreshAt;
 public CampMenu(int id, Inventory inv, ServerPlayer player, BlockPos bed){super(FunctionMenus.forPlayer("camp", inv.player), id, inv, new SimpleContainer(27), 3); owner=player; this.bed=bed; dimension=player.level().dimension().identifier().toString(); refresh();}
 private static Component t(String key, Object... args){return CampService.text(key,args);}
 /**
  * Every icon written by icon carries this custom-data flag, so other code can recognise camp
  * control items with this check.
  */
 public static boolean isIcon(ItemStack stack){return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_camp_control", false);}
 // Wraps each lore paragraph at 36 characters, preferring a space past column 12
 private void icon(int slot, Item item, Component name, Component... lines){ItemStack stack=new ItemStack(item); stack.set(DataComponents.CUSTOM_NAME,name); CustomData.update(DataComponents.CUSTOM_DATA,stack,n->n.putBoolean("forest_camp_control",true)); ArrayList<Component> lore=new ArrayList<>(); for(Component line:lines){for(String paragraph:LibraryDocuments.plain(owner,line).split("\n")){String rest=paragraph; while(rest.length()>36){int cut=rest.lastIndexOf(' ',36); if(cut<12)cut=36; lore.add(line(rest.substring(0,cut))); rest=rest.substring(cut).stripLeading();} if(!rest.isEmpty())lore.add(line(rest));}} stack.set(DataComponents.LORE,new ItemLore(lore)); getContainer().setItem(slot,stack);} private static Component line(String text){return Component.literal(text).withStyle(s->s.withItalic(false).withColor(0xAAAAAA));}
 /**
  * The bed counts as valid only while StrawBedCamp reports it intact, and the roof is checked only
  * for a valid bed, so a null bed shows both as missing.
  */
 private void refresh(){getContainer().clearContent(); CampService.Vitals vitals=CampService.vitals(owner); RpgServerConfig.RestBalance balance=vitals.balance(); boolean valid=bed!=null&&StrawBedCamp.intact(owner.level(),bed); boolean roof=valid&&CampService.sheltered(owner.level(),bed); CampService.Supplies supplies=CampService.supplies(owner);
 // The fire lookup also short-circuits on an invalid bed, so a lit campfire with no bed still
 // shows as missing.
 icon(1,Items.STRAW_BED,t(valid?"bed.ready":"bed.missing"),t("bed.help")); icon(3,Items.CAMPFIRE,t(valid&&CampService.fire(owner,bed,balance.campfireRadius())!=null?"fire.ready":"fire.missing"),t("fire.help",balance.campfireRadius())); icon(5,Items.OAK_SLAB,t(roof?"roof.ready":"roof.missing"),t("roof.help",balance.exposedCampEnergyPercent(),balance.shelteredCampEnergyPercent())); icon(7,Items.SHIELD,t(CampService.threat(owner,balance.threatRadius())?"threat.yes":"threat.no"),t("threat.help",balance.threatRadius()));
 icon(10,Items.BREAD,t("supplies.food",supplies.food()),t("food.help",owner.getFoodData().getFoodLevel(),balance.minimumFoodLevel())); icon(11,Items.POTION,t("supplies.drinks",supplies.drinks()),t("drink.help",vitals.thirst(),balance.minimumThirstLevel())); icon(12,Items.TORCH,t("supplies.lights",supplies.lights()),t("lights.help",supplies.beds()));
 // Time awake is in ticks and is divided by 1200 to show whole minutes, so 30,000 ticks shows as
 // 25.
 icon(13,Items.ANVIL,t("supplies.worn",supplies.worn()),t("worn.help")); icon(14,Items.CLOCK,t("awake",CampService.awake(owner)/1200),t("insomnia."+CampService.insomnia(owner)),t("phantoms.help")); icon(15,Items.HONEY_BOTTLE,t("energy",vitals.energy(),vitals.maximum()),t("energy.help")); icon(16,Items.MAP,t("prepare"),t("prepare.help"));
 // Rest duration is rounded up to whole seconds: 1,210 ticks gives (1210+19)/20 = 61. Only slots
 // 18, 20, 22 and 26 react to clicks.
 icon(20,Items.CLOCK,SkyService.text("title")); icon(18,Items.OAK_BOAT,t("voyages")); icon(22,Items.STRAW_BED,t("rest"),t("rest.help",(balance.campDurationTicks()+19)/20)); icon(26,Items.BARRIER,Component.translatable("gui.done"));}
 /**
  * Any click other than a plain left-click pickup is ignored, and the full state is resent so the
  * client drops its predicted change. super.clicked is never called, so icons cannot be taken out.
  */
 @Override public void clicked(int slot,int button,ContainerInput input,Player player){if(!stillValid(player))return; if(input!=ContainerInput.PICKUP||button!=0){broadcastFullState();return;}
  // An action can close this screen or open another one, so the icons are rebuilt and resent only
  // while this menu is still the player's open container.
  switch(slot){case 18->VoyageService.open(owner,0); case 20->SkyService.open(owner,null); case 22->{if(CampService.begin(owner,bed))owner.closeContainer(); else if(bed==null)owner.sendSystemMessage(t("bed.missing"));} case 26->owner.closeContainer(); default->{}} if(owner.containerMenu==this){refresh(); broadcastFullState();}}
 /**
  * refreshAt starts at zero, so the first call always refreshes, and later refreshes are spaced 20
  * game ticks apart. owner is null-checked because it is only assigned after the super constructor
  * has run.
  */
 @Override public void broadcastChanges(){if(owner!=null&&owner.level().getGameTime()>=refreshAt){refreshAt=owner.level().getGameTime()+20L; refresh();} super.broadcastChanges();}
 /**
  * The 144 limit is the squared distance, which means the player must stay within 12 blocks of the
  * bed centre.
  */
 @Override public boolean stillValid(Player player){return player==owner&&dimension.equals(owner.level().dimension().identifier().toString())&&PetService.access(owner,owner.blockPosition())&&(bed==null||bed.distToCenterSqr(owner.position())<=144&&CampService.permitted(owner,bed));}
 /**
  * Returning EMPTY turns shift-clicking into a no-op in both directions.
  */
 @Override public ItemStack quickMoveStack(Player player,int slot){return ItemStack.EMPTY;}
}
