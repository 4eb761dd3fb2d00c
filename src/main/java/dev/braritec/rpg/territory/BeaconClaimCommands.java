/*
 * Registers the /faro command tree through Fabric's command registration callback. Every leaf
 * resolves the executing player, failing for non-player sources, and hands off to
 * BeaconClaimService, whose int becomes the command result. Codes are read as single unquoted
 * words.
 */
package dev.braritec.rpg.territory;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;

final class BeaconClaimCommands {
	private static boolean initialized;

	private BeaconClaimCommands() { }

	static void initialize() {
		// Repeat calls return here, so the callback, and with it the command tree, is registered
		// only once.
		if (initialized) return;
		initialized = true;
		// The callback runs whenever the server builds its command dispatcher, so the tree is
		// re-added on each build.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(Commands.literal("faro")
						.then(Commands.literal("reclamar")
								.executes(context -> BeaconClaimService.claim(context.getSource().getPlayerOrException())))
						.then(Commands.literal("mantener")
								.executes(context -> BeaconClaimService.maintain(context.getSource().getPlayerOrException())))
						.then(Commands.literal("autorizar")
								.then(Commands.argument("jugador", EntityArgument.player())
										.executes(context -> BeaconClaimService.authorize(
												context.getSource().getPlayerOrException(),
												EntityArgument.getPlayer(context, "jugador")))))
						.then(Commands.literal("desautorizar")
								.then(Commands.literal("todos")
										.executes(context -> BeaconClaimService.deauthorizeAll(
												context.getSource().getPlayerOrException())))
								.then(Commands.argument("jugador", EntityArgument.player())
										.executes(context -> BeaconClaimService.deauthorize(
												context.getSource().getPlayerOrException(),
												EntityArgument.getPlayer(context, "jugador")))))
						.then(Commands.literal("autorizados")
								.executes(context -> BeaconClaimService.listAuthorized(
										context.getSource().getPlayerOrException())))
					.then(Commands.literal("codigo")
								.then(Commands.literal("establecer")
										.then(Commands.argument("codigo", StringArgumentType.word())
												.executes(context -> BeaconClaimService.setCode(
														context.getSource().getPlayerOrException(),
														StringArgumentType.getString(context, "codigo")))))
								.then(Commands.literal("usar")
										.then(Commands.argument("codigo", StringArgumentType.word())
												.executes(context -> BeaconClaimService.useCode(
														context.getSource().getPlayerOrException(),
														StringArgumentType.getString(context, "codigo")))))
								.then(Commands.literal("desactivar")
										.executes(context -> BeaconClaimService.disableCode(
												context.getSource().getPlayerOrException()))))
					.then(Commands.literal("abandonar")
							.then(Commands.literal("confirmar")
									.executes(context -> BeaconClaimService.abandon(
											context.getSource().getPlayerOrException()))))));
	}
}
