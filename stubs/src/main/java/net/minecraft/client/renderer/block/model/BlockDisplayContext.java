// Stand-in for Minecraft's BlockDisplayContext.
package net.minecraft.client.renderer.block.model;

public class BlockDisplayContext {
    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
