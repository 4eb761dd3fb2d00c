/*
 * Registers a "comercio" command tree that lists and performs fixed item-for-item exchanges
 * against a server-wide stock, and hands every loaded villager to
 * VillagerCommerceService.ensureOffer. An exchange first passes the civic permission check and a
 * per-player payout cap kept in CivicState. It then reads the current price from
 * BasicCommerceState, checks the player's usable inventory, reserves one unit of stock, removes
 * the price and gives the output. count and remove apply the same slot filter, so whatever count
 * reports is what remove can take.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicState;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class BasicCommerceService {
	private static boolean initialized;

	private BasicCommerceService() {}

	/**
	 * A static flag guards this, so a second call does not register the command and entity
	 * listeners twice.
	 */
	public static void initialize() {
		if (initialized) return;
		initialized = true;
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			var root = Commands.literal("comercio")
					.then(Commands.literal("listar").executes(context -> list(context.getSource().getPlayerOrException())));
			var exchange = Commands.literal("canjear");
			// One subcommand is built per trade id, e.g. "/comercio canjear hilo"; each lambda
			// captures its own loop trade.
			for (BasicTrade trade : BasicTrade.values())
				exchange.then(Commands.literal(trade.id()).executes(context -> exchange(context.getSource().getPlayerOrException(), trade)));
			root.then(exchange);
			dispatcher.register(root);
		});
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			if (entity instanceof Villager villager) VillagerCommerceService.ensureOffer(villager);
		});
		BraritecRpgMod.LOGGER.info("Comercio global básico Alpha 32 registrado.");
	}

	/**
	 * Prices and stock are read through BasicCommerceState, which can roll over to a new restock
	 * cycle while listing. Always returns 1.
	 */
	private static int list(ServerPlayer player) {
		BasicCommerceState state = BasicCommerceState.get(player.level().getServer());
		long now = player.level().getServer().overworld().getGameTime();
		for (BasicTrade trade : BasicTrade.values()) player.sendSystemMessage(Component.literal(
				trade.id() + ": " + state.currentInputCount(trade, now) + " " + BuiltInRegistries.ITEM.getKey(trade.input()).getPath()
						+ " -> " + trade.outputCount() + " " + BuiltInRegistries.ITEM.getKey(trade.output()).getPath()
						+ " (stock " + state.available(trade, now) + ")"));
		return 1;
	}

	private static int exchange(ServerPlayer player, BasicTrade trade) {
		if (!CivicRuntime.allowed(player, player.blockPosition(), false)) return 0;
		CivicState ledger = CivicState.get(player.level().getServer());
		long civicNow = player.level().getServer().overworld().getGameTime();
		// Refuses when the amount reported for this player's payout key plus this trade's output
		// would exceed 24; with an output of 1 the trade passes while that amount is at most 23.
		if (ledger.used("payout/" + player.getUUID(), civicNow) + trade.outputCount() > 24) {
			player.sendSystemMessage(Component.translatable("civic.braritec_rpg.trade_blocked"));
			return 0;
		}
		Inventory inventory = player.getInventory();
		BasicCommerceState state = BasicCommerceState.get(player.level().getServer());
		long now = player.level().getServer().overworld().getGameTime();
		// The price is read before reserve, so it reflects uses made before this purchase: with 32
		// per trade and 8 stock, the fifth exchange in a cycle costs 40.
		int currentPrice = state.currentInputCount(trade, now);
		if (count(inventory, trade.input()) < currentPrice) {
			player.sendSystemMessage(Component.literal("No tienes suficientes objetos para este canje."));
			return 0;
		}
		// Reserve runs only after the inventory check, so a player who cannot pay never consumes
		// global stock.
		if (!state.reserve(trade, now)) {
			player.sendSystemMessage(Component.literal("El stock global de este canje está agotado."));
			return 0;
		}
		int removed = remove(inventory, trade.input(), currentPrice);
		ledger.used("payout/" + player.getUUID(), trade.outputCount(), civicNow);
		if (removed != currentPrice) {
			BraritecRpgMod.LOGGER.error("Canje reservado sin poder retirar el coste completo: {}", trade.id());
			return 0;
		}
		inventory.placeItemBackInInventory(new ItemStack(trade.output(), trade.outputCount()), Prediction.SERVER_ONLY);
		player.sendSystemMessage(Component.literal("Canje completado: " + trade.id()));
		return 1;
	}

	static int count(Inventory inventory, Item item) {
		int total = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); ++slot) {
			ItemStack stack = inventory.getItem(slot);
			// Only slots 0 to 35 count, which are the hotbar and main inventory, not armor or
			// offhand. Slots locked through InventoryLockAttachments are skipped. A stack must
			// match the item with default components, so a stack with changed components is
			// ignored.
			if (slot < 36 && !(inventory.player instanceof ServerPlayer player && InventoryLockAttachments.get(player).isLocked(slot)) && ItemStack.isSameItemSameComponents(stack, new ItemStack(item))) total += stack.getCount();
		}
		return total;
	}

	static int remove(Inventory inventory, Item item, int requested) {
		int remaining = requested;
		// Walks slots in ascending order with the same filter as count and stops once the request
		// is met, taking a partial amount from the last stack. Returns how many items were
		// actually removed, which is less than requested only when matching items run short.
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; ++slot) {
			ItemStack stack = inventory.getItem(slot);
			if (slot < 36 && !(inventory.player instanceof ServerPlayer player && InventoryLockAttachments.get(player).isLocked(slot)) && ItemStack.isSameItemSameComponents(stack, new ItemStack(item))) {
				int taken = Math.min(remaining, stack.getCount());
				stack.shrink(taken);
				remaining -= taken;
			}
		}
		return requested - remaining;
	}
}
