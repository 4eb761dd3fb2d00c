/*
 * Bridges the pure season and climate rules to live levels and players by reading the level clock,
 * biome base temperature, rain, height, sky visibility and the server's season balance, then
 * passing them to SeasonRules and LocalClimateRules. Nothing is cached, so every call recomputes
 * the snapshot from the current game time. A block counts as sheltered whenever the sky cannot be
 * seen from it.
 */
package dev.braritec.rpg.season;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.tanning.TanningService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Applies seasonal multipliers without per-tile runtime state.
 * All values derive from the level clock, biome and server season balance.
 */
public final class SeasonClimateService {
	private SeasonClimateService() {
	}

	public static SeasonRules.Snapshot snapshot(Level level) {
		RpgServerConfig.SeasonBalance balance = balance(level);
		return SeasonRules.snapshot(
				level.getGameTime(),
				balance.daysPerSeason(),
				balance.maximumTemperatureOffset()
		);
	}

	public static float localTemperature(Player player) {
		return localTemperature(
				player.level(),
				player.blockPosition(),
				!player.level().canSeeSky(player.blockPosition())
		);
	}

	public static float localTemperature(Level level, BlockPos pos, boolean sheltered) {
		float base = level.getBiome(pos).value().getBaseTemperature();
		// The seasonal phase follows getGameTime through snapshot, while the day and night part
		// uses getOverworldClockTime.
		return LocalClimateRules.temperature(
				base,
				snapshot(level).temperatureOffset(),
				level.dimension().equals(Level.OVERWORLD),
				sheltered,
				level.getOverworldClockTime(),
				level.isRainingAt(pos),
				pos.getY()
		);
	}

	public static int cropGrowthPercent(ServerLevel level, BlockPos pos) {
		RpgServerConfig.SeasonBalance balance = balance(level);
		// The crop percentage comes from the configured per-season values and is keyed on the
		// biome's base temperature rather than on local conditions such as rain or height.
		return SeasonRules.cropGrowthPercent(
				snapshot(level).season(),
				level.getBiome(pos).value().getBaseTemperature(),
				balance.summerCropGrowthPercent(),
				balance.autumnCropGrowthPercent(),
				balance.winterCropGrowthPercent()
		);
	}

	public static int energyRecoveryPercent(Player player) {
		boolean sheltered = !player.level().canSeeSky(player.blockPosition());
		float localTemperature = localTemperature(player);
		int base = LocalClimateRules.energyRecoveryPercent(
				player.level().dimension().equals(Level.OVERWORLD),
				sheltered,
				localTemperature
		);
		// Outside the overworld the climate percent, always 100 there, is returned as is; in the
		// overworld TanningService gets the final say with the same temperature and shelter
		// inputs.
		return player.level().dimension().equals(Level.OVERWORLD)
				? TanningService.recovery(player, base, localTemperature, sheltered)
				: base;
	}

	public static boolean shouldWinterSnow(ServerLevel level, BlockPos pos) {
		if (!level.dimension().equals(Level.OVERWORLD) || !level.isRaining()) return false;
		Biome biome = level.getBiome(pos).value();
		if (!biome.hasPrecipitation()) return false;
		// Snow may only replace air or sit where a snow block already is, and only where a snow
		// layer could survive.
		BlockState current = level.getBlockState(pos);
		if (!current.isAir() && !current.is(Blocks.SNOW)) return false;
		if (!Blocks.SNOW.defaultBlockState().canSurvive(level, pos)) return false;
		float base = biome.getBaseTemperature();
		// Biomes below 0.15 or at 1.2 and above are left out; the temperature check assumes an
		// exposed block, so shelter never prevents winter snow.
		return base >= 0.15F && base < 1.2F &&
				snapshot(level).season() == Season.WINTER &&
				localTemperature(level, pos, false) < 0.15F;
	}

	/** Falls back to the default season length when the level has no server. */
	private static int daysPerSeason(Level level) {
		if (level.getServer() == null) {
			return RpgServerConfig.SeasonBalance.defaults().daysPerSeason();
		}
		return balance(level).daysPerSeason();
	}

	private static RpgServerConfig.SeasonBalance balance(Level level) {
		return RpgServerConfigService.current(level.getServer()).seasons();
	}
}
