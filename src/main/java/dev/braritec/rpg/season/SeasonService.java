/*
 * Wires the seasonal cycle into the server once by handing SkyClimate a lookup for a server's
 * season balance and registering a temporada command. That command reports the caller's season,
 * day count, season length, days left, local temperature and shelter, drawing on the same snapshot
 * and config reads as SeasonClimateService.
 */
package dev.braritec.rpg.season;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.sky.SkyClimate;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class SeasonService {
	private static boolean initialized;

	private SeasonService() {
	}

	public static void initialize() {
		// Prevents registering the command and the SkyClimate hook a second time if initialize is
		// called again.
		if (initialized) return;
		initialized = true;
		SkyClimate.install(server ->
				RpgServerConfigService.current(server).seasons());
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(Commands.literal("temporada")
						.executes(context -> show(context.getSource().getPlayerOrException()))));
		BraritecRpgMod.LOGGER.info("Ciclo estacional local registrado.");
	}

	private static int show(ServerPlayer player) {
		if (!player.level().dimension().equals(Level.OVERWORLD)) {
			player.sendSystemMessage(Component.translatable("command.braritec_rpg.season.overworld_only"));
			// Both branches return 1, so the command counts as successful even outside the
			// overworld.
			return 1;
		}

		SeasonRules.Snapshot snapshot = SeasonClimateService.snapshot(player.level());
		int seasonLength = RpgServerConfigService
				.current(player.level().getServer()).seasons().daysPerSeason();
		int elapsed = SeasonRules.daysElapsedInSeason(snapshot, seasonLength);
		// Locale.ROOT fixes the decimal separator to a dot with two decimals, whatever the
		// server's default locale.
		String temperature = String.format(Locale.ROOT, "%.2f", SeasonClimateService.localTemperature(player));
		Component season = Component.translatable("season.braritec_rpg." + snapshot.season().translationSuffix());
		Component shelter = Component.translatable(player.level().canSeeSky(player.blockPosition())
				? "command.braritec_rpg.season.exposed"
				: "command.braritec_rpg.season.sheltered");
		player.sendSystemMessage(Component.translatable(
				"command.braritec_rpg.season.status",
				season,
				elapsed,
				seasonLength,
				snapshot.daysRemaining(),
				temperature,
				shelter
		));
		return 1;
	}
}
