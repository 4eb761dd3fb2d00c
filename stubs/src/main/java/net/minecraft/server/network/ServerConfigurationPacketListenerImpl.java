// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl: the listener during configuration; runs its queued tasks in order.
package net.minecraft.server.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.config.ServerResourcePackConfigurationTask;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final Queue<ConfigurationTask> configurationTasks = new ConcurrentLinkedQueue<>();
    private ConfigurationTask currentTask;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    public void addTask(ConfigurationTask task) {
        configurationTasks.add(task);
    }

    protected void addOptionalTasks() {
        server.getServerResourcePack().ifPresent(info -> configurationTasks.add(new ServerResourcePackConfigurationTask()));
    }

    public void handleResourcePackResponse(ServerboundResourcePackPacket packet) {
        if (packet.action().isTerminal() && currentTask instanceof ServerResourcePackConfigurationTask)
            completeTask(ServerResourcePackConfigurationTask.TYPE);
    }

    public void startNextTask() {
        if (currentTask != null) return;
        currentTask = configurationTasks.poll();
        if (currentTask != null) currentTask.start(connection::send);
    }

    public ConfigurationTask currentTask() {
        return currentTask;
    }

    public void completeTask(ConfigurationTask.Type type) {
        if (currentTask == null || !currentTask.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: " + (currentTask == null ? null : currentTask.type()) + ", requested: " + type);
        }
        currentTask = null;
        startNextTask();
    }
}
