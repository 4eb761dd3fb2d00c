// Stand-in for Minecraft's BlockAndTintGetter: a block view with light.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
}
