// Stand-in for Minecraft's level extractor: decides which entities are drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class LevelExtractor {
    public boolean isEntityVisible(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ, float partialTick, long fadeMillis) {
        return frustum == null || frustum.isVisible(entity.getBoundingBox());
    }
}
