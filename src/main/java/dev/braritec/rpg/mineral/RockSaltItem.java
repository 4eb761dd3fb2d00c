/*
 * Rock salt. Its use is on a salt lick: MineralUtilityService heals, ages and calls the animals
 * around it and spends the salt. That handler lets the click through when no animal answered, and
 * this item then tells the player so instead of doing nothing.
 */
package dev.braritec.rpg.mineral;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

final class RockSaltItem extends Item {
	RockSaltItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (!context.getLevel().getBlockState(context.getClickedPos()).is(FantasyMineralContent.SALT_LICK)) {
			return InteractionResult.PASS;
		}
		if (context.getPlayer() instanceof ServerPlayer player) {
			player.sendSystemMessage(Component.translatable("mineral.braritec_rpg.salt_lick.no_animals"), true);
		}
		return InteractionResult.FAIL;
	}
}
