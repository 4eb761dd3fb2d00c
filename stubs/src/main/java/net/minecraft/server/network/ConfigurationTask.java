// Stand-in for Minecraft's net.minecraft.server.network.ConfigurationTask: a task run while a player configures.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    Type type();

    default boolean tick() {
        return false;
    }

    record Type(String id) {
        @Override
        public String toString() {
            return id;
        }
    }
}
