/*
 * Reads the progression balance files that server operators may tune: the forging balance of the
 * bench materials (config/forest-forging.json) and the armored spawn budgets
 * (config/forest-spawn-armor.json). A missing file is created from the built-in defaults, which are
 * then used. An existing file is never rewritten: it is refused when larger than 16 KiB, empty or
 * malformed, and its values go through the records' own constructors, so any value out of bounds
 * throws. The callers log the failure and pause the feature, keeping the operator's file as it is.
 */
package dev.braritec.rpg.industry.forging;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.braritec.rpg.spawn.ArmorSpawnConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

public final class ProgressBalanceSettings {
	private static final long MAX_BYTES = 16_384;

	private ProgressBalanceSettings() {}

	public static ForgingConfig forging(Path path) throws IOException {
		return read(path, ForgingConfig.class, ForgingConfig.DEFAULT);
	}

	public static ArmorSpawnConfig armor(Path path) throws IOException {
		return read(path, ArmorSpawnConfig.class, ArmorSpawnConfig.DEFAULT);
	}

	/**
	 * CREATE_NEW makes the first write fail if another thread or process created the file after
	 * the existence check, so a file that appears in between is never overwritten.
	 */
	private static <T> T read(Path path, Class<T> type, T defaults) throws IOException {
		if (!Files.exists(path)) {
			if (path.getParent() != null) Files.createDirectories(path.getParent());
			Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(defaults) + "\n",
					StandardOpenOption.CREATE_NEW);
			return defaults;
		}
		if (Files.size(path) > MAX_BYTES) throw new IllegalArgumentException("Balance settings size: " + path.getFileName());
		// Gson returns null for an empty document; requireNonNull turns that into a failure like
		// any other bad file.
		return Objects.requireNonNull(new Gson().fromJson(Files.readString(path), type),
				() -> "Empty balance settings: " + path.getFileName());
	}
}
