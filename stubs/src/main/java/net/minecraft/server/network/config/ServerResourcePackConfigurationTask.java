// Stand-in for Minecraft's net.minecraft.server.network.config.ServerResourcePackConfigurationTask: the task that sends the server resource pack.
package net.minecraft.server.network.config;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ConfigurationTask;

public class ServerResourcePackConfigurationTask implements ConfigurationTask {
    public static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("server_resource_pack");

    /**
     * Sends nothing, unlike Minecraft, which offers the configured server resource pack.
     */
    @Override
    public void start(Consumer<Packet<?>> sender) {
    }

    @Override
    public ConfigurationTask.Type type() {
        return TYPE;
    }
}
