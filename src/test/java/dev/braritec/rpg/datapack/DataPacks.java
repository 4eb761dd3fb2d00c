/*
 * Test helper: the shared server with the data packs on the classpath loaded and a level for each
 * dimension they declare, as the host's start makes them (a no-op once the start has done it), and
 * the removal of the levels a test had to add, so later tests find the server as it was.
 */
package dev.braritec.rpg.datapack;

import dev.braritec.rpg.TestServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.DataPackLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;

final class DataPacks {
    private DataPacks() {
    }

    static MinecraftServer loaded() {
        MinecraftServer server = TestServer.host().server();
        DataPackLoader.load(server);
        return server;
    }

    /** Adds a level for each declared dimension the server lacks; returns the ones it added. */
    static List<ResourceKey<Level>> levels() {
        MinecraftServer server = loaded();
        List<ResourceKey<Level>> added = new ArrayList<>();
        for (Map.Entry<ResourceKey<Level>, LevelStem> dimension : DataPackLoader.dimensions(server).entrySet()) {
            if (server.getLevel(dimension.getKey()) != null) continue;
            server.addLevel(new ServerLevel(server, Runnable::run, null,
                    new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData()),
                    dimension.getKey(), dimension.getValue(), false, 0L, List.of(), false));
            added.add(dimension.getKey());
        }
        return added;
    }

    @SuppressWarnings("unchecked")
    static void remove(List<ResourceKey<Level>> added) {
        try {
            var field = MinecraftServer.class.getDeclaredField("levels");
            field.setAccessible(true);
            ((Map<ResourceKey<Level>, ServerLevel>) field.get(TestServer.host().server())).keySet().removeAll(added);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
