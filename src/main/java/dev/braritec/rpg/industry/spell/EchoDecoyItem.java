/*
 * Defines a single-stack, durable item, repairable with amethyst shards, that is held and released
 * like a bow. On the server, use first lets a sneaking player cancel through EchoDecoy, then
 * checks availability and begins a draw. Releasing after enough ticks deploys through EchoDecoy,
 * and EchoDecoy and EchoConfig make every game-rule decision.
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

public final class EchoDecoyItem extends Item {
	public static final String ID = "echo_decoy";

	public EchoDecoyItem() {
		super(IndustryCatalog.properties(ID).stacksTo(1).durability(96).repairable(Items.AMETHYST_SHARD));
	}

	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// The very long use time keeps the draw open until release; releaseUsing and onUseTick
		// both derive ticks held from this same 72_000.
		return 72_000;
	}

	public boolean useOnRelease(ItemStack stack) {
		return true;
	}

	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.BOW;
	}

	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Off-hand use is always refused, so a draw only ever runs on the main-hand stack.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
		if (player instanceof ServerPlayer serverPlayer) {
			// Sneaking only cancels when cancel reports an active decoy; otherwise a sneaking
			// player falls through and starts a new draw.
			if (serverPlayer.isShiftKeyDown() && EchoDecoy.cancel(serverPlayer)) {
				serverPlayer.sendOverlayMessage(EchoDecoy.text("cancelled"));
				return InteractionResult.SUCCESS;
			}
			// begin runs only after available passes, and either failing returns FAIL before the
			// server starts using the item.
			if (!EchoDecoy.available(serverPlayer, true)
					|| !EchoDecoy.begin(serverPlayer, player.getItemInHand(hand))) return InteractionResult.FAIL;
		}
		// On the client the checks are skipped and use always starts; only the server path can
		// refuse.
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	public InteractionResult useOn(UseOnContext context) {
		// Clicking a block takes the same path as use; without a player there is nobody to draw,
		// so it fails.
		return context.getPlayer() == null ? InteractionResult.FAIL
				: this.use(context.getLevel(), context.getPlayer(), context.getHand());
	}

	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {
		// Chime once on the first tick of the draw
		if (entity instanceof ServerPlayer player && remainingTicks == 71_999)
			player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
					SoundSource.PLAYERS, 0.3F, 1.1F);
	}

	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingTicks) {
		// Non-server entities return true without deploying anything.
		if (!(entity instanceof ServerPlayer player)) return true;
		EchoConfig settings = EchoConfig.get(player.level().getServer()).orElse(null);
		if (settings == null || !settings.enabled()) {
			player.sendOverlayMessage(EchoDecoy.text("paused"));
			return false;
		}
		// Ticks held are 72_000 minus remainingTicks; e.g. with draw() 20, releasing at
		// remainingTicks 71_985 means 15 ticks held, so the short-draw message is shown and
		// nothing deploys.
		if (72_000 - remainingTicks < settings.draw()) {
			player.sendOverlayMessage(SpellRuntime.text("short_draw"));
			return false;
		}
		return EchoDecoy.deploy(player, stack);
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> builder, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, builder, flag);
		builder.accept(EchoDecoy.text("tooltip"));
	}
}
