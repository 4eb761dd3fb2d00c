/*
 * Wires the railway controller into Fabric events: chain use on entities, rail use on blocks, a
 * per-level tick for linked trains, entity load and unload, player leave and server stop. The
 * controller reaches game state only through the Access adapter built here, which stores links as
 * entity attachments, checks beacon claims, supplies the copper rail block, reads furnace fuel and
 * reports the automation help milestone.
 */
package dev.braritec.rpg.railway;

import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.mixin.MinecartFurnaceAccessor;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.level.block.Block;

public final class RailwayService {
	private static final RailwayController CONTROLLER = new RailwayController(new RailwayController.Access() {
		@Override
		public TrainLinkData links(AbstractMinecart cart) {
			return TrainLinkAttachments.get(cart);
		}

		@Override
		public void setLinks(AbstractMinecart cart, TrainLinkData data) {
			TrainLinkAttachments.set(cart, data);
		}

		@Override
		public boolean allowsControl(ServerPlayer player, BlockPos pos) {
			return BeaconClaimService.allowsControl(player, pos);
		}

		@Override
		public Block copperRail() {
			return RailwayBlocks.COPPER_RAIL;
		}

		@Override
		public boolean hasFuel(MinecartFurnace cart) {
			// Reads the fuel counter through an accessor mixin, and any positive value counts as
			// fueled.
			return ((MinecartFurnaceAccessor) cart).braritecRpg$getFuel() > 0;
		}

		@Override
		public void configured(ServerPlayer player) {
			ProgressiveHelpService.onMilestone(player, HelpMilestone.AUTOMATION_CONFIGURED);
		}
	});

	private static boolean initialized;

	private RailwayService() {
	}

	public static void initialize() {
		// The flag makes repeated calls harmless; without it every handler would be registered
		// again and run once more per event.
		if (initialized) {
			return;
		}

		initialized = true;
		UseEntityCallback.EVENT.register(CONTROLLER::useChain);
		UseBlockCallback.EVENT.register(CONTROLLER::useRail);
		// Every server level is passed to tickLevel each time the "linked_trains" coordinator task
		// runs.
		RpgServerTickCoordinator.register("linked_trains", 1, server -> server.getAllLevels().forEach(CONTROLLER::tickLevel));
		ServerEntityEvents.ENTITY_LOAD.register(CONTROLLER::entityLoaded);
		ServerEntityEvents.ENTITY_UNLOAD.register(CONTROLLER::entityUnloaded);
		ServerPlayerEvents.LEAVE.register(CONTROLLER::playerLeft);
		ServerLifecycleEvents.SERVER_STOPPED.register(CONTROLLER::serverStopped);
	}
}
