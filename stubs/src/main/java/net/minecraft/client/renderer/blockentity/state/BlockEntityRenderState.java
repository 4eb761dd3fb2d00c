// Stand-in for Minecraft's BlockEntityRenderState: what a block entity renderer read.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public BlockEntityType<?> blockEntityType;
    public int lightCoords;
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;

    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.blockEntityType = blockEntity.getType();
        Level level = blockEntity.getLevel();
        // Packs raw block and sky light as block<<4 | sky<<20 (block 12, sky 15 gives 0xF000C0);
        // the game's light lookup also counts the light a block gives off.
        state.lightCoords = level == null ? 0xF000F0
                : level.getBrightness(LightLayer.BLOCK, state.blockPos) << 4 | level.getBrightness(LightLayer.SKY, state.blockPos) << 20;
        state.breakProgress = breakProgress;
    }
}
