// Stand-in for Geyser's GeyserConfig: the configuration parts the mod reads (gameplay settings).
package org.geysermc.geyser.configuration;

public class GeyserConfig {
    private final GameplayConfig gameplay = new GameplayConfig();

    public GameplayConfig gameplay() {
        return gameplay;
    }

    public static class GameplayConfig {
        private volatile boolean forceResourcePacks;

        public boolean forceResourcePacks() {
            return forceResourcePacks;
        }

        public void forceResourcePacks(boolean force) {
            this.forceResourcePacks = force;
        }
    }
}
