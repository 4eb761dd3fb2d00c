// Stand-in for Minecraft's LivingEntityRenderer: a model and its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Takes the current rotations and ignores partialTick; the game interpolates body and head
        // rotation between ticks.
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
        state.isBaby = entity.isBaby();
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (model == null) {
            return;
        }
        // Applies no body rotation, flip or scale to the pose stack before it submits the model,
        // unlike the game's renderer.
        model.setupAnim(state);
        collector.submitModel(model, state, poseStack, model.renderType(getTextureLocation(state)), state.lightCoords, getOverlayCoords(state, 0.0F), getModelTint(state));
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
    }

    public Identifier getTextureLocation(S state) {
        // Gives null here; in the game this method is abstract, so every living renderer must name
        // its texture.
        return null;
    }

    protected int getModelTint(S state) {
        return -1;
    }

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        // Always gives no overlay and ignores both arguments; the game packs the white flash and
        // red hurt tint from them.
        return OverlayTexture.NO_OVERLAY;
    }
}
