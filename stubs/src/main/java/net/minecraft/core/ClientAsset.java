// Stand-in for Minecraft's net.minecraft.core.ClientAsset: an asset the client loads, named by id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        default Identifier texturePath() {
            return id().withPrefix("textures/").withSuffix(".png");
        }
    }
}
