// Stand-in for Minecraft's DecoratedPotRenderer.
package net.minecraft.client.renderer.blockentity;

public class DecoratedPotRenderer {
}
