/*
 * Makes a handheld flare that, on use, draws a column of firework particles above the player,
 * makes them glow and plays a launch sound. It then uses up one flare and starts a cooldown. Only
 * the server does the work; the client just reports success.
 */
package dev.braritec.rpg.mineral;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

final class SignalFlareItem extends Item {
	SignalFlareItem(Properties properties) {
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
		// y runs 1, 3, ..., 17, giving nine puffs of five particles each, up to 17 blocks above
		// the feet.
		for (int y = 1; y <= 18; y += 2) {
			serverLevel.sendParticles(
				ParticleTypes.FIREWORK, player.getX(), player.getY() + y, player.getZ(),
				5, 0.22, 0.22, 0.22, 0.015
			);
		}
		// Glowing lasts 200 ticks, which is 10 seconds.
		serverPlayer.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0));
		serverLevel.playSound(
			null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS,
			1.0F, 0.9F
		);
		// Copied before shrinking, so the 80-tick cooldown still names the flare when the last one
		// is used.
		var minedItem = player.getItemInHand(hand).copyWithCount(1);
		if (!player.isCreative()) {
			player.getItemInHand(hand).shrink(1);
		}
		player.getCooldowns().addCooldown(minedItem, 80);
		return InteractionResult.SUCCESS_SERVER;
	}
}
