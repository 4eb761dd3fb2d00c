// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: a server player's statistics, read from and saved to its file in the world's stats folder.
package net.minecraft.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ServerStatsCounter extends StatsCounter {
    private final Path file;

    /** The statistics the file holds, if there is one: {"stats": {"minecraft:custom": {"minecraft:deaths": 2}, ...}}. */
    public ServerStatsCounter(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject stats = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("stats");
            if (stats != null) for (Map.Entry<String, JsonElement> kind : stats.entrySet()) {
                StatType<?> type = BuiltInRegistries.STAT_TYPE.getValue(Identifier.parse(kind.getKey()));
                if (type != null && kind.getValue().isJsonObject()) read(type, kind.getValue().getAsJsonObject());
            }
        } catch (IOException | RuntimeException unreadable) {
            com.mojang.logging.LogUtils.getLogger().error("Couldn't read statistics file {}", file, unreadable);
        }
    }

    /** Each value of a kind named by its id in the kind's registry; ids the registry doesn't hold are left out. */
    private <T> void read(StatType<T> type, JsonObject values) {
        for (Map.Entry<String, JsonElement> value : values.entrySet())
            type.getRegistry().getOptional(Identifier.parse(value.getKey())).ifPresent(key -> setValue(type.get(key), value.getValue().getAsInt()));
    }

    /** Writes every statistic to the file, grouped by kind, each value under its id. */
    public synchronized void save() {
        JsonObject stats = new JsonObject();
        for (Map.Entry<Stat<?>, Integer> entry : values.entrySet()) {
            String kind = BuiltInRegistries.STAT_TYPE.getKey(entry.getKey().getType()).toString();
            if (!stats.has(kind)) stats.add(kind, new JsonObject());
            stats.getAsJsonObject(kind).addProperty(key(entry.getKey()), entry.getValue());
        }
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> String key(Stat<T> stat) {
        return stat.getType().getRegistry().getKey(stat.getValue()).toString();
    }
}
