// Stand-in for Minecraft's SubmitNodeCollector: records what renderers submit (a model posed from its state, as the draw poses it).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Each submission becomes a line of text in one list, instead of a node stored for a later draw as
 * in Minecraft. Only models get part of the draw's work here, since setupAnim runs at submit time.
 */
public class SubmitNodeCollector {
    private final List<String> submitted = new ArrayList<>();

    public List<String> submitted() {
        return submitted;
    }

    /**
     * The order is ignored and the same collector is returned, so lines stay in call order rather
     * than being grouped by order as in Minecraft.
     */
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color) {
        submitModel(model, state, pose, type, light, overlay, color, null, 0, null);
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, TextureAtlasSprite sprite, int outlineColor) {
        submitModel(model, state, pose, type, light, overlay, color, sprite, outlineColor, null);
    }

    /** The draw poses the model from the state it was submitted with; the record names the parts posed off their rest and a tint. */
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        model.setupAnim(state);
        StringBuilder posed = new StringBuilder();
        posed(model.root(), posed);
        submitted.add("model " + type + (posed.isEmpty() ? "" : " posed" + posed) + tint(color));
    }

    private static void posed(net.minecraft.client.model.geom.ModelPart part, StringBuilder out) {
        for (java.util.Map.Entry<String, net.minecraft.client.model.geom.ModelPart> child : part.children().entrySet()) {
            net.minecraft.client.model.geom.ModelPart at = child.getValue();
            if (!at.storePose().equals(at.getInitialPose()))
                out.append(String.format(java.util.Locale.ROOT, " %s(%.2f,%.2f,%.2f)", child.getKey(), at.xRot, at.yRot, at.zRot));
            posed(at, out);
        }
    }

    private static String tint(int color) {
        return color == -1 ? "" : String.format(" tint %08x", color);
    }

    public <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        submitted.add("crumbling " + type);
    }

    public void submitNameTag(PoseStack pose, Vec3 offset, int y, Component name, boolean seeThrough, int light, CameraRenderState camera) {
        submitted.add("name " + name.getString());
    }

    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        submitted.add("geometry " + type);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertices);
    }

    public void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType type, int light, int overlay, net.minecraft.client.renderer.texture.UvMapping sprite, int color, int outlineColor) {
        submitted.add("part " + type + tint(color));
    }
}
