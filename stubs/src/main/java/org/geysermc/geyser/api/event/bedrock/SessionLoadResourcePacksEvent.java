// Stand-in for Geyser's SessionLoadResourcePacksEvent: the resource packs a Bedrock session is offered, in order.
package org.geysermc.geyser.api.event.bedrock;

import java.util.ArrayList;
import java.util.List;
import org.geysermc.event.Event;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.pack.ResourcePack;

public class SessionLoadResourcePacksEvent implements Event {
    private final GeyserConnection connection;
    private final List<ResourcePack> packs;

    public SessionLoadResourcePacksEvent(GeyserConnection connection, List<ResourcePack> packs) {
        this.connection = connection;
        this.packs = new ArrayList<>(packs);
    }

    public GeyserConnection connection() {
        return connection;
    }

    /**
     * Read-only in this stub; Geyser's event also lets listeners register and unregister packs for
     * the session.
     */
    public List<ResourcePack> resourcePacks() {
        return List.copyOf(packs);
    }
}
