/*
 * The two mineral drinks. Both are drunk like a potion, can be drunk at full hunger and leave a
 * glass bottle. The electrolyte drink restores 6 thirst; the purifying draught restores 3 and
 * clears poison, hunger and nausea. The effect is applied when the drink finishes, before the
 * stack turns into its bottle, so a flask pouring a dose through finishUsingItem gets the same
 * effect.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.thirst.PlayerThirstService;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class MineralDrinkItem extends Item {
	/**
	 * The thirst each drink restores; the food tooltip shows the same values.
	 */
	enum Kind {
		ELECTROLYTE(6), PURIFYING(3);

		final int thirst;

		Kind(int thirst) {
			this.thirst = thirst;
		}
	}

	private final Kind kind;

	MineralDrinkItem(Properties properties, Kind kind) {
		super(properties);
		this.kind = kind;
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		if (entity instanceof ServerPlayer player) {
			BalanceCampaignService.recordDrink(player, kind.name().toLowerCase(Locale.ROOT));
			PlayerThirstService.drink(player, kind.thirst);
			if (kind == Kind.PURIFYING) {
				player.removeEffect(MobEffects.POISON);
				player.removeEffect(MobEffects.HUNGER);
				player.removeEffect(MobEffects.NAUSEA);
			}
		}
		return super.finishUsingItem(stack, level, entity);
	}
}
