// Stand-in for Minecraft's TextureManager: a map from id to texture.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /**
     * Unknown ids give null here; Minecraft loads and registers a texture.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
