/*
 * Keeps the HUD visual settings in memory and in a pretty-printed JSON file in the loader's config
 * directory. The file is read once, when the class is first loaded, and falls back to defaults
 * when it is missing, empty or unreadable; current() then serves the cached value. save() replaces
 * the cache first and only then writes the file, so a failed write leaves the new settings in use
 * for this session but leaves the old file on disk.
 */
package dev.braritec.rpg.client.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.hud.HudVisualSettings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

public final class HudSettingsStore {
	/**
	 * Written into every saved file; load() treats a missing value as the older layout, whose
	 * default scale was 100.
	 */
	private static final int CURRENT_LAYOUT_VERSION = 2;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("braritec-rpg-hud.json");
	private static HudVisualSettings current = load();

	private HudSettingsStore() {
	}

	public static HudVisualSettings current() {
		return current;
	}

	public static void save(HudVisualSettings settings) {
		current = settings;
		// Serialising into a sibling .tmp file and then moving it keeps the real file from being
		// left half-written if writing fails.
		Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
		try {
			Files.createDirectories(FILE.getParent());
			JsonObject document = new JsonObject();
			document.addProperty("layout_version", CURRENT_LAYOUT_VERSION);
			document.addProperty("scale_percent", settings.scalePercent());
			document.addProperty("opacity_percent", settings.opacityPercent());
			document.addProperty("palette", settings.palette().serializedName());
			try (Writer writer = Files.newBufferedWriter(temporary)) {
				GSON.toJson(document, writer);
			}
			try {
				Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException unsupportedAtomicMove) {
				// Filesystems that reject an atomic move still get a plain replacing move.
				Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException exception) {
			BraritecRpgMod.LOGGER.warn("No se pudo guardar la configuracion visual del HUD.", exception);
			try {
				Files.deleteIfExists(temporary);
			} catch (IOException ignored) {
			}
		}
	}

	private static HudVisualSettings load() {
		if (!Files.isRegularFile(FILE)) {
			return HudVisualSettings.DEFAULT;
		}
		try (Reader reader = Files.newBufferedReader(FILE)) {
			JsonObject document = GSON.fromJson(reader, JsonObject.class);
			if (document == null) {
				return HudVisualSettings.DEFAULT;
			}
			Integer scale = integer(document, "scale_percent");
			Integer layoutVersion = integer(document, "layout_version");
			// Files without a layout version stored 100 as the old default scale.
			if (layoutVersion == null && Integer.valueOf(100).equals(scale)) {
				scale = 75;
			}
			Integer opacity = integer(document, "opacity_percent");
			String palette = document.has("palette") && document.get("palette").isJsonPrimitive()
					? document.get("palette").getAsString()
					: null;
			// Fields that are missing or malformed reach this call as null, and sanitized resolves
			// each of them.
			return HudVisualSettings.sanitized(scale, opacity, palette);
		} catch (RuntimeException | IOException exception) {
			BraritecRpgMod.LOGGER.warn("Configuracion visual del HUD invalida; se usan valores seguros.", exception);
			return HudVisualSettings.DEFAULT;
		}
	}

	private static Integer integer(JsonObject document, String field) {
		// Returns null instead of throwing when the field is absent, is not a primitive, or cannot
		// be read as an int (for example the string "abc"), so one bad field does not throw away
		// the whole file.
		try {
			return document.has(field) && document.get(field).isJsonPrimitive()
					? document.get(field).getAsInt()
					: null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}
}
