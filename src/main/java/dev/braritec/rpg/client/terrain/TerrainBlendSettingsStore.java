/*
 * Persists the chosen terrain blend mode as a small JSON file in the Fabric config directory and
 * caches it in memory. The file is read once when the class initialises, and current() then
 * returns the cached value. save updates the cache before writing, so callers see the new mode
 * even if the file write fails.
 */
package dev.braritec.rpg.client.terrain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.visual.TerrainBlendMode;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

public final class TerrainBlendSettingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("forest-of-dearest-wishes-terrain-blend.json");
    /**
     * Volatile so a mode saved on one thread is visible to any thread reading current().
     */
    private static volatile TerrainBlendMode current = load();

    private TerrainBlendSettingsStore() {
    }

    public static TerrainBlendMode current() {
        return current;
    }

    public static void save(TerrainBlendMode mode) {
        // A null mode is stored as DEFAULT, and memory is updated before any disk work.
        current = mode == null ? TerrainBlendMode.DEFAULT : mode;
        // Writes go to a sibling .tmp file first, so a failed write leaves the existing settings
        // file untouched.
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject document = new JsonObject();
            // schema_version is written, but load reads only mode.
            document.addProperty("schema_version", 1);
            document.addProperty("mode", current.serializedName());
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(document, writer);
            }
            try {
                Files.move(temporary, FILE,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                // Falls back to a plain replacing move where the file system rejects an atomic
                // move.
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            BraritecRpgMod.LOGGER.warn(
                    "No se pudo guardar la transición visual del terreno.", exception);
            try {
                // Removes the leftover temporary file; a failure to delete it is ignored.
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    private static TerrainBlendMode load() {
        // A missing file gives DEFAULT without logging.
        if (!Files.isRegularFile(FILE)) {
            return TerrainBlendMode.DEFAULT;
        }
        try (Reader reader = Files.newBufferedReader(FILE)) {
            JsonObject document = GSON.fromJson(reader, JsonObject.class);
            // Empty JSON, or a missing or non-primitive mode, also gives DEFAULT.
            if (document == null || !document.has("mode")
                    || !document.get("mode").isJsonPrimitive()) {
                return TerrainBlendMode.DEFAULT;
            }
            return TerrainBlendMode.fromSerializedName(document.get("mode").getAsString());
        } catch (RuntimeException | IOException exception) {
            BraritecRpgMod.LOGGER.warn(
                    "Transición visual del terreno inválida; se usa el valor seguro.", exception);
            return TerrainBlendMode.DEFAULT;
        }
    }
}
