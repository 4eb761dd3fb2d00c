/*
 * Permission layers for the mooring ballista. view, access and operate each add conditions to the
 * one before. Operating is open to the owner, or to a member holding role bit 4 in a claim owned
 * by that same owner. While a shot is in flight, operator resolves its player again from the
 * shot's recorded data, and target combines that with victim and hostile.
 */
package dev.braritec.rpg.industry.siege;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.spell.BoneGuardian;
import dev.braritec.rpg.industry.turret.TurretInventoryJournal;
import dev.braritec.rpg.industry.turret.TurretPlatform;
import dev.braritec.rpg.industry.turret.TurretProjectiles;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.permissions.BaseRoles;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.tutorial.TutorialService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.gamerules.GameRules;

public final class BallistaAuthority {
	public static boolean view(ServerPlayer player,ElectricBlockEntity blockEntity){
		// The player must still be the instance the player list holds for that UUID, so an old
		// object left after reconnecting fails. An economy lock is tolerated only when the turret
		// journal shows ownership.
		return player!=null&&player.isAlive()&&!player.isSpectator()&&player.connection!=null&&player.connection.isAcceptingMessages()&&!player.hasDisconnected()&&player.level().getServer().getPlayerList().getPlayer(player.getUUID())==player&&!AccountRuntime.blocked(player)&&!AdventureGames.borrowed(player)&&!TutorialService.borrowed(player)&&(!EconomyJournal.locked(player)||TurretInventoryJournal.owns(player,blockEntity))&&blockEntity.kind().equals("mooring_ballista")&&blockEntity.viewValid(player);
	}
	public static boolean access(ServerPlayer player,ElectricBlockEntity blockEntity){
		// Here any economy lock refuses, and so does a block that is being transferred.
		return view(player,blockEntity)&&!blockEntity.transferring()&&!EconomyJournal.locked(player);
	}
	public static boolean operate(ServerPlayer player,ElectricBlockEntity blockEntity){
		if(!access(player,blockEntity)||!ArtifactRuntime.context(player))return false;ElectricNode node=blockEntity.node();if(node.owner.equals(player.getUUID()))return true;
		BasePlatform.View claim=BasePlatform.at(player.level(),blockEntity.getBlockPos(),false);
		return claim!=null&&claim.owner().equals(node.owner)&&BaseRoles.has(claim.mask(player.getUUID()),4);
	}
	public static ServerPlayer operator(ServerLevel level,BallistaShot shot){
		ServerPlayer player=level.getServer().getPlayerList().getPlayer(shot.operator());
		// Returns null unless the origin, in a loaded chunk of this level, still holds this device
		// with this owner.
		if(player==null||player.level()!=level||!level.hasChunkAt(shot.origin())||!(level.getBlockEntity(shot.origin())instanceof ElectricBlockEntity blockEntity)||blockEntity.node()==null||!blockEntity.electricId().equals(shot.device())||!blockEntity.node().owner.equals(shot.owner())||!operateDuringShot(player,blockEntity))return null;
		return player;
	}
	/**
	 * Follows the same rules as operate, except that a transfer does not stop a shot already
	 * fired.
	 */
	private static boolean operateDuringShot(ServerPlayer player,ElectricBlockEntity blockEntity){
		if(!view(player,blockEntity)||!ArtifactRuntime.context(player)||EconomyJournal.locked(player))return false;
		ElectricNode node=blockEntity.node();BasePlatform.View claim=BasePlatform.at(player.level(),blockEntity.getBlockPos(),false);
		return node.owner.equals(player.getUUID())||claim!=null&&claim.owner().equals(node.owner)&&BaseRoles.has(claim.mask(player.getUUID()),4);
	}
	public static LivingEntity victim(ServerPlayer actor,LivingEntity hit){
		// A bone guardian is never the victim itself; the hit passes to its owning player if that
		// player is hostile.
		if(hit instanceof BoneGuardian guardian)return guardian.getOwner()instanceof ServerPlayer owner&&hostile(actor,owner)?owner:null;
		// An owned creature needs a hostile owning player and must also pass hostile itself. A
		// mount that is not hostile can still hand the hit to a hostile rider.
		if(hit instanceof OwnableEntity owned&&(!(owned.getOwner()instanceof ServerPlayer owner)||!hostile(actor,owner)))return null;
		if(hostile(actor,hit))return hit;if(hit.getControllingPassenger()instanceof ServerPlayer rider&&hostile(actor,rider))return rider;return null;
	}
	private static boolean hostile(ServerPlayer actor,LivingEntity target){
		if(ArtifactRuntime.enemy(actor,target))return true;
		if(target==actor||target.level()!=actor.level()||!target.isAlive()||target.isSpectator()||target.isInvulnerable()||!actor.hasLineOfSight(target)||!SiegePlatform.active(actor,target.blockPosition()))return false;
		// An artifact enemy already returned true above. Players need artifact context, no
		// alliance, the PVP rule and canHarmPlayer; other targets must be Enemy.
		if(target instanceof ServerPlayer other)return ArtifactRuntime.context(other)&&!ArtifactRuntime.allied(actor,other)&&actor.level().getGameRules().get(GameRules.PVP)&&actor.canHarmPlayer(other);
		return target instanceof Enemy;
	}
	public static boolean target(ServerLevel level,BallistaShot shot,LivingEntity target){
		// The operator is resolved again on each call, so losing operation rights stops all later
		// hits.
		ServerPlayer player=operator(level,shot);if(player==null||target.level()!=level||target.isInvulnerable()||!target.isAlive())return false;
		LivingEntity victim=victim(player,target);if(victim==null)return false;
		// With a minimum range of 6, a target whose squared distance from the shot start is under
		// 36 is refused.
		BallistaConfig config=BallistaRuntime.config(level);if(config==null||target.position().distanceToSqr(shot.start())<config.minimumRange()*config.minimumRange())return false;
		if(victim instanceof ServerPlayer other){
			BasePlatform.View claim=BasePlatform.at(level,shot.origin(),false);
			// Any nonzero claim mask means the victim holds a role at the ballista's claim, and
			// that protects them.
			if(player.isCreative()||other.isCreative()||player.isAlliedTo(other)||ArtifactRuntime.allied(player,other)||RpgTeamState.get(level.getServer()).allied(player.getUUID(),other.getUUID())||claim!=null&&claim.mask(other.getUUID())!=0||!SurvivalCombat.survival(player)||!SurvivalCombat.survival(other)||AccountRuntime.blocked(other))return false;
			if(TurretPlatform.get()==null||TurretPlatform.get().protectedPlayer(player)||TurretPlatform.get().protectedPlayer(other))return false;
		}
		if(!CreatureAccess.allows(level,target.blockPosition(),player.getUUID())&&!SiegePlatform.active(player,target.blockPosition()))return false;
		if(!TurretProjectiles.visible(level,shot.start(),target.getBoundingBox().getCenter(),player))return false;
		// Every player riding the target, at any depth, must itself pass target recursively.
		for(Entity rider:target.getIndirectPassengers())if(rider instanceof ServerPlayer playerRider&&!target(level,shot,playerRider))return false;
		return true;
	}
	private BallistaAuthority() {}
}
