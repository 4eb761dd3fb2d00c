// Stand-in for Fabric API's Indigo AltModelBlockRendererImpl: the block being rendered, and the quad transform step mixins hook.
package net.fabricmc.fabric.impl.client.indigo.renderer.render;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class AltModelBlockRendererImpl {
    private BlockAndTintGetter level;
    private BlockPos pos;
    private BlockState blockState;

    public AltModelBlockRendererImpl(BlockAndTintGetter level, BlockPos pos, BlockState blockState) {
        this.level = level;
        this.pos = pos;
        this.blockState = blockState;
    }

    // Keeps a quad unless there is none or no block is being rendered.
    protected boolean transform(MutableQuadView quad) {
        return quad != null && level != null && pos != null && blockState != null;
    }
}
