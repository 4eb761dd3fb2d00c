/*
 * Registers the catalogue packet types and serves each Request by calling RecipeCatalog.query and
 * sending back its Response. An authorization check and a per-player rate limiter gate every
 * request. Catalogue data is invalidated after a successful data pack reload and on server stop,
 * and limiter state is dropped when players disconnect or the server stops.
 */
package dev.braritec.rpg.recipecatalog;

import dev.braritec.rpg.network.PlayerRequestRateLimiter;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class FabricRecipeCatalog {
	public static void initialize() {
		PlayerRequestRateLimiter rateLimiter = new PlayerRequestRateLimiter(2L);
		PayloadTypeRegistry.serverboundPlay().register(CatalogProtocol.Request.TYPE, CatalogProtocol.Request.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(CatalogProtocol.Response.TYPE, CatalogProtocol.Response.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(CatalogProtocol.Request.TYPE, (request, context) -> {
			ServerPlayer player = context.player();
			// Authorization is checked first, so rejected players never use up a rate-limit slot;
			// the limiter is keyed by UUID and measured in level game time.
			if (!OfficialSecurityService.isAuthorized(player)
					|| !rateLimiter.tryAcquire(player.getUUID(), player.level().getGameTime())) {
				return;
			}
			CatalogProtocol.Response response = RecipeCatalog.query(player, request);
			if (response != null && ServerPlayNetworking.canSend(player, CatalogProtocol.Response.TYPE)) {
				ServerPlayNetworking.send(player, response);
			}
		});
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> {
			if (success) {
				RecipeCatalog.invalidate(server);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			RecipeCatalog.invalidate(server);
			rateLimiter.clear();
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> rateLimiter.forget(handler.player.getUUID()));
	}

	private FabricRecipeCatalog() {
	}
}
