// Stand-in for Geyser's GeyserApi: the Bedrock connections a host example adds, the forms sent to them, and the event bus.
package org.geysermc.geyser.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventBus;

public class GeyserApi {
    private static final GeyserApi INSTANCE = new GeyserApi();

    private final Map<UUID, GeyserConnection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, List<Form>> sentForms = new ConcurrentHashMap<>();
    private final EventBus eventBus = new EventBus();

    protected GeyserApi() {
    }

    public static GeyserApi api() {
        return INSTANCE;
    }

    public void addConnection(GeyserConnection connection) {
        connections.put(connection.javaUuid(), connection);
    }

    public void removeConnection(UUID uuid) {
        connections.remove(uuid);
    }

    public boolean isBedrockPlayer(UUID uuid) {
        return uuid != null && connections.containsKey(uuid);
    }

    public GeyserConnection connectionByUuid(UUID uuid) {
        return uuid == null ? null : connections.get(uuid);
    }

    public List<? extends GeyserConnection> onlineConnections() {
        return new ArrayList<>(connections.values());
    }

    /**
     * The form is only stored for sentForms to return in this stub; Geyser sends it to the
     * player's Bedrock client.
     */
    public boolean sendForm(UUID uuid, Form form) {
        if (!isBedrockPlayer(uuid) || form == null) return false;
        sentForms.computeIfAbsent(uuid, ignored -> new CopyOnWriteArrayList<>()).add(form);
        return true;
    }

    public List<Form> sentForms(UUID uuid) {
        List<Form> forms = sentForms.get(uuid);
        return forms == null ? List.of() : List.copyOf(forms);
    }

    public EventBus eventBus() {
        return eventBus;
    }
}
