/*
 * Reads season balance settings through a replaceable provider and derives a level's current
 * season, a local temperature and a crop growth percentage from them. Every method goes through
 * balance, so the function most recently passed to install decides the settings for all later
 * calls; until install is called, the defaults are used.
 */
package dev.braritec.rpg.industry.sky;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.season.LocalClimateRules;
import dev.braritec.rpg.season.SeasonRules;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Climate access shared by sky records. */
public final class SkyClimate {
	private static Function<MinecraftServer, RpgServerConfig.SeasonBalance> provider = server -> RpgServerConfig.SeasonBalance.defaults();

	public static void install(Function<MinecraftServer, RpgServerConfig.SeasonBalance> value) { provider = value; }

	public static RpgServerConfig.SeasonBalance balance(ServerLevel world) { return provider.apply(world.getServer()); }

	public static SeasonRules.Snapshot season(ServerLevel world) {
		var balance = balance(world);
		return SeasonRules.snapshot(world.getGameTime(), balance.daysPerSeason(), balance.maximumTemperatureOffset());
	}

	public static float temperature(ServerLevel world, BlockPos position) {
		// Passes the overworld flag, the negated sky check (true when something covers the
		// position), the overworld clock time, rain at the position and the height, along with the
		// biome base temperature and the season offset.
		return LocalClimateRules.temperature(world.getBiome(position).value().getBaseTemperature(), season(world).temperatureOffset(), world.dimension().equals(Level.OVERWORLD), !world.canSeeSky(position), world.getOverworldClockTime(), world.isRainingAt(position), position.getY());
	}

	public static int crops(ServerLevel world, BlockPos position) {
		// Outside the overworld, crops always grow at an unchanged 100 percent, and season and
		// balance are never looked up.
		if (!world.dimension().equals(Level.OVERWORLD)) return 100;
		var balance = balance(world);
		return SeasonRules.cropGrowthPercent(season(world).season(), world.getBiome(position).value().getBaseTemperature(), balance.summerCropGrowthPercent(), balance.autumnCropGrowthPercent(), balance.winterCropGrowthPercent());
	}

	private SkyClimate() {}
}
