// Stand-in for Minecraft's DecoratedPotRenderState: what the pot renderer read from a decorated pot.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.PotDecorations;

public class DecoratedPotRenderState extends BlockEntityRenderState {
    public PotDecorations decorations = PotDecorations.EMPTY;
    public Direction direction = Direction.NORTH;
}
