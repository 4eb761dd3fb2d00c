// Stand-in for Geyser's SessionDisconnectEvent: a Bedrock session ended.
package org.geysermc.geyser.api.event.bedrock;

import org.geysermc.event.Event;
import org.geysermc.geyser.api.connection.GeyserConnection;

public class SessionDisconnectEvent implements Event {
    private final GeyserConnection connection;

    public SessionDisconnectEvent(GeyserConnection connection) {
        this.connection = connection;
    }

    public GeyserConnection connection() {
        return connection;
    }
}
