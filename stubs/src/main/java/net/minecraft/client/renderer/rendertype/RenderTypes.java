// Stand-in for Minecraft's RenderTypes: makes named render types.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/**
 * Builds a fresh object per call; the game caches types per texture.
 */
public class RenderTypes {
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType outline(Identifier texture) {
        return new RenderType("outline", texture);
    }

    public static RenderType debugQuads() {
        return new RenderType("debug_quads", null);
    }
}
