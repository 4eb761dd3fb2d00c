// Stand-in for Fabric API's LevelExtractionContext: what a level-extraction listener reads and fills in.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelExtractionContext {
    private final ClientLevel level;
    private final Camera camera;
    private final DeltaTracker deltaTracker;
    private final LevelRenderState levelState;

    public LevelExtractionContext(ClientLevel level, Camera camera, DeltaTracker deltaTracker, LevelRenderState levelState) {
        this.level = level;
        this.camera = camera;
        this.deltaTracker = deltaTracker;
        this.levelState = levelState;
    }

    public ClientLevel level() {
        return level;
    }

    public Camera camera() {
        return camera;
    }

    public DeltaTracker deltaTracker() {
        return deltaTracker;
    }

    public LevelRenderState levelState() {
        return levelState;
    }
}
