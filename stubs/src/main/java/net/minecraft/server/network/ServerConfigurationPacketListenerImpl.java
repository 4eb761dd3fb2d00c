// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl: the listener during configuration; runs its queued tasks in order.
package net.minecraft.server.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.config.ServerResourcePackConfigurationTask;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final Queue<ConfigurationTask> configurationTasks = new ConcurrentLinkedQueue<>();
    private ConfigurationTask currentTask;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    /**
     * The connection enters configuration: Fabric API's CONFIGURE lets mods add their tasks, the game queues its optional
     * ones, and the first task starts.
     */
    public void startConfiguration() {
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(this, server);
        if (!connection.isConnected()) return;
        addOptionalTasks();
        if (connection.isConnected()) startNextTask();
    }

    /** A tick of the connection: the current task may finish, or fail, which ends the connection. */
    public void tick() {
        ConfigurationTask task = currentTask;
        if (task == null || !connection.isConnected()) return;
        try {
            if (task.tick()) completeTask(task.type());
        } catch (RuntimeException failure) {
            disconnect(Component.literal(String.valueOf(failure.getMessage())));
        }
    }

    /** Every task has run: the player may enter play. */
    public boolean isConfigured() {
        return currentTask == null && configurationTasks.isEmpty();
    }

    /** A payload from the client goes to the configuration receiver Fabric API holds for its type. */
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        receive(packet.payload());
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void receive(T payload) {
        ServerConfigurationNetworking.ConfigurationPacketHandler<T> receiver = ServerConfigurationNetworking.getReceiver((CustomPacketPayload.Type<T>) payload.type());
        if (receiver != null) receiver.receive(payload, new ServerConfigurationNetworking.Context(server, this,
                reply -> send(ServerConfigurationNetworking.createClientboundPacket(reply))));
    }

    /** A connection closed during configuration: Fabric API's configuration DISCONNECT. */
    @Override
    public void onDisconnect(DisconnectionDetails details) {
        ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(this, server);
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
