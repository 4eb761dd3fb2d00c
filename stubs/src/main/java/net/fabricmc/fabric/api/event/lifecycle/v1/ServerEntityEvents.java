// Stand-in for Fabric API's ServerEntityEvents: entity load (with a veto before it) and unload in server levels.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

public class ServerEntityEvents {
    public static final Event<AllowLoad> ALLOW_LOAD = new Event<>(listeners -> (entity, level, reason, fromDisk) -> {
        for (AllowLoad listener : listeners) {
            if (!listener.allowLoad(entity, level, reason, fromDisk)) return false;
        }
        return true;
    });
    public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, level) -> {
        for (Load listener : listeners) listener.onLoad(entity, level);
    });
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(listeners -> (entity, level) -> {
        for (Unload listener : listeners) listener.onUnload(entity, level);
    });

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface AllowLoad {
        boolean allowLoad(Entity entity, ServerLevel level, EntitySpawnReason spawnReason, boolean loadedFromDisk);
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
