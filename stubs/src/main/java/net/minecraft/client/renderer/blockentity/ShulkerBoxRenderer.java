// Stand-in for Minecraft's ShulkerBoxRenderer.
package net.minecraft.client.renderer.blockentity;

public class ShulkerBoxRenderer {
}
