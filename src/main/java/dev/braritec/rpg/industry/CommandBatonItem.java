/*
 * A single-stack item that opens troop controls when used and selects a pathfinding mob when used
 * on one, both only on the server. Its tier sets its item properties and which troop command the
 * tooltip names.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.fortification.FortificationTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Tier-gated command baton. */
public final class CommandBatonItem extends Item {
	public final FortificationTier tier;

	public CommandBatonItem(FortificationTier tier) {
		super(IndustryCatalog.properties(InfrastructureCatalog.baton(tier)).stacksTo(1));
		this.tier = tier;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (player instanceof ServerPlayer server)
			TroopControls.open(server);
		// SUCCESS is returned on client and server alike, although only the server opens the
		// controls.
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
			InteractionHand hand) {
		if (player instanceof ServerPlayer server && target instanceof PathfinderMob mob)
			TroopControls.select(server, mob);
		// Targets that are not pathfinding mobs still get SUCCESS but are not selected.
		return InteractionResult.SUCCESS;
	}

	public void tooltip(List<Component> lines) {
		// The command index is the tier ordinal minus one, so the second tier names the first
		// command. A tooltip therefore needs a tier past the first ordinal.
		lines.add(Component.translatable("command.braritec_rpg.unlock", TroopCommand.values()[tier.ordinal() - 1].title())
				.withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("command.braritec_rpg.hint").withStyle(ChatFormatting.GRAY));
	}
}
