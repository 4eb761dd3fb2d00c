// Stand-in for Geyser's ServerSpawnEntityEvent: a Java entity is about to appear for a Bedrock session; listeners may pick its kind.
package org.geysermc.geyser.api.event.java;

import java.util.UUID;
import java.util.function.Consumer;
import org.geysermc.event.Event;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition;
import org.geysermc.geyser.api.entity.type.GeyserEntity;

public class ServerSpawnEntityEvent implements Event {
    private final GeyserConnection connection;
    private final UUID uuid;
    private GeyserEntityDefinition definition;
    private Consumer<GeyserEntity> preSpawnConsumer;

    public ServerSpawnEntityEvent(GeyserConnection connection, UUID uuid, GeyserEntityDefinition definition) {
        this.connection = connection;
        this.uuid = uuid;
        this.definition = definition;
    }

    public GeyserConnection connection() {
        return connection;
    }

    public UUID uuid() {
        return uuid;
    }

    public GeyserEntityDefinition definition() {
        return definition;
    }

    public void definition(GeyserEntityDefinition definition) {
        this.definition = definition;
    }

    public void preSpawnConsumer(Consumer<GeyserEntity> consumer) {
        this.preSpawnConsumer = consumer;
    }

    public Consumer<GeyserEntity> preSpawnConsumer() {
        return preSpawnConsumer;
    }
}
