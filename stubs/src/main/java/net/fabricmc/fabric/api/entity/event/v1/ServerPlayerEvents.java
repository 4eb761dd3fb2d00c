// Stand-in for Fabric API's ServerPlayerEvents: player join, leave and respawn.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public class ServerPlayerEvents {
    public static final Event<Join> JOIN = new Event<>(listeners -> player -> {
        for (Join listener : listeners) listener.onJoin(player);
    });
    public static final Event<Leave> LEAVE = new Event<>(listeners -> player -> {
        for (Leave listener : listeners) listener.onLeave(player);
    });
    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(listeners -> (oldPlayer, newPlayer, alive) -> {
        for (AfterRespawn listener : listeners) listener.afterRespawn(oldPlayer, newPlayer, alive);
    });

    private ServerPlayerEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onJoin(ServerPlayer player);
    }

    @FunctionalInterface
    public interface Leave {
        void onLeave(ServerPlayer player);
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
