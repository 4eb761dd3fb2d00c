// Stand-in for Minecraft's BlockDisplayEntityRenderState.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.world.entity.Display;

public class BlockDisplayEntityRenderState extends EntityRenderState {
    public Display.RenderState renderState;
    public final BlockModelRenderState blockModel = new BlockModelRenderState();
}
