// Stand-in for Minecraft's UvMapping.
package net.minecraft.client.renderer.texture;

public interface UvMapping {
}
