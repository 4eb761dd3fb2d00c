/*
 * A salted travel ration: filling food that keeps, but the salt makes the eater thirsty. Every
 * eaten food gives back 1 thirst, so the ration takes 2 more once it is eaten and leaves the
 * player 1 thirst down, as its tooltip says.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.thirst.PlayerThirstService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class SaltedRationItem extends Item {
	/**
	 * The 1 thirst every eaten food restores plus the 1 the salt costs on top.
	 */
	private static final int SALT_THIRST = 2;

	SaltedRationItem(Properties properties) {
		super(properties);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		// Eating first gives the usual food hydration; the salt is taken afterwards.
		ItemStack result = super.finishUsingItem(stack, level, entity);
		if (entity instanceof ServerPlayer player) {
			PlayerThirstService.consumeForSalt(player, SALT_THIRST);
		}
		return result;
	}
}
