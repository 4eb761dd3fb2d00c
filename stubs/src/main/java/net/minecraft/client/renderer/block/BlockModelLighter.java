// Stand-in for Minecraft's BlockModelLighter.
package net.minecraft.client.renderer.block;

public class BlockModelLighter {
}
