/*
 * Releases a smoke cloud around the user. Hostile mobs within 7 blocks that the stealth service
 * lets smoke affect are blinded, slowed and made to drop the user as their target. The stealth
 * service then disperses perception around the player, and particles and a sound follow. One
 * charge is used with a 100-tick cooldown, even when no mob was affected.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.stealth.StealthPerceptionService;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

final class SmokeChargeItem extends Item {
	SmokeChargeItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}
		// Dead or spectating players, and hands not holding this item, are refused before anything
		// happens.
		if (!player.isAlive()
			|| player.isSpectator()
			|| player.getItemInHand(hand).isEmpty()
			|| player.getItemInHand(hand).getItem() != this) {
			return InteractionResult.FAIL;
		}
		// inflate(7.0) extends the player's bounding box by 7 in every direction.
		AABB area = player.getBoundingBox().inflate(7.0);
		int affected = 0;
		for (Monster monster : level.getEntitiesOfClass(
			Monster.class, area, LivingEntity::isAlive
		)) {
			// StealthPerceptionService decides for each monster; refused monsters keep their
			// target and get no effects.
			if (!StealthPerceptionService.permitsSmoke(serverPlayer, monster)) {
				continue;
			}
			// Blindness for 120 ticks and slowness for 100 ticks, both at level I, with the player
			// recorded as the source.
			monster.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0), serverPlayer);
			monster.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 0), serverPlayer);
			// The target is cleared only when it is this player, so monsters chasing someone else
			// keep going.
			if (monster.getTarget() == player) {
				monster.setTarget(null);
			}
			affected++;
		}
		// Runs after the loop with the same 7-block radius as the monster search.
		StealthPerceptionService.disperse(serverPlayer, 7.0);
		serverLevel.sendParticles(
			ParticleTypes.CAMPFIRE_COSY_SMOKE, player.getX(), player.getY() + 0.8,
			player.getZ(), 70, 2.8, 1.2, 2.8, 0.025
		);
		serverLevel.playSound(
			null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
			0.8F, 0.7F
		);
		// Copied before shrinking, so the cooldown still names the item when the last charge is
		// used.
		var minedItem = player.getItemInHand(hand).copyWithCount(1);
		if (!player.isCreative()) {
			player.getItemInHand(hand).shrink(1);
		}
		player.getCooldowns().addCooldown(minedItem, 100);
		return InteractionResult.SUCCESS_SERVER;
	}
}
