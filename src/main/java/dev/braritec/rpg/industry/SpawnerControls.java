/*
 * Handles player interaction with crafted managed spawners and reports their state as localized
 * text. use refuels with an echo shard and then shows the status. observe periodically shows the
 * status of a spawner, or the full-breaker text of a workshop machine, that the player is looking
 * at. Both build their spawner text through status.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.permissions.PermissionFeedback;
import dev.braritec.rpg.redstone.WorkshopMachineBlockEntity;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.FarmText;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class SpawnerControls {
	public static InteractionResult use(Level level, BlockPos pos, Player player, ItemStack stack) {
		// Returns null, not an interaction result, for anything other than a crafted managed
		// spawner, or for a held item that is neither empty nor an echo shard.
		if (!(level.getBlockEntity(pos) instanceof SpawnerBlockEntity be) || !(be.getSpawner() instanceof ManagedSpawner spawner) || !spawner.forest$crafted()) {
			return null;
		}
		if (!stack.isEmpty() && !stack.is(Items.ECHO_SHARD)) {
			return null;
		}
		// The client succeeds at once; permission checks and refuelling run only on the server.
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (!(player instanceof ServerPlayer p) || p.isSpectator() || !FortificationHooks.ready()
				|| !FortificationHooks.get().use(p, pos)
				|| !TerritoryCompatibility.allows((ServerLevel) level, pos, p.getUUID(), TerritoryCompatibility.Action.ACCESS)) {
			if (player instanceof ServerPlayer denied) {
				PermissionFeedback.denied(denied, pos, "este generador");
			}
			return InteractionResult.FAIL;
		}
		SpawnerProgression.Stage spec = SpawnerProgression.get(spawner.forest$species());
		if (spec == null) {
			return InteractionResult.FAIL;
		}
		// Echo shards only refuel spawners whose stage uses energy. When forest$refuel refuses,
		// the shard is kept and a fuel-full message is shown instead.
		if (stack.is(Items.ECHO_SHARD) && spec.energyPerBirth() > 0) {
			if (!spawner.forest$refuel()) {
				p.sendSystemMessage(Component.translatable("industry.braritec_rpg.fuel_full"), true);
				return InteractionResult.SUCCESS;
			}
			stack.consume(1, p);
			be.setChanged();
			// UPDATE_ALL both notifies neighbours and sends the changed block to clients.
			level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
		}
		PermissionFeedback.show(p, status(FarmText.locale(p), spawner, level.hasNeighborSignal(pos)));
		return InteractionResult.SUCCESS;
	}

	public static String status(ManagedSpawner spawner, boolean redstone) {
		// Falls back to the es_es locale when none is given.
		return status("es_es", spawner, redstone);
	}

	public static String status(String locale, ManagedSpawner spawner, boolean redstone) {
		SpawnerProgression.Stage spec = SpawnerProgression.get(spawner.forest$species());
		// Checks in order: unknown species, redstone signal, pause, too little energy for one
		// birth, an energy-free stage, and otherwise ready with stored energy divided by the
		// per-birth cost.
		var message = spec == null ? FarmText.text("reason.incompatible") : redstone ? FarmText.text("reason.signal")
				: !spawner.forest$pause().isEmpty() ? FarmText.text("spawner.status.pause", spawner.forest$pauseMessage())
						: spec.energyPerBirth() > 0 && spawner.forest$energy() < spec.energyPerBirth() ? FarmText.text("spawner.status.fuel")
								: spec.energyPerBirth() == 0 ? FarmText.text("spawner.status.free")
										: FarmText.text("spawner.status.ready", spawner.forest$energy() / spec.energyPerBirth(), 4 / spec.energyPerBirth());
		// A paused spawner that uses energy also reports how many births its stored energy covers.
		if (spec != null && spec.energyPerBirth() > 0 && !spawner.forest$pause().isEmpty()) {
			message = message.copy().append(FarmText.text("spawner.status.reserve", spawner.forest$energy() / spec.energyPerBirth()));
		}
		return FarmText.plain(locale, message);
	}

	public static void observe(ServerPlayer p) {
		// Runs only every 40 ticks, and only while the player has no container open besides their
		// own inventory.
		if (p.tickCount % 40 != 0 || p.isSpectator() || p.containerMenu != p.inventoryMenu) {
			return;
		}
		// Picks the block within 5 blocks along the view, ignoring fluids.
		HitResult hit = p.pick(5.0, 0F, false);
		if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) {
			return;
		}
		if (p.level().getBlockEntity(block.getBlockPos()) instanceof WorkshopMachineBlockEntity machine) {
			// A workshop machine shows the breaker.full text only when its status is 8, and the
			// check ends there either way.
			if (machine.status() == 8) {
				PermissionFeedback.show(p, FarmText.plain(p, FarmText.text("breaker.full")));
			}
			return;
		}
		if (!(p.level().getBlockEntity(block.getBlockPos()) instanceof SpawnerBlockEntity be) || !(be.getSpawner() instanceof ManagedSpawner spawner) || !spawner.forest$crafted()) {
			return;
		}
		SpawnerProgression.Stage spec = SpawnerProgression.get(spawner.forest$species());
		if (spec == null) {
			return;
		}
		PermissionFeedback.show(p, status(FarmText.locale(p), spawner, p.level().hasNeighborSignal(block.getBlockPos())));
	}

	private SpawnerControls() {
	}
}
