// Stand-in for Minecraft's SpriteSet: sprites of a particle.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite first();

    TextureAtlasSprite get(int age, int lifetime);
}
