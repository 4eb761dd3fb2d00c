// Stand-in for Fabric API's ServerConfigurationConnectionEvents: a connection enters or leaves the configuration phase.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public class ServerConfigurationConnectionEvents {
    public static final Event<Configure> CONFIGURE = new Event<>(listeners -> (handler, server) -> {
        for (Configure listener : listeners) listener.onSendConfiguration(handler, server);
    });
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, server) -> {
        for (Disconnect listener : listeners) listener.onConfigureDisconnect(handler, server);
    });

    private ServerConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
