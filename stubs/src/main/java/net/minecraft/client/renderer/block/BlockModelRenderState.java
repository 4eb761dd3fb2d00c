// Stand-in for Minecraft's block model render state: which block's model to draw.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
    public BlockState block;
    public BlockDisplayContext context;

    public void clear() {
        block = null;
        context = null;
    }

    public boolean isEmpty() {
        return block == null;
    }
}
