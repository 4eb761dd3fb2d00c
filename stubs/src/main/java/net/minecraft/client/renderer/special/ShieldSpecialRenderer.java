// Stand-in for Minecraft's ShieldSpecialRenderer.
package net.minecraft.client.renderer.special;

public class ShieldSpecialRenderer {
}
