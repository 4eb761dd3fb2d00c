// Stand-in for Minecraft's ShulkerBoxRenderer: submits the box model with the sprite it is given.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.sprite.SpriteGetter;
import net.minecraft.client.resources.model.sprite.SpriteId;

public class ShulkerBoxRenderer {
    private final SpriteGetter sprites;
    private final Model<Float> model;

    public ShulkerBoxRenderer(SpriteGetter sprites, ModelPart root) {
        this.sprites = sprites;
        this.model = new Model<>(root, RenderTypes::entityCutout);
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, float openness, ModelFeatureRenderer.CrumblingOverlay breakProgress, SpriteId sprite, int outlineColor) {
        // Leaves the pose stack as it is, so the box is not turned to face any direction; the
        // game's renderer rotates and places the model before it submits it.
        collector.submitModel(model, openness, poseStack, sprite.renderType(model.renderType()), light, overlay, -1, sprites.get(sprite), outlineColor, breakProgress);
    }
}
