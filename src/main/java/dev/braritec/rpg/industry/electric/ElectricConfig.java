/*
 * Holds the bounded tuning for electrical networks, batteries, powered devices, turrets, redstone
 * migration and colony fuel, and loads it from a JSON file. The compact constructors reject any
 * value outside fixed ranges, so DEFAULT and every instance built through them has passed those
 * checks. load writes DEFAULT out when the file is absent. For an existing file, it fills a fixed
 * set of absent keys with DEFAULT's values before mapping the JSON onto the record.
 */
package dev.braritec.rpg.industry.electric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public record ElectricConfig(boolean enabled, int networkNodes, int networksPerTick, int batteriesPerNetwork,
		int maxDistance, List<Tier> batteries, int waterPower, int windPower, int thermalPower, int daylightPower,
		int hopperPower, int lampPower, int pistonAction, int dispenserAction, int workshopPower, int turretWatch,
		int turretShot, int turretRange, int turretAcquire, int turretRecovery, int turretsPerClaim,
		int migrationBlocksPerTick, int migrationChunksPerTick, int colonyFuelReserveSeconds, int colonyFuelBatch,
		int impulseAction, int railPower, int sensorPower) {
	/**
	 * Per-grade battery figures; construction fails unless the id is one of the three known
	 * grades, and capacity and efficiency are left to ElectricBudget.Battery to judge.
	 */
	public record Tier(String id, long capacity, int input, int output, int efficiency) {
		public Tier {
			if (input < 1 || output < 1 || !List.of("basic", "reinforced", "resonant").contains(id))
				throw new IllegalArgumentException("Unknown battery tier");
			// A throwaway battery runs the battery's own checks on these values.
			new ElectricBudget.Battery(new UUID(0, 0), capacity, 0, input, output, efficiency, 0);
		}
	}

	/**
	 * Defaults sit inside every bound below, for example 256 network nodes within 16 to 1,024 and
	 * 1,024 migration blocks per tick within 256 to 8,192.
	 */
	public static final ElectricConfig DEFAULT = new ElectricConfig(true, 256, 8, 32, 64, List.of(
			new Tier("basic", 6_000, 12, 10, 80), new Tier("reinforced", 24_000, 36, 30, 85),
			new Tier("resonant", 96_000, 80, 70, 90)), 4, 6, 12, 4, 2, 1, 8, 8, 4, 1, 40, 14, 30, 100, 4, 1_024, 2, 20,
			1, 1, 1, 1);

	public ElectricConfig {
		if (networkNodes < 16 || networkNodes > 1_024 || networksPerTick < 1 || networksPerTick > 32
				|| batteriesPerNetwork < 1 || batteriesPerNetwork > 32 || maxDistance < 8 || maxDistance > 128)
			throw new IllegalArgumentException("Electrical topology budget");
		// Each Tier id must be one of three names, so three distinct ids means each grade appears
		// exactly once, which lets tier find any of them.
		if (batteries == null || batteries.size() != 3
				|| new HashSet<>(batteries.stream().map(Tier::id).toList()).size() != 3)
			throw new IllegalArgumentException("Three distinct battery tiers required");
		// Stored as an unmodifiable copy, taken only after the size and id checks pass; a null
		// element makes List.copyOf throw.
		batteries = List.copyOf(batteries);
		// Per-use power and action costs share one range of 1 to 10,000; turret range, timing and
		// count limits are checked separately below.
		for (var power : new int[] { waterPower, windPower, thermalPower, daylightPower, hopperPower, lampPower,
				pistonAction, dispenserAction, workshopPower, turretWatch, turretShot, impulseAction, railPower,
				sensorPower })
			if (power < 1 || power > 10_000)
				throw new IllegalArgumentException("Electrical power outside bounds");
		if (turretRange < 8 || turretRange > 16 || turretAcquire < 20 || turretAcquire > 100 || turretRecovery < 80
				|| turretRecovery > 400 || turretsPerClaim < 1 || turretsPerClaim > 6)
			throw new IllegalArgumentException("Turret safety limits");
		if (migrationBlocksPerTick < 256 || migrationBlocksPerTick > 8_192 || migrationChunksPerTick < 1
				|| migrationChunksPerTick > 8)
			throw new IllegalArgumentException("Redstone migration budget");
		if (colonyFuelReserveSeconds < 0 || colonyFuelReserveSeconds > 60 || colonyFuelBatch < 1
				|| colonyFuelBatch > 4)
			throw new IllegalArgumentException("Colony fuel reserve budget");
	}

	/**
	 * Looks up a grade by id; for any id other than the three grades, orElseThrow raises
	 * NoSuchElementException.
	 */
	public Tier tier(String id) {
		return batteries.stream().filter(t -> t.id.equals(id)).findFirst().orElseThrow();
	}

	public static ElectricConfig load(Path path) throws IOException {
		// A missing file is created holding DEFAULT pretty-printed; CREATE_NEW makes the write
		// fail with an IOException rather than overwrite a file that appears meanwhile.
		if (!Files.exists(path)) {
			Files.createDirectories(path.getParent());
			Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n",
					StandardOpenOption.CREATE_NEW);
			return DEFAULT;
		}
		// Files over 16,384 bytes are refused before being read.
		if (Files.size(path) > 16_384)
			throw new IllegalArgumentException("Electrical settings too large");
		var json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
		// Only these seven keys fall back to DEFAULT when absent; any other missing key is left to
		// Gson's mapping.
		if (!json.has("migrationBlocksPerTick"))
			json.addProperty("migrationBlocksPerTick", DEFAULT.migrationBlocksPerTick());
		if (!json.has("migrationChunksPerTick"))
			json.addProperty("migrationChunksPerTick", DEFAULT.migrationChunksPerTick());
		if (!json.has("colonyFuelReserveSeconds"))
			json.addProperty("colonyFuelReserveSeconds", DEFAULT.colonyFuelReserveSeconds());
		if (!json.has("colonyFuelBatch"))
			json.addProperty("colonyFuelBatch", DEFAULT.colonyFuelBatch());
		if (!json.has("impulseAction"))
			json.addProperty("impulseAction", DEFAULT.impulseAction());
		if (!json.has("railPower"))
			json.addProperty("railPower", DEFAULT.railPower());
		if (!json.has("sensorPower"))
			json.addProperty("sensorPower", DEFAULT.sensorPower());
		var value = new Gson().fromJson(json, ElectricConfig.class);
		if (value == null)
			throw new IllegalArgumentException("Electrical settings missing");
		return value;
	}
}
