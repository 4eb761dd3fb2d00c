/*
 * Decides, on each player join, whether to run the server-wide recipe grant and the new-player
 * onboarding, using a roster saved with the world. On server start, or on a join before that has
 * succeeded, the player data files are read once so that existing players are marked known and not
 * treated as new. Each join passes the migration flag, roster membership and starter-receipt
 * status to a decision function. The chosen branch then defers, skips, repairs the roster or runs
 * the full onboarding. An exception during onboarding is logged, and the next join makes the
 * decision again from whatever state was committed.
 */
package dev.braritec.rpg.recipes;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionService;
import dev.braritec.rpg.starter.StarterKitAttachments;
import dev.braritec.rpg.starter.StarterKitService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class NewPlayerRecipeService {
	public static final String FIRST_JOIN_COMMAND = "recipe give @a *";
	/**
	 * Stops a second initialize call from registering the event listeners twice.
	 */
	private static boolean initialized;

	private NewPlayerRecipeService() {
	}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		ServerLifecycleEvents.SERVER_STARTED.register(NewPlayerRecipeService::migrateLegacyPlayers);
		ServerPlayerEvents.JOIN.register(NewPlayerRecipeService::onJoin);
		BraritecRpgMod.LOGGER.info("Recetas y starter aleatorio de primera entrada registrados.");
	}

	private static void onJoin(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		NewPlayerRecipeState state = NewPlayerRecipeState.get(server);
		// Covers a join that arrives when the start-up migration failed. If reading fails again,
		// the flag stays false and the decision below is WAIT_FOR_MIGRATION.
		if (!state.legacyRosterMigrated()) migrateLegacyPlayers(server);

		// Runs from the server's own command source with feedback suppressed, so no output reaches
		// chat or the log.
		Runnable recipeCommand = () -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), FIRST_JOIN_COMMAND);

		// Example: with the roster migrated, an unknown UUID and no resolved starter receipt, the
		// result is GRANT. The same player with the receipt already resolved gives REPAIR_ROSTER.
		FirstJoinDecision decision = firstJoinDecision(
				state.legacyRosterMigrated(),
				state.isKnown(player.getUUID()),
				StarterKitAttachments.resolvesCurrentContract(player));
		switch (decision) {
			// The roster is unmigrated on this path, so applyIfFirstJoin only records the player
			// as pending and returns false. The recipe command does not run.
			case WAIT_FOR_MIGRATION -> applyIfFirstJoin(state, player.getUUID(), recipeCommand);
			// Known players get no recipes or starter; only their starter contract attachment is
			// resolved.
			case SKIP_KNOWN -> StarterKitAttachments.resolveCurrentContract(player);
			// Receipt resolved but not on the roster matches an earlier onboarding that failed
			// after the receipt commit and before markKnown. Only the roster entry is added, so
			// nothing is granted twice.
			case REPAIR_ROSTER -> state.markKnown(player.getUUID());
			case GRANT -> {
				try {
					// The starter is prepared before any state changes. A failure here leaves the
					// player unknown, and the next join reaches GRANT again.
					List<ItemStack> preparedStarter = StarterKitService.prepare(player);
					applyFirstJoinOnboarding(state, player.getUUID(), recipeCommand,
							() -> NewPlayerPvpProtectionService.activateForNewPlayer(player),
							() -> StarterKitService.deliver(player, preparedStarter),
							() -> StarterKitAttachments.resolveCurrentContract(player));
				} catch (RuntimeException exception) {
					BraritecRpgMod.LOGGER.error(
							"No se pudo completar la primera entrada de {}; se reintentara si aun no fue confirmada.",
							player.getScoreboardName(), exception);
				}
			}
		}
	}

	enum FirstJoinDecision { WAIT_FOR_MIGRATION, SKIP_KNOWN, REPAIR_ROSTER, GRANT }

	/**
	 * Checks run in priority order. An unmigrated roster overrides everything, then roster
	 * membership, and only for an unknown player does the receipt choose between repair and grant.
	 */
	static FirstJoinDecision firstJoinDecision(boolean rosterMigrated, boolean knownPlayer, boolean starterReceiptResolved) {
		if (!rosterMigrated) return FirstJoinDecision.WAIT_FOR_MIGRATION;
		if (knownPlayer) return FirstJoinDecision.SKIP_KNOWN;
		return starterReceiptResolved ? FirstJoinDecision.REPAIR_ROSTER : FirstJoinDecision.GRANT;
	}

	/**
	 * Returns true only when the command ran. Players seen before migration become pending, and
	 * migrateLegacyRoster uses that to keep them out of the legacy known set.
	 */
	static boolean applyIfFirstJoin(NewPlayerRecipeState state, UUID playerId, Runnable command) {
		if (!state.legacyRosterMigrated()) {
			state.markPending(playerId);
			return false;
		}
		if (state.isKnown(playerId)) return false;
		command.run();
		state.markKnown(playerId);
		return true;
	}

	/**
	 * Commits run in this order: recipes, PvP protection, starter receipt, roster entry, and
	 * delivery last. Because delivery follows markKnown, an exception during delivery leaves the
	 * player known, and the next join skips them instead of granting again.
	 */
	static boolean applyFirstJoinOnboarding(NewPlayerRecipeState state, UUID playerId,
			Runnable command, Runnable pvpProtectionCommit, Runnable starterDelivery,
			Runnable starterReceiptCommit) {
		if (!state.legacyRosterMigrated()) {
			state.markPending(playerId);
			return false;
		}
		if (state.isKnown(playerId)) return false;
		command.run();
		pvpProtectionCommit.run();
		starterReceiptCommit.run();
		state.markKnown(playerId);
		starterDelivery.run();
		return true;
	}

	/**
	 * A read failure leaves the flag false, which blocks all grants until a later join or restart
	 * reads the directory successfully.
	 */
	private static void migrateLegacyPlayers(MinecraftServer server) {
		NewPlayerRecipeState state = NewPlayerRecipeState.get(server);
		if (state.legacyRosterMigrated()) return;
		Path playerDataDirectory = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
		List<UUID> legacyPlayers;
		try {
			legacyPlayers = readLegacyPlayers(playerDataDirectory);
		} catch (IOException | SecurityException exception) {
			BraritecRpgMod.LOGGER.error(
					"No se pudo reconocer el roster previo; la entrega de recetas queda bloqueada para evitar falsos jugadores nuevos.", exception);
			return;
		}
		state.migrateLegacyRoster(legacyPlayers);
	}

	/**
	 * A missing directory yields an empty list, so a fresh world migrates with an empty roster. An
	 * UncheckedIOException raised while streaming is unwrapped so the caller's IOException handler
	 * covers it.
	 */
	static List<UUID> readLegacyPlayers(Path playerDataDirectory) throws IOException {
		List<UUID> legacyPlayers = new ArrayList<>();
		try (Stream<Path> paths = Files.list(playerDataDirectory)) {
			paths.map(Path::getFileName).map(Path::toString)
					.map(NewPlayerRecipeService::playerIdFromDataFile)
					.flatMap(Optional::stream)
					.forEach(legacyPlayers::add);
		} catch (NoSuchFileException exception) {
			return List.of();
		} catch (UncheckedIOException exception) {
			throw exception.getCause();
		}
		return List.copyOf(legacyPlayers);
	}

	/**
	 * Example: a UUID string followed by ".dat" yields that UUID. "foo.dat" fails UUID parsing and
	 * "x.dat_old" fails the suffix check, so both give empty. The length minus 4 strips exactly
	 * ".dat".
	 */
	static Optional<UUID> playerIdFromDataFile(String fileName) {
		if (!fileName.endsWith(".dat")) return Optional.empty();
		try {
			return Optional.of(UUID.fromString(fileName.substring(0, fileName.length() - 4)));
		} catch (IllegalArgumentException exception) {
			return Optional.empty();
		}
	}
}
