/*
 * Holds the client's dynamic light settings in memory, loaded once from a JSON file in the config
 * directory when the class initializes. save replaces the in-memory value first, then writes the
 * file through a temporary sibling that is moved over the target. load reads each field on its own
 * and passes absent or unreadable ones as null to DynamicLightSettings.sanitized. An absent, empty
 * or unparseable file yields the defaults.
 */
package dev.braritec.rpg.client.dynamiclight;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.dynamiclight.DynamicLightSettings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/** Client-local dynamic light settings; a missing or damaged file falls back to defaults. */
public final class DynamicLightSettingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("braritec-rpg-dynamic-light.json");

    private static DynamicLightSettings current = load();

    private DynamicLightSettingsStore() {
    }

    public static DynamicLightSettings current() {
        return current;
    }

    public static void save(DynamicLightSettings settings) {
        // The new settings take effect for the session even if writing the file fails below.
        current = settings;
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject document = new JsonObject();
            document.addProperty("enabled", settings.enabled());
            document.addProperty("radius", settings.radius());
            document.addProperty("max_light_level", settings.maxLightLevel());
            document.addProperty("colored_enabled", settings.coloredEnabled());
            document.addProperty("ambient_floor", settings.ambientFloor());

            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(document, writer);
            }
            // An atomic replace is tried first; if it throws IOException, a plain replacing move
            // is used instead.
            try {
                Files.move(
                        temporary,
                        FILE,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            BraritecRpgMod.LOGGER.warn(
                    "No se pudo guardar la iluminación dinámica del cliente.",
                    exception
            );
            // A failed save removes the temporary file, and an error during that cleanup is
            // ignored.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    private static DynamicLightSettings load() {
        if (!Files.isRegularFile(FILE)) {
            return DynamicLightSettings.DEFAULT;
        }
        try (Reader reader = Files.newBufferedReader(FILE)) {
            JsonObject document = GSON.fromJson(reader, JsonObject.class);
            // Gson returns null for a file with no JSON content, which is treated as defaults.
            if (document == null) {
                return DynamicLightSettings.DEFAULT;
            }
            return DynamicLightSettings.sanitized(
                    bool(document, "enabled"),
                    integer(document, "radius"),
                    integer(document, "max_light_level"),
                    bool(document, "colored_enabled"),
                    integer(document, "ambient_floor")
            );
        } catch (RuntimeException | IOException exception) {
            BraritecRpgMod.LOGGER.warn(
                    "Configuración de iluminación dinámica inválida; se usan valores seguros.",
                    exception
            );
            return DynamicLightSettings.DEFAULT;
        }
    }

    /**
     * Returns null when the field is absent, is not a primitive, or cannot be read; a string
     * primitive is parsed the way Boolean.parseBoolean does it, so "yes" reads as false.
     */
    private static Boolean bool(JsonObject document, String field) {
        try {
            return document.has(field) && document.get(field).isJsonPrimitive()
                    ? document.get(field).getAsBoolean()
                    : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns null when the field is absent, is not a primitive, or its conversion throws, such as
     * a non-numeric string.
     */
    private static Integer integer(JsonObject document, String field) {
        try {
            return document.has(field) && document.get(field).isJsonPrimitive()
                    ? document.get(field).getAsInt()
                    : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
