// Stand-in for Geyser's internal entity.type.Entity: a tracked entity with Bedrock flags and its session.
package org.geysermc.geyser.entity.type;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.entity.type.GeyserEntity;
import org.geysermc.geyser.shaded.org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

public class Entity extends GeyserEntity {
    private final GeyserConnection session;
    private final Set<EntityFlag> flags = EnumSet.noneOf(EntityFlag.class);
    private int metadataUpdates;

    public Entity(GeyserConnection session, UUID uuid) {
        super(uuid);
        this.session = session;
    }

    public GeyserConnection getSession() {
        return session;
    }

    public synchronized boolean getFlag(EntityFlag flag) {
        return flags.contains(flag);
    }

    public synchronized void setFlag(EntityFlag flag, boolean value) {
        if (value) flags.add(flag);
        else flags.remove(flag);
    }

    /**
     * Only counts calls in this stub; Geyser's Entity sends the changed metadata to the Bedrock
     * client here.
     */
    public synchronized void updateBedrockMetadata() {
        metadataUpdates++;
    }

    public synchronized int metadataUpdates() {
        return metadataUpdates;
    }
}
