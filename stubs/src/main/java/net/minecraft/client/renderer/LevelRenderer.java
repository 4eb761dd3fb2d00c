// Stand-in for Minecraft's LevelRenderer: counts geometry invalidations.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;

public class LevelRenderer {
    private int invalidations;

    public void invalidateCompiledGeometry(ClientLevel level, Options options, Camera camera, BlockColors blockColors) {
        invalidations++;
    }

    public int invalidations() {
        return invalidations;
    }
}
