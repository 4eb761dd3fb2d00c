// Stand-in for Minecraft's BlockModelResolver: resolves block models (here: none).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/**
 * update only records the block and its context; unlike Minecraft, no model is resolved.
 */
public class BlockModelResolver {
    private final ModelManager modelManager;

    public BlockModelResolver(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void update(BlockModelRenderState state, BlockState block, BlockDisplayContext context) {
        state.block = block;
        state.context = context;
    }
}
