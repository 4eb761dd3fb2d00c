// Stand-in for Minecraft's ChestRenderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiblockChestResources;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.joml.Matrix4f;

public class ChestRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, ChestRenderState> {
    public static final MultiblockChestResources<ModelLayerLocation> LAYERS = new MultiblockChestResources<>(
            new ModelLayerLocation(Identifier.withDefaultNamespace("chest"), "main"),
            new ModelLayerLocation(Identifier.withDefaultNamespace("double_chest_left"), "main"),
            new ModelLayerLocation(Identifier.withDefaultNamespace("double_chest_right"), "main"));
    protected final BlockEntityRendererProvider.Context context;

    public ChestRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
    }

    @Override
    public ChestRenderState createRenderState() {
        return new ChestRenderState();
    }

    protected static Matrix4f modelTransformation(Direction facing) {
        return new Matrix4f().translate(0.5F, 0.5F, 0.5F)
                .rotateY((float) Math.toRadians(-facing.toYRot()))
                .translate(-0.5F, -0.5F, -0.5F);
    }

    @Override
    public void submit(ChestRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
