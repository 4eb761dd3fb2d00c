/*
 * Turns spyglass use near turtles, frogs, tadpoles and axolotls into study progress that
 * ShoreState keeps for each player. Every tenth tick, tick records the behavior bits of the
 * nearest creature the player aims at, then does the same for an aimed turtle egg or frogspawn
 * block. birth adds axolotl breeding for anyone watching. A record can also mark a habitat as
 * visited, and journal renders the saved progress as text.
 */
package dev.braritec.rpg.industry.shore;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.frog.Tadpole;
import net.minecraft.world.entity.animal.turtle.Turtle;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ShoreStudy {
	public static MutableComponent text(String key, Object... arguments){return Component.translatable("shore.braritec_rpg."+key,arguments);}
	public static ShoreState state(ServerPlayer player){return ShoreState.get(player.level().getServer());}
	/**
	 * The checks short-circuit left to right. Creative players fail through the instabuild flag,
	 * and FortificationHooks.ready() must pass before get() is called.
	 */
	public static boolean access(ServerPlayer player,BlockPos position){
		return player.isAlive()&&!player.isSpectator()&&!player.getAbilities().instabuild&&!ClassArena.activityLocked(player)&&player.level().hasChunkAt(position)&&player.level().getWorldBorder().isWithinBounds(position)&&player.level().mayInteract(player,position)&&FortificationHooks.ready()&&FortificationHooks.get().use(player,position)&&TerritoryCompatibility.allows(player.level(),position,player.getUUID(),TerritoryCompatibility.Action.ACCESS);
	}
	public static boolean watching(ServerPlayer player){return player.isUsingItem()&&player.getUseItem().is(Items.SPYGLASS)&&access(player,player.blockPosition());}
	/**
	 * Species index is 0 for a turtle, 1 for a frog or tadpole, 2 for an axolotl and -1 for
	 * anything else; it is also the bit in the visited mask and the suffix of translation keys.
	 */
	public static int kind(Entity entity){return entity instanceof Turtle?0:entity instanceof Frog||entity instanceof Tadpole?1:entity instanceof Axolotl?2:-1;}
	private static boolean loadedRay(ServerPlayer player,Vec3 end){
		Vec3 start=player.getEyePosition();
		// Checks 25 evenly spaced points, about one per block of a 24-block ray, and fails if any
		// lies in an unloaded chunk, so the later ray casts stay in loaded terrain.
		for(int index=0;index<=24;index++)if(!player.level().hasChunkAt(BlockPos.containing(start.lerp(end,index/24D))))return false;
		return true;
	}
	public static boolean aimed(ServerPlayer player,Entity entity){
		// 576 is 24 squared, which matches the sight ray's length.
		if(!watching(player)||!entity.isAlive()||entity.level()!=player.level()||player.distanceToSqr(entity)>576D||!access(player,entity.blockPosition()))return false;
		// The box is widened by 0.15 so near misses still count. A collider ray from the eyes to
		// the hit point must strike no block, and fluids are ignored so water never hides a
		// creature.
		Vec3 from=player.getEyePosition();Vec3 end=from.add(player.getViewVector(1F).scale(24D));if(!loadedRay(player,end))return false;Optional<Vec3>point=entity.getBoundingBox().inflate(.15D).clip(from,end);return point.isPresent()&&player.level().clip(new ClipContext(from,point.get(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player)).getType()==HitResult.Type.MISS;
	}
	// Bit flags of the behaviors currently shown by the entity; bit 0 marks any sighting.
	public static int behaviors(Entity entity){
		// Bit 2 means a turtle on sand out of water, a jumping or croaking frog, or an axolotl
		// resting underwater at a speed under 0.05 (0.0025 is that value squared).
		int bits=1;if(entity.isInWater())bits|=2;
		if(entity instanceof Turtle turtle){if(!turtle.isInWater()&&turtle.onGround()&&turtle.level().getBlockState(turtle.blockPosition().below()).is(Blocks.SAND))bits|=4;if(turtle.hasEgg())bits|=8;if(turtle.isBaby())bits|=0x20;if(turtle.isLayingEgg())bits|=0x40;}
		if(entity instanceof Frog frog){if(frog.getPose()==Pose.LONG_JUMPING||frog.getPose()==Pose.CROAKING)bits|=4;if(frog.getTongueTarget().isPresent())bits|=8;if(frog.isInLove())bits|=0x40;}
		// This is an assignment, not an OR, so a tadpole reports 32 alone.
		if(entity instanceof Tadpole)bits=32;
		if(entity instanceof Axolotl axolotl){if(axolotl.isInWater()&&axolotl.onGround()&&axolotl.getDeltaMovement().lengthSqr()<.0025D)bits|=4;if(axolotl.isInWater()&&axolotl.getTarget()!=null&&axolotl.getTarget().isAlive())bits|=8;if(axolotl.isPlayingDead())bits|=0x10;if(axolotl.isBaby())bits|=0x20;}
		return bits;
	}
	/**
	 * The result of observe decides whether the action-bar notice appears. Habitat credit needs an
	 * unvisited species and a saved station in this dimension, within 16 blocks (256 squared) of
	 * both player and sighting, loaded, still mossy cobblestone, and fitting the survey.
	 */
	private static void record(ServerPlayer player,int kind,int bits,BlockPos observed){
		if(state(player).observe(player.getUUID(),kind,bits))player.sendSystemMessage(text("observed",text("species."+kind)),true);
		ShoreState.Entry entry=state(player).entry(player.getUUID());if((entry.visited()&(1<<kind))!=0)return;
		GlobalPos station=entry.station(kind).orElse(null);if(station==null||!station.dimension().equals(player.level().dimension())||station.pos().distSqr(player.blockPosition())>256D||station.pos().distSqr(observed)>256D||!player.level().hasChunkAt(station.pos())||!player.level().getBlockState(station.pos()).is(Blocks.MOSSY_COBBLESTONE))return;
		if(ShoreHabitat.permitted(player,station.pos())&&ShoreHabitat.survey(player.level(),station.pos()).fits(kind)){state(player).visit(player.getUUID(),kind);player.sendSystemMessage(text("visited",text("habitat."+kind)));}}
	public static void tick(ServerPlayer player){
		// A creature and a block can both be recorded in the same pass.
		if(player.tickCount%10!=0||!watching(player))return;
		Vec3 from=player.getEyePosition();Vec3 end=from.add(player.getViewVector(1F).scale(24D));if(!loadedRay(player,end))return;
		// Only the nearest qualifying creature, by squared distance, is recorded in each pass.
		player.level().getEntitiesOfClass(LivingEntity.class,player.getBoundingBox().inflate(24D),candidate->kind(candidate)>=0&&aimed(player,candidate)).stream().min(Comparator.comparingDouble(player::distanceToSqr)).ifPresent(entity->record(player,kind(entity),behaviors(entity),entity.blockPosition()));
		// The outline ray hits blocks by their selection shape, so eggs and frogspawn count even
		// though they have no collision.
		BlockHitResult hit=player.level().clip(new ClipContext(from,end,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,player));if(hit.getType()!=HitResult.Type.BLOCK||!access(player,hit.getBlockPos()))return;
		BlockState block=player.level().getBlockState(hit.getBlockPos());if(block.is(Blocks.TURTLE_EGG))record(player,0,16,hit.getBlockPos());if(block.is(Blocks.FROGSPAWN))record(player,1,16,hit.getBlockPos());}
	public static void birth(ServerLevel level,Animal parent,Animal partner,AgeableMob child){
		// The child must already be the entity that the level holds under its UUID.
		if(!(parent instanceof Axolotl)||!(partner instanceof Axolotl)||!(child instanceof Axolotl)||!child.isBaby()||level.getEntity(child.getUUID())!=child)return;
		for(ServerPlayer player:level.players())if(aimed(player,parent)||aimed(player,partner)||aimed(player,child))record(player,2,64,child.blockPosition());}
	public static Component journal(ServerPlayer player){
		// Progress counts set bits, so visited equal to 7 means all three habitat bits are set.
		ShoreState.Entry entry=state(player).entry(player.getUUID());MutableComponent out=text("progress",Integer.bitCount(entry.observed()),Integer.bitCount(entry.visited())).append("\n");
		// Each species lists seven events; behaviors likewise uses the seven values 1 through 64.
		for(int species=0;species<3;species++){out.append("\n").append(text("species."+species)).append(" · ").append(text(entry.unlocked(species)?"unlocked":"locked")).append("\n");for(int event=0;event<7;event++){out.append(text("event."+species+"."+event)).append(": ").append(text(entry.knows(species,event)?"recorded":"unknown")).append("\n");if(entry.knows(species,event))out.append(text("note."+species+"."+event)).append("\n");}
			Optional<GlobalPos> station=entry.station(species);if(station.isPresent()){GlobalPos place=station.get();out.append(text("station",text("habitat."+species),place.dimension().identifier().toString(),place.pos().getX(),place.pos().getY(),place.pos().getZ())).append("\n");}else out.append(text("no_station",text("habitat."+species))).append("\n");}
		return out.append("\n").append(text(entry.visited()==7?"route_complete":"route_help")).append("\n").append(text("historical"));
	}
	private ShoreStudy(){}
}
