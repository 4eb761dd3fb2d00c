// Stand-in for Minecraft's ShieldSpecialRenderer: submits the shield model with its sprite.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.sprite.SpriteGetter;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public class ShieldSpecialRenderer {
    private static final Identifier ATLAS = Identifier.withDefaultNamespace("textures/atlas/shield_patterns.png");
    private static final SpriteId SHIELD_BASE = new SpriteId(ATLAS, Identifier.withDefaultNamespace("entity/shield/base"));
    private static final SpriteId NO_PATTERN = new SpriteId(ATLAS, Identifier.withDefaultNamespace("entity/shield/base_nopattern"));
    private final SpriteGetter sprites;
    private final Model<Unit> model;

    public ShieldSpecialRenderer(SpriteGetter sprites, ModelPart root) {
        this.sprites = sprites;
        this.model = new Model<>(root, RenderTypes::entityCutout);
    }

    public void submit(DataComponentMap components, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean hasFoil, int outlineColor) {
        SpriteId sprite = components != null && components.has(DataComponents.BANNER_PATTERNS) ? SHIELD_BASE : NO_PATTERN;
        // Ignores hasFoil and draws no pattern layers; the game's renderer adds the banner
        // patterns and the glint.
        collector.submitModel(model, Unit.INSTANCE, poseStack, sprite.renderType(model.renderType()), light, overlay, -1, sprites.get(sprite), outlineColor);
    }
}
