/*
 * Implements a consumable charge that, used on a block, clears up to 36 blocks tagged
 * mining_charge_breakable in a box around the clicked spot and drops their loot as if mined. useOn
 * checks the player and the centre, gathers candidates, sorts them nearest first, then breaks them
 * in a second pass that checks each one again. allowed combines vanilla interaction rules,
 * fortification and territory hooks, and beacon claims, and it is asked about every position, not
 * just the centre. The charge is used up and put on cooldown only when at least one block actually
 * broke.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class MiningChargeItem extends Item {
	/**
	 * Cap on blocks broken per use. The scanned box holds 100 positions, so the cap can cut off
	 * the farthest candidates.
	 */
	private static final int MAX_BLOCKS = 36;
	private static final TagKey<Block> BREAKABLE = TagKey.create(
		Registries.BLOCK, FantasyMineralContent.id("mining_charge_breakable")
	);

	MiningChargeItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (context.getLevel().isClientSide()) {
			// The client reports success without acting; every change happens on the server.
			return InteractionResult.SUCCESS;
		}
		if (!(context.getPlayer() instanceof ServerPlayer player)
			|| !(context.getLevel() instanceof ServerLevel level)) {
			return InteractionResult.PASS;
		}
		// Use is also refused when the held stack is not this item, so the stack shrunk later is
		// always the charge itself.
		if (!player.isAlive()
			|| player.isSpectator()
			|| context.getItemInHand().isEmpty()
			|| context.getItemInHand().getItem() != this) {
			return InteractionResult.FAIL;
		}
		BlockPos center = context.getClickedPos();
		if (!allowed(player, center)) {
			player.sendSystemMessage(Component.translatable("mineral.braritec_rpg.mining_charge.claim"), true);
			return InteractionResult.FAIL;
		}
		List<BlockPos> candidates = new ArrayList<>();
		// The box spans -2 to +2 on x and z and -1 to +2 on y around the click: 5 by 4 by 5 = 100
		// positions. betweenClosed reuses one mutable position, hence the immutable() call before
		// storing it.
		for (BlockPos candidate : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 2, 2))) {
			BlockPos immutable = candidate.immutable();
			// Unloaded positions, protected positions and any block with a block entity are
			// skipped, so those blocks are never removed.
			if (!level.isLoaded(immutable) || !allowed(player, immutable)
				|| level.getBlockEntity(immutable) != null) {
				continue;
			}
			BlockState state = level.getBlockState(immutable);
			if (state.is(BREAKABLE) && !state.isAir()) {
				candidates.add(immutable);
			}
		}
		// Nearest first, so when more than 36 blocks qualify the closest ones break. A neighbour
		// at distSqr 1 comes before the corner offset (2,2,2) at distSqr 12.
		candidates.sort(Comparator.comparingDouble(center::distSqr));
		int broken = 0;
		ItemStack miningTool = Items.IRON_PICKAXE.getDefaultInstance();
		for (BlockPos candidate : candidates) {
			if (broken >= MAX_BLOCKS) {
				break;
			}
			// The checks run again because setBlock with UPDATE_ALL updates neighbours, and an earlier
			// break can change a later candidate.
			if (!allowed(player, candidate) || level.getBlockEntity(candidate) != null) {
				continue;
			}
			BlockState state = level.getBlockState(candidate);
			if (!state.is(BREAKABLE) || state.isAir()) {
				continue;
			}
			// Drops follow only a successful setBlock, so a block that could not be replaced gives
			// no loot and is not counted.
			if (level.setBlock(candidate, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
				// Loot is rolled with a default iron pickaxe, so the player's own tool and its
				// enchantments play no part and take no wear.
				Block.dropResources(state, level, candidate, null, player, miningTool);
				broken++;
			}
		}
		if (broken == 0) {
			player.sendSystemMessage(Component.translatable("mineral.braritec_rpg.mining_charge.none"), true);
			return InteractionResult.FAIL;
		}
		level.sendParticles(
			ParticleTypes.POOF, center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5,
			24, 1.4, 0.8, 1.4, 0.06
		);
		level.playSound(
			null, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS,
			0.75F, 1.35F
		);
		// Copied before shrinking, so the cooldown still names the item when the last charge is
		// used and the hand becomes empty.
		var minedItem = context.getItemInHand().copyWithCount(1);
		if (!player.isCreative()) {
			context.getItemInHand().shrink(1);
		}
		player.getCooldowns().addCooldown(minedItem, 30);
		player.sendSystemMessage(
			Component.translatable("mineral.braritec_rpg.mining_charge.success", broken), true
		);
		return InteractionResult.SUCCESS_SERVER;
	}

	/**
	 * Every check must pass: the chunk is loaded, vanilla mayInteract allows it, the fortification
	 * hooks are ready and allow building, and territory grants BUILD. Only then is an active
	 * beacon claim consulted, which must authorize the player. While the hooks are not ready,
	 * nothing counts as allowed.
	 */
	private static boolean allowed(ServerPlayer player, BlockPos pos) {
		if (!(player.level().hasChunkAt(pos)
			&& player.level().mayInteract(player, pos)
			&& FortificationHooks.ready()
			&& FortificationHooks.get().build(player, pos)
			&& TerritoryCompatibility.allows(
				player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.BUILD
			))) {
			return false;
		}
		BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), pos);
		return claim == null || claim.isAuthorized(player.getUUID());
	}
}
