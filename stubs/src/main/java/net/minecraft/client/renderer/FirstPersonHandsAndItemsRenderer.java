// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer.
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
