/*
 * Handles main-hand use of brushes and cultivation products on crops, farmland and composters, and
 * records per-player discoveries. A brush on a composter prepares one of two composts. It does
 * this directly when sneaking with the matching ingredient in the off hand, or otherwise through a
 * menu whose actions call prepare later. A brush on a crop or farmland reports pairing, bonus and
 * climate. Products advance up to four plants in the 3x3 area around the target, using
 * CultivationRules for vanilla crops and the garden and ancient plants' own readiness checks. Each
 * success ORs a bit into CultivationState, which journal reads back.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.sky.SkyService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

public final class CultivationService {
	public static CultivationState state(ServerPlayer player) { return CultivationState.get(player.level().getServer()); }
	/**
	 * Checks both the plant's position and the block beneath it.
	 */
	private static boolean allowed(ServerPlayer player, BlockPos pos) { return GardenService.allowed(player,pos) && GardenService.allowed(player,pos.below()); }

	public static InteractionResult use(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
		// A null result means the item is not handled here. Known products used from the off hand
		// are refused with FAIL instead.
		int kind = CultivationProducts.kind(held); if (hand != InteractionHand.MAIN_HAND) return kind >= 0 ? InteractionResult.FAIL : null;
		ServerLevel level = player.level(); BlockPos pos = hit.getBlockPos(); if (!level.hasChunkAt(pos)) return kind>=0?InteractionResult.FAIL:null;
		BlockState current = level.getBlockState(pos); ItemStack offhand = player.getOffhandItem();
		if (held.is(Items.BRUSH) && current.is(Blocks.COMPOSTER)) {
			if (!GardenService.allowed(player,pos)) return InteractionResult.FAIL;
			int fill = current.getValue(ComposterBlock.LEVEL); int recipe = offhand.is(Items.WHEAT_SEEDS) ? 0 : offhand.is(ItemTags.LEAVES) ? 1 : -1;
			// The menu actions and composterAccess run after this method returns, so they capture
			// a fixed copy of the position.
			BlockPos target = pos.immutable();
			// Sneaking with wheat seeds or leaves in the off hand skips the menu. Otherwise the
			// menu offers both recipes, and composterAccess decides whether it stays usable.
			if (player.isShiftKeyDown()&&recipe>=0) prepare(player,target,recipe); else ContextActionMenu.open(player, CultivationProducts.text("bin",fill), List.of(
				new ContextActionMenu.Action(Items.WHEAT_SEEDS, CultivationProducts.text("compost.0"), CultivationProducts.text("recipe.0"), () -> prepare(player,target,0)),
				new ContextActionMenu.Action(Items.OAK_LEAVES, CultivationProducts.text("compost.1"), CultivationProducts.text("recipe.1"), () -> prepare(player,target,1))), () -> composterAccess(player,target));
			return InteractionResult.SUCCESS;
		}
		if (held.is(Items.BRUSH) && (CultivationRules.family(current.getBlock())>=0||current.is(Blocks.FARMLAND))) {
			// Clicking farmland inspects the block above it, which may be no crop at all. In that
			// case family is -1 and the report names none.
			if (current.is(Blocks.FARMLAND)) {pos=pos.above(); current=level.getBlockState(pos);} if (!allowed(player,pos)) return InteractionResult.FAIL;
			// Only an observed pair is recorded, as bit 0, 1 or 2 chosen by family.
			int family=CultivationRules.family(current.getBlock()); boolean pair=CultivationRules.association(level,pos,current); if(pair) state(player).record(player.getUUID(),1<<family);
			player.sendSystemMessage(CultivationProducts.text("inspect",family>=0?CultivationProducts.text("pair."+family):CultivationProducts.text("none"),CultivationProducts.text(pair?"paired":"unpaired"),CultivationRules.bonus(level,pos,current))); player.sendSystemMessage(CultivationProducts.text("planning")); if(level.dimension().equals(Level.OVERWORLD)) player.sendSystemMessage(SkyService.climate(player)); return InteractionResult.SUCCESS;
		}
		if (kind < 0) return null; if (!allowed(player,pos)) return InteractionResult.FAIL;
		// Clicking soil or ground under a plant moves the target up one block. A GardenBlock or a
		// crop with an age is used where it stands.
		if (CultivationRules.age(current) < 0 && !(current.getBlock() instanceof GardenBlock)) { pos = pos.above(); if (!level.hasChunkAt(pos)) return InteractionResult.FAIL; }
		if (!allowed(player,pos)) return InteractionResult.FAIL;
		// The centre comes first and the eight horizontal neighbours follow. betweenClosed yields
		// a reused mutable position, so each one is copied.
		ArrayList<BlockPos> targets=new ArrayList<>(); targets.add(pos.immutable()); for(BlockPos neighbor:BlockPos.betweenClosed(pos.offset(-1,0,-1),pos.offset(1,0,1))) if(!neighbor.equals(pos)) targets.add(neighbor.immutable());
		// At most MAX_APPLICATION (4) plants change, counted only when setBlockAndUpdate succeeds.
		// Kind 0 needs a ready, paired vanilla crop. Kind 1 advances a ready garden plant, or an
		// ancient plant whose environment reports ready.
		int changed=0; for(BlockPos spot:targets){if(changed>=CultivationRules.MAX_APPLICATION)break;if(!level.hasChunkAt(spot)||!allowed(player,spot))continue;BlockState old=level.getBlockState(spot);BlockState next=null;if(kind==0&&CultivationRules.readyField(level,spot,old)&&CultivationRules.association(level,spot,old))next=CultivationRules.next(old);if(kind==1){if(old.getBlock() instanceof GardenBlock garden&&garden.ready(level,spot,old))next=old.setValue(GardenBlock.AGE,old.getValue(GardenBlock.AGE)+1);else if(old.getBlock() instanceof AncientPlantBlock ancient&&!ancient.isMaxAge(old)&&BotanyEnvironment.missing(level,spot,ancient.species).equals("ready"))next=old.setValue(AncientPlantBlock.STAGE,ancient.getAge(old)+1);}if(next!=null&&level.setBlockAndUpdate(spot,next)){changed++;level.levelEvent(1505,spot,0);} }
		// One item is used however many plants changed, and none when nothing did. 1<<5+kind
		// parses as 1<<(5+kind), so kinds 0 and 1 set bits 5 and 6.
		if(changed>0){held.shrink(1);state(player).record(player.getUUID(),1<<5+kind);player.sendSystemMessage(CultivationProducts.text("applied",changed));}else player.sendSystemMessage(CultivationProducts.text("no_targets."+kind)); return InteractionResult.SUCCESS;
	}
	/**
	 * Rechecked whenever a menu action runs. The brush must still be in the main hand, the
	 * composter within 6 blocks (36 squared) of the player, the spot allowed, and the block still
	 * a composter.
	 */
	private static boolean composterAccess(ServerPlayer player,BlockPos pos){return player.getMainHandItem().is(Items.BRUSH)&&pos.distToCenterSqr(player.position())<=36&&GardenService.allowed(player,pos)&&player.level().getBlockState(pos).is(Blocks.COMPOSTER);}
	/**
	 * Needs a full composter (level 8) and the first accessible, blank stack of the recipe's
	 * ingredient in the inventory. The composter is emptied first. The ingredient is taken,
	 * evidence logged, compost given and bit 3 or 4 recorded only if that block update succeeds.
	 */
	private static void prepare(ServerPlayer player,BlockPos pos,int recipe){if(!composterAccess(player,pos)||recipe<0||recipe>1)return;BlockState state=player.level().getBlockState(pos);if(state.getValue(ComposterBlock.LEVEL)!=8){player.sendSystemMessage(CultivationProducts.text("prepare"));return;}ItemStack ingredient=ItemStack.EMPTY;for(int slot=0;slot<player.getInventory().getContainerSize();slot++){ItemStack candidate=player.getInventory().getItem(slot);if(LivingTools.inventoryAccess(player,slot)&&ArtService.blank(candidate)&&(recipe==0?candidate.is(Items.WHEAT_SEEDS):candidate.is(ItemTags.LEAVES))){ingredient=candidate;break;}}if(ingredient.isEmpty()){player.sendSystemMessage(CultivationProducts.text("recipe."+recipe));return;}BlockState empty=state.setValue(ComposterBlock.LEVEL,0);if(!player.level().setBlockAndUpdate(pos,empty))return;ingredient.shrink(1);ProfessionEvidence.event(player,Profession.AGRICULTURE,"specialized_compost",2,1);BotanyInteractions.give(player,CultivationProducts.compost(recipe));state(player).record(player.getUUID(),1<<3+recipe);player.level().gameEvent(GameEvent.BLOCK_CHANGE,pos,GameEvent.Context.of(player,empty));player.level().playSound(null,pos,SoundEvents.COMPOSTER_EMPTY,SoundSource.BLOCKS,1,1);player.sendSystemMessage(CultivationProducts.text("prepared",CultivationProducts.text("compost."+recipe)));}
	// Mask bits: 0-2 observed crop pairs, 3-4 prepared composts, 5-6 applied products.
	public static Component journal(ServerPlayer player){int mask=state(player).known(player.getUUID());MutableComponent out=Component.empty().append(CultivationProducts.text("progress",Integer.bitCount(mask&7),Integer.bitCount(mask>>3&3),Integer.bitCount(mask>>5&3))).append("\n");for(int i=0;i<3;i++)out.append(CultivationProducts.text("pair."+i)).append(": ").append(CultivationProducts.text((mask&1<<i)!=0?"observed":"unknown")).append("\n");return out.append(CultivationProducts.text("planning"));}
	private CultivationService() {}
}
