/*
 * Loads a per-world anti-Xray switch from a small JSON file in the world root and caches the
 * result for each running server. A missing file is first written with schema 1 and enabled true.
 * The file is rejected if it is a symbolic link, is larger than 4096 bytes, or is not exactly a
 * schema of 1 plus a boolean enabled. A rejected file leaves the feature enabled and marks the
 * state as invalid. Until start runs, or after stop, state and enabled also report enabled and not
 * valid.
 */
package dev.braritec.rpg.official;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class AntiXrayConfig {
    public record State(boolean enabled, boolean valid) { }
    private static final Map<MinecraftServer, State> STATES = new ConcurrentHashMap<>();
    public static void start(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("forest-anti-xray.json");
        try {
            if (!Files.exists(file)) { var o = new JsonObject(); o.addProperty("schema", 1); o.addProperty("enabled", true); ArenaFiles.atomic(file, (o + "\n").getBytes(StandardCharsets.UTF_8)); }
            if (Files.isSymbolicLink(file) || Files.size(file) > 4096L) throw new IllegalArgumentException("Anti-Xray configuration bounds");
            var o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Comparing the whole key set rejects both extra and missing keys. intValueExact
            // throws for values such as 1.5 or out-of-range numbers, so they end up in the catch.
            if (!o.keySet().equals(Set.of("schema", "enabled")) || o.get("schema").getAsBigDecimal().intValueExact() != 1 || !o.get("enabled").isJsonPrimitive() || !o.getAsJsonPrimitive("enabled").isBoolean())
                throw new IllegalArgumentException("Anti-Xray configuration schema");
            STATES.put(server, new State(o.get("enabled").getAsBoolean(), true));
        } catch (Exception e) {
            // Every failure falls back to enabled-but-invalid, including an I/O error while
            // writing the default file.
            STATES.put(server, new State(true, false));
            LoggerFactory.getLogger("ForestAntiXray").error("Invalid anti-Xray settings retained; protective defaults remain active");
        }
    }
    public static State state(MinecraftServer server) { return STATES.getOrDefault(server, new State(true, false)); }
    public static boolean enabled(MinecraftServer server) { return state(server).enabled; }
    public static void stop(MinecraftServer server) { STATES.remove(server); }
    private AntiXrayConfig() { }
}
