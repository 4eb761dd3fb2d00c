/*
 * Implements the chime item, which the player channels by holding use and which takes effect on
 * release. Starting and releasing are handed to `Countermagic.begin` and `Countermagic.release` on
 * the server; the client side only starts the channel. The item stacks to one, has 128 durability
 * and is repaired with amethyst shards.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Channelled countermagic chime, used on release. */
public final class CountermagicItem extends Item {
	/** Registry path of this item. */
	public static final String ID = "dissonance_chime";
	public CountermagicItem() { super(IndustryCatalog.properties(ID).stacksTo(1).durability(128)
		.repairable(Items.AMETHYST_SHARD)); }
	/**
	 * A very long use duration keeps the channel open until the player lets go; the remaining
	 * count starts just below this value.
	 */
	@Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72_000; }
	public boolean useOnRelease(ItemStack stack) { return true; }
	@Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

	/**
	 * Only the main hand may channel; an off-hand use fails outright.
	 */
	@Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
		// On the server, a false result from begin stops the channel before it starts; on the
		// client this check is skipped and use always proceeds.
		if (player instanceof ServerPlayer sp && !Countermagic.begin(sp, player.getItemInHand(hand))) {
			return InteractionResult.FAIL;
		}
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}
	/**
	 * Clicking a block behaves exactly like using the item in the air; a use with no player fails.
	 */
	public InteractionResult useOn(UseOnContext context) {
		return context.getPlayer() == null ? InteractionResult.FAIL
			: use(context.getLevel(), context.getPlayer(), context.getHand());
	}
	public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
		// chime once on the first tick of channelling
		if (user instanceof ServerPlayer sp && remaining == 71_999) sp.level().playSound(null,
			sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.4F, 0.7F);
	}
	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity who, int remaining) {
		// Only server players reach release; any other user just gets true.
		return who instanceof ServerPlayer sp ? Countermagic.release(sp, stack) : true;
	}
	@Override public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
		Consumer<Component> out, TooltipFlag flags) {
		super.appendHoverText(stack, ctx, display, out, flags);
		// The countermagic tooltip line goes after whatever the base item adds.
		out.accept(Countermagic.text("tooltip"));
	}
}
