// Stand-in for Minecraft's ChestRenderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.object.chest.ChestModel;
import net.minecraft.client.renderer.MultiblockChestResources;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/**
 * Only an ender chest gets a material on extraction; other chests keep the state's default,
 * whereas Minecraft also tells trapped and festive chests apart.
 */
public class ChestRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, ChestRenderState> {
    public static final MultiblockChestResources<ModelLayerLocation> LAYERS = new MultiblockChestResources<>(
            new ModelLayerLocation(Identifier.withDefaultNamespace("chest"), "main"),
            new ModelLayerLocation(Identifier.withDefaultNamespace("double_chest_left"), "main"),
            new ModelLayerLocation(Identifier.withDefaultNamespace("double_chest_right"), "main"));
    protected final BlockEntityRendererProvider.Context context;
    private final MultiblockChestResources<ChestModel> models;

    public ChestRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
        // In this stub the context bakes the same empty root for every layer, so the single model
        // and both double halves have no shape of their own.
        this.models = LAYERS.map(layer -> new ChestModel(context.bakeLayer(layer)));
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
    public void extractRenderState(T blockEntity, ChestRenderState state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderState.extractBase(blockEntity, state, breakProgress);
        BlockState blockState = blockEntity.getBlockState();
        state.type = blockState.hasProperty(ChestBlock.TYPE) ? blockState.getValue(ChestBlock.TYPE) : ChestType.SINGLE;
        state.facing = blockState.hasProperty(ChestBlock.FACING) ? blockState.getValue(ChestBlock.FACING) : Direction.SOUTH;
        if (blockEntity instanceof EnderChestBlockEntity ender) {
            state.material = ChestRenderState.ChestMaterialType.ENDER_CHEST;
            state.open = ender.getOpenNess(partialTick);
        } else if (blockEntity instanceof ChestBlockEntity chest) {
            state.open = chest.getOpenNess(partialTick);
        }
    }

    @Override
    public void submit(ChestRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.mulPose(modelTransformation(state.facing));
        ChestModel model = models.select(state.type);
        collector.submitModel(model, state.open, poseStack, Sheets.chooseSprite(state.material, state.type).renderType(model.renderType()),
                state.lightCoords, OverlayTexture.NO_OVERLAY, -1, null, 0, state.breakProgress);
        poseStack.popPose();
    }
}
