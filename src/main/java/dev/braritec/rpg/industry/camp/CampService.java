/*
 * Static camp helpers that check a straw-bed camp in the world and report a player's readiness for
 * it. A Platform installed at startup provides the energy and thirst values and starts the actual
 * rest. Until it is installed, open and begin do nothing. The menu reads its values from here, and
 * block lets a brush used on a straw bed or a campfire open that menu. A weak per-player map
 * records which sleeplessness reminder was last sent, so each stage is announced only once.
 */
package dev.braritec.rpg.industry.camp;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.industry.city.DrinkFlaskItem;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.rest.StrawBedCamp;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;

public final class CampService {
 public interface Platform {Vitals vitals(ServerPlayer player); InteractionResult begin(ServerPlayer player, BlockPos head);}
 public record Vitals(int energy,int maximum,int thirst,RpgServerConfig.RestBalance balance){}
 public record Supplies(int food,int drinks,int lights,int beds,int worn){}
 /**
  * REMINDERS holds the highest reminder stage already sent to each player. Its weak keys let an
  * entry disappear once nothing else refers to that player object.
  */
 private static Platform platform; private static final Map<ServerPlayer,Integer> REMINDERS=new WeakHashMap<>();
 public static void install(Platform value){platform=value;} public static Vitals vitals(ServerPlayer p){return platform.vitals(p);}
 public static MutableComponent text(String key,Object...args){return Component.translatable("camp.braritec_rpg."+key,args);}
 /**
  * TIME_SINCE_REST is clamped at zero. Rest is needed from 24,000 ticks, and rested clears both
  * the stat and the stored reminder stage.
  */
 public static int awake(ServerPlayer p){return Math.max(0,p.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)));} public static boolean needsRest(ServerPlayer p){return awake(p)>=24_000;} public static void rested(ServerPlayer p){p.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)); REMINDERS.remove(p);}
 /**
  * The foot is one block from the head, opposite the bed's FACING, and the player needs access to
  * both halves.
  */
 public static boolean permitted(ServerPlayer p,BlockPos head){return StrawBedCamp.intact(p.level(),head)&&PetService.access(p,head)&&PetService.access(p,head.relative(p.level().getBlockState(head).getValue(AbstractBedBlock.FACING).getOpposite()));}
 /**
  * A bed counts as sheltered only when neither the block above the head nor the block above the
  * foot can see the sky.
  */
 public static boolean sheltered(ServerLevel level,BlockPos head){if(!StrawBedCamp.intact(level,head))return false; BlockPos foot=head.relative(level.getBlockState(head).getValue(AbstractBedBlock.FACING).getOpposite()); return !level.canSeeSky(head.above())&&!level.canSeeSky(foot.above());}
 public static BlockPos fire(ServerPlayer p,BlockPos center,int radius){BlockPos best=null; double distance=Double.MAX_VALUE;
  // The scan covers radius blocks horizontally and 3 vertically, so radius 4 checks 9×7×9
  // positions. betweenClosed reuses one mutable position, which is why the winner is stored
  // through immutable(). On equal distances the first position found is kept.
  for(BlockPos q:BlockPos.betweenClosed(center.offset(-radius,-3,-radius),center.offset(radius,3,radius))){double d=q.distSqr(center); if(d<distance&&p.level().hasChunkAt(q)&&CampfireBlock.isLitCampfire(p.level().getBlockState(q))&&PetService.access(p,q)){best=q.immutable();distance=d;}} return best;}
 /**
  * The vertical reach is radius/2 but never less than 4, so radius 6 gives 4 and radius 16 gives
  * 8. Only living monsters that block rest for this player count.
  */
 public static boolean threat(ServerPlayer p,int radius){return !p.level().getEntitiesOfClass(Monster.class,p.getBoundingBox().inflate(radius,Math.max(4,radius/2),radius),monster->monster.isAlive()&&monster.isPreventingPlayerRest(p.level(),p)).isEmpty();}
 public static BlockPos nearbyBed(ServerPlayer p,BlockPos center){BlockPos best=null; double distance=Double.MAX_VALUE;
  // The scan covers a 13×7×13 box and resolves each block to its bed head, so both halves of one
  // bed lead to the same result.
  for(BlockPos q:BlockPos.betweenClosed(center.offset(-6,-3,-6),center.offset(6,3,6))){if(!p.level().hasChunkAt(q))continue; BlockPos head=StrawBedCamp.head(p.level(),q); if(head!=null&&permitted(p,head)&&head.distSqr(center)<distance){best=head;distance=head.distSqr(center);}} return best;}
 /**
  * When no bed is found nearby, the menu still opens with a null bed and shows it as missing. A
  * bed that was found but is not permitted, or is farther than 12 blocks away, opens nothing.
  */
 public static void open(ServerPlayer p,BlockPos bed){if(platform==null||!PetService.access(p,p.blockPosition()))return; BlockPos head=bed==null?nearbyBed(p,p.blockPosition()):bed; if(head!=null&&(!permitted(p,head)||head.distToCenterSqr(p.position())>144))return; p.openMenu(new SimpleMenuProvider((id,inv,viewer)->new CampMenu(id,inv,p,head),text("title")));}
 /**
  * A null result means the click was not handled, and FAIL means the target was too far away (more
  * than 6 blocks) or not accessible. A campfire opens the camp for the nearest permitted bed
  * around it. SUCCESS_SERVER is returned even if open then declines.
  */
 public static InteractionResult block(ServerPlayer p,ItemStack held,InteractionHand hand,BlockHitResult hit){BlockPos q=hit.getBlockPos(); if(hand!=InteractionHand.MAIN_HAND||!held.is(Items.BRUSH)||p.isShiftKeyDown()||!p.level().hasChunkAt(q))return null; BlockState state=p.level().getBlockState(q); if(!state.is(Blocks.STRAW_BED)&&!(state.getBlock() instanceof CampfireBlock))return null; if(q.distToCenterSqr(p.position())>36||!PetService.access(p,q))return InteractionResult.FAIL; open(p,state.is(Blocks.STRAW_BED)?StrawBedCamp.head(p.level(),q):nearbyBed(p,q)); return InteractionResult.SUCCESS_SERVER;}
 /**
  * Resting starts only when the platform reports SUCCESS_SERVER; any other result counts as
  * failure.
  */
 public static boolean begin(ServerPlayer p,BlockPos head){return platform!=null&&head!=null&&permitted(p,head)&&platform.begin(p,head)==InteractionResult.SUCCESS_SERVER;}
 public static Supplies supplies(ServerPlayer p){int food=0,drinks=0,lights=0,beds=0,worn=0;
  // Indices 0 to 35 read the main inventory, and index 36 reads the off hand. A flask adds its
  // units instead of its stack count, because the else-if stops it from also being counted as a
  // drink stack.
  for(int i=0;i<=36;i++){ItemStack s=i==36?p.getOffhandItem():p.getInventory().getItem(i); if(s.has(DataComponents.FOOD)) food+=s.getCount(); if(s.getItem() instanceof DrinkFlaskItem) drinks+=DrinkFlaskItem.units(s); else if(DrinkFlaskItem.drink(s))drinks+=s.getCount(); if(s.is(Items.TORCH)||s.is(Items.SOUL_TORCH)||s.is(Items.LANTERN)||s.is(Items.SOUL_LANTERN))lights+=s.getCount(); if(s.is(Items.STRAW_BED))beds+=s.getCount();}
  // Every equipment slot is checked, held items included. An item is worn when its remaining
  // durability is at most a quarter of its maximum, with a minimum of 1: for a maximum of 250, 62
  // or less.
  for(EquipmentSlot slot:EquipmentSlot.values()){ItemStack s=p.getItemBySlot(slot); if(s.isDamageableItem()&&s.getMaxDamage()-s.getDamageValue()<=Math.max(1,s.getMaxDamage()/4))worn++;} return new Supplies(food,drinks,lights,beds,worn);}
 /**
  * The result is appended to "insomnia." as a menu text key. Up to 72,000 ticks awake the result
  * is "rested" below 48,000 and "prepare" from 48,000. Above that it depends on whether the
  * player's block sees the sky.
  */
 public static String insomnia(ServerPlayer p){if(!p.level().getGameRules().get(GameRules.SPAWN_PHANTOMS)||p.level().getDifficulty()==Difficulty.PEACEFUL)return "disabled"; if(!p.level().dimension().equals(Level.OVERWORLD))return "elsewhere"; if(awake(p)<=72_000)return awake(p)<48_000?"rested":"prepare"; return p.level().canSeeSky(p.blockPosition())?"exposed":"covered";}
 /**
  * The check runs once every 20 ticks. The stage is 1 from 48,000 ticks awake and 2 above 72,000.
  * Each stage is sent once and only when it is higher than the stored one: 50,000 sends
  * reminder.1, and a later 73,000 sends reminder.2. Dropping back below 48,000 clears the record,
  * even when phantoms are disabled.
  */
 public static void tickInfo(ServerPlayer p){if(p.tickCount%20!=0||!p.level().dimension().equals(Level.OVERWORLD)||!PetService.access(p,p.blockPosition()))return; int stage=awake(p)>72_000?2:awake(p)>=48_000?1:0; if(stage==0){REMINDERS.remove(p);return;} if(insomnia(p).equals("disabled"))return; if(REMINDERS.getOrDefault(p,0)<stage){REMINDERS.put(p,stage);p.sendSystemMessage(text("reminder."+stage));}}
 /**
  * Sent to the action bar every 20 ticks, showing the remaining seconds rounded up and never below
  * 1: with a duration of 200 and 40 elapsed, (160+19)/20 = 8.
  */
 public static void progress(ServerPlayer p,long started,int duration){long elapsed=p.level().getGameTime()-started; if(elapsed%20==0)p.sendSystemMessage(text("progress",Math.max(1,(duration-elapsed+19)/20)),true);}
 private CampService(){}
}
