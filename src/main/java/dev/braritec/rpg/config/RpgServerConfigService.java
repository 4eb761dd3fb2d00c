/*
 * Loads, checks and hands out the RpgServerConfig of the running server. The file lives at
 * serverconfig/forest-rpg-balance.json in the world folder and is written from
 * RpgServerConfig.defaults() when it is missing, as the other serverconfig readers do. Every read
 * goes through Gson, then migrateToCurrentBalance, then validationErrors. An older schema that
 * migrates cleanly is written back at the current schema. A file that cannot be read, parsed or
 * validated is never applied: at startup the server runs on the defaults and diagnostics report
 * the file as invalid, and on reload the previous config stays active. current is the hot path, so
 * it only reads one volatile field unless the server changed.
 */
package dev.braritec.rpg.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.classarena.ArenaFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Per-server owner of the balance file: first load, diagnostics and validated reloads. */
public final class RpgServerConfigService {
    /** Relative to the world folder; also the name shown in diagnostics. */
    private static final String FILE = "serverconfig/forest-rpg-balance.json";
    /** The default file is about 10 KiB; anything past 256 KiB is refused before reading. */
    private static final long MAX_FILE_BYTES = 256L * 1024L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final RpgServerConfig DEFAULTS = RpgServerConfig.defaults();

    /**
     * The config in force and where it came from, for the one server that loaded it. Replaced as a
     * whole, so readers never see a config paired with another server's diagnostics.
     */
    private record Active(MinecraftServer server, RpgServerConfig config, String source,
                          List<String> validationErrors, boolean validFile) {}

    /** Outcome of one read of the file: the config to apply, or the reasons it was refused. */
    private record Read(RpgServerConfig config, String source, List<String> validationErrors) {
        boolean valid() {
            return config != null && validationErrors.isEmpty();
        }
    }

    /** What /rpg diagnostico and the runtime audit report about the config in force. */
    public record Diagnostics(String source, List<String> validationErrors, boolean validFile) {
        public Diagnostics {
            validationErrors = List.copyOf(validationErrors);
        }
    }

    /**
     * applied is false when the file was refused; validationErrors then names the rejected keys
     * and the previous config stays active.
     */
    public record ReloadResult(boolean applied, List<String> validationErrors, String source) {
        public ReloadResult {
            validationErrors = List.copyOf(validationErrors);
        }
    }

    private static volatile Active active;
    private static boolean initialized;

    private RpgServerConfigService() {
    }

    /**
     * Loads the file as the server starts, so a broken file is reported in the log before the
     * first player joins, and drops the loaded state when the server stops.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ServerLifecycleEvents.SERVER_STARTING.register(server -> load(server));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            synchronized (RpgServerConfigService.class) {
                Active current = active;
                if (current != null && current.server() == server) active = null;
            }
        });
    }

    /**
     * Never null. A null server (a client-side level) gets the defaults; a server seen for the
     * first time is loaded on the spot.
     */
    public static RpgServerConfig current(MinecraftServer server) {
        if (server == null) return DEFAULTS;
        Active current = active;
        if (current != null && current.server() == server) return current.config();
        return load(server).config();
    }

    public static Diagnostics diagnostics(MinecraftServer server) {
        if (server == null) return new Diagnostics("predeterminado (sin servidor)", List.of(), false);
        Active current = active;
        if (current == null || current.server() != server) current = load(server);
        return new Diagnostics(current.source(), current.validationErrors(), current.validFile());
    }

    /**
     * Rereads the file. Only a file that parses and validates replaces the config in force; a
     * refused file leaves the previous config and its diagnostics untouched.
     */
    public static synchronized ReloadResult reload(MinecraftServer server) {
        if (server == null) return new ReloadResult(false, List.of("server"), "predeterminado (sin servidor)");
        Read read = read(server);
        if (!read.valid()) {
            BraritecRpgMod.LOGGER.error("Configuración de balance rechazada ({}); sigue activa la anterior: {}",
                    read.source(), read.validationErrors());
            // A server that never loaded gets the defaults now, so current keeps working.
            Active current = active;
            if (current == null || current.server() != server) {
                active = new Active(server, DEFAULTS, invalidSource(), read.validationErrors(), false);
            }
            return new ReloadResult(false, read.validationErrors(), read.source());
        }
        active = new Active(server, read.config(), read.source(), List.of(), true);
        BraritecRpgMod.LOGGER.info("Configuración de balance recargada desde {}", read.source());
        return new ReloadResult(true, List.of(), read.source());
    }

    /**
     * The first load for a server. An invalid file is logged and the defaults are used, with
     * validFile false so the runtime audit fails until the file is fixed and reloaded.
     */
    private static synchronized Active load(MinecraftServer server) {
        Active current = active;
        if (current != null && current.server() == server) return current;
        Read read = read(server);
        Active loaded;
        if (read.valid()) {
            loaded = new Active(server, read.config(), read.source(), List.of(), true);
            BraritecRpgMod.LOGGER.info("Configuración de balance cargada desde {}", read.source());
        } else {
            loaded = new Active(server, DEFAULTS, invalidSource(), read.validationErrors(), false);
            BraritecRpgMod.LOGGER.error("Configuración de balance inválida ({}); se usan los valores por defecto: {}",
                    read.source(), read.validationErrors());
        }
        active = loaded;
        return loaded;
    }

    /**
     * Writes the defaults when the file is missing, then parses, migrates and validates. An old
     * schema that migrates without errors is written back at CURRENT_SCHEMA; if that write fails
     * the migrated config is still used and the file is left for the next start.
     */
    private static Read read(MinecraftServer server) {
        Path path = path(server);
        try {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                ArenaFiles.atomic(path, encode(DEFAULTS));
                return new Read(DEFAULTS, "predeterminado nuevo " + FILE, List.of());
            }
            // A directory or link in place of the file is refused rather than followed.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                return new Read(null, FILE, List.of("file"));
            }
            if (Files.size(path) > MAX_FILE_BYTES) {
                return new Read(null, FILE, List.of("file"));
            }
            String text = Files.readString(path, StandardCharsets.UTF_8);
            RpgServerConfig parsed = GSON.fromJson(text, RpgServerConfig.class);
            // An empty file or a literal null parses to null.
            if (parsed == null) return new Read(null, FILE, List.of("json"));
            RpgServerConfig migrated = parsed.migrateToCurrentBalance();
            List<String> errors = migrated.validationErrors();
            if (!errors.isEmpty()) return new Read(null, FILE, errors);
            if (migrated != parsed) {
                try {
                    ArenaFiles.atomic(path, encode(migrated));
                    BraritecRpgMod.LOGGER.info("Configuración de balance migrada del esquema {} al {}",
                            parsed.schemaVersion(), migrated.schemaVersion());
                } catch (IOException writeFailure) {
                    BraritecRpgMod.LOGGER.warn("No se pudo guardar la configuración de balance migrada; se usa en memoria",
                            writeFailure);
                }
            }
            return new Read(migrated, "archivo " + FILE, List.of());
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException malformed) {
            // Gson reports syntax and type errors as JsonParseException; a section constructor or
            // a number out of int range can also throw while the records are built.
            return new Read(null, FILE, List.of("json"));
        } catch (IOException unreadable) {
            BraritecRpgMod.LOGGER.error("No se pudo leer ni crear {}", FILE, unreadable);
            return new Read(null, FILE, List.of("file"));
        }
    }

    private static byte[] encode(RpgServerConfig config) {
        return (GSON.toJson(config) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String invalidSource() {
        return "predeterminado (archivo inválido: " + FILE + ")";
    }

    private static Path path(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
    }
}
