/*
 * Keeps the selected microphone id in memory and mirrors it to a JSON file in the Fabric config
 * directory. The value is read once when the class loads and afterwards changes only through
 * selectInputDevice, which updates memory first and then rewrites the file. Both accessors are
 * synchronized on the class, so a reader never sees a half-finished update. Read problems fall
 * back to "default" and write problems are only logged.
 */
package dev.braritec.rpg.client.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.braritec.rpg.BraritecRpgMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/** Durable selection of the operating system microphone. */
final class VoiceSettingsStore {
    /**
     * Written into every saved file; load does not read it back.
     */
    private static final int FORMAT_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("forest-of-dearest-wishes-voice.json");

    /**
     * Initialised from disk during class loading, before any accessor can run.
     */
    private static String selectedInputDeviceId = load();

    private VoiceSettingsStore() {
    }

    static synchronized String selectedInputDeviceId() {
        return selectedInputDeviceId;
    }

    static synchronized void selectInputDevice(String inputDeviceId) {
        String sanitized = VoiceInputDeviceCatalog.sanitizeId(inputDeviceId);
        // Re-selecting the current id skips the disk write entirely.
        if (sanitized.equals(selectedInputDeviceId)) {
            return;
        }

        // Memory is updated before the write, so the choice still holds for this session even if
        // saving fails.
        selectedInputDeviceId = sanitized;
        // The JSON goes to a sibling .tmp file first, so an interrupted write leaves the previous
        // file intact.
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject document = new JsonObject();
            document.addProperty("format_version", FORMAT_VERSION);
            document.addProperty("input_device_id", selectedInputDeviceId);
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(document, writer);
            }
            try {
                Files.move(temporary, FILE,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            BraritecRpgMod.LOGGER.warn("No se pudo guardar la selección de micrófono.", exception);
            try {
                // Removes the leftover temporary file so a failed save does not leave it behind.
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Best-effort cleanup only.
            }
        }
    }

    private static String load() {
        // No file yet, as on first launch, means the system default.
        if (!Files.isRegularFile(FILE)) {
            return "default";
        }
        try (Reader reader = Files.newBufferedReader(FILE)) {
            // Gson returns null for an empty file and throws a RuntimeException for malformed
            // JSON; both cases end in "default".
            JsonObject document = GSON.fromJson(reader, JsonObject.class);
            // A missing key, or an object or array in its place, also yields "default";
            // input_device_id is the only field read.
            if (document == null || !document.has("input_device_id")
                    || !document.get("input_device_id").isJsonPrimitive()) {
                return "default";
            }
            return VoiceInputDeviceCatalog.sanitizeId(document.get("input_device_id").getAsString());
        } catch (RuntimeException | IOException exception) {
            BraritecRpgMod.LOGGER.warn("Configuración de voz inválida; se usará el micrófono predeterminado.", exception);
            return "default";
        }
    }
}
