// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one sprite quad.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Keeps a sprite, size and alpha; draws nothing; layer always opaque.
 */
public class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected float alpha = 1.0F;
    protected TextureAtlasSprite sprite;

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    protected Layer getLayer() {
        return Layer.OPAQUE;
    }

    public enum Layer {
        OPAQUE, TRANSLUCENT
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }
}
