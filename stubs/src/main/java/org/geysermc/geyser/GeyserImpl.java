// Stand-in for Geyser's GeyserImpl: the running Geyser instance and its configuration.
package org.geysermc.geyser;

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
}
