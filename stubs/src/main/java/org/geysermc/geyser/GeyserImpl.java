// Stand-in for Geyser's GeyserImpl: the running Geyser instance, its configuration and its start, which fires the define events.
package org.geysermc.geyser;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomBlocksEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomItemsEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent;
import org.geysermc.geyser.configuration.GeyserConfig;

public class GeyserImpl {
    private static final GeyserImpl INSTANCE = new GeyserImpl();
    private final GeyserConfig config = new GeyserConfig();

    protected GeyserImpl() {
    }

    public static GeyserImpl getInstance() {
        return INSTANCE;
    }

    public GeyserConfig config() {
        return config;
    }

    /** Geyser starts: it asks its listeners for their custom items, blocks, entity properties and entities. */
    public void start() {
        GeyserApi.api().eventBus().fire(new GeyserDefineCustomItemsEvent());
        GeyserApi.api().eventBus().fire(new GeyserDefineCustomBlocksEvent());
        GeyserApi.api().eventBus().fire(new GeyserDefineEntityPropertiesEvent());
        GeyserApi.api().eventBus().fire(new GeyserDefineEntitiesEvent());
    }
}
