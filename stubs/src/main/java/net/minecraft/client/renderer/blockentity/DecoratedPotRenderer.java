// Stand-in for Minecraft's DecoratedPotRenderer: the pot's neck, top and bottom, and its four sides each with its sherd's pattern, each submitted as a part.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Optional;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.DecoratedPotRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's pot, these parts have no geometry, and the pot never wobbles, since no wobble
 * is extracted or applied.
 */
public class DecoratedPotRenderer implements BlockEntityRenderer<DecoratedPotBlockEntity, DecoratedPotRenderState> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/decorated_pot/decorated_pot_base.png");
    private final ModelPart neck;
    private final ModelPart top;
    private final ModelPart bottom;
    private final ModelPart frontSide;
    private final ModelPart backSide;
    private final ModelPart leftSide;
    private final ModelPart rightSide;

    public DecoratedPotRenderer(BlockEntityRendererProvider.Context context) {
        ModelPart base = createBaseLayer().bakeRoot();
        this.neck = base.getChild("neck");
        this.top = base.getChild("top");
        this.bottom = base.getChild("bottom");
        ModelPart sides = createSidesLayer().bakeRoot();
        this.frontSide = sides.getChild("front");
        this.backSide = sides.getChild("back");
        this.leftSide = sides.getChild("left");
        this.rightSide = sides.getChild("right");
    }

    public static LayerDefinition createBaseLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String name : new String[] {"neck", "top", "bottom"}) {
            // Each part gets no cubes and a zero pose, whereas Minecraft gives the neck, top,
            // bottom and sides boxes and offsets.
            root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 32, 32);
    }

    public static LayerDefinition createSidesLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String name : new String[] {"front", "back", "left", "right"}) {
            root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 16, 16);
    }

    @Override
    public DecoratedPotRenderState createRenderState() {
        return new DecoratedPotRenderState();
    }

    @Override
    public void extractRenderState(DecoratedPotBlockEntity pot, DecoratedPotRenderState state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderState.extractBase(pot, state, breakProgress);
        state.decorations = pot.getDecorations();
        state.direction = pot.getDirection();
    }

    /** The pot turned to face where it faces, then its parts. */
    @Override
    public void submit(DecoratedPotRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180.0F - state.direction.toYRot()));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.decorations, 0);
        poseStack.popPose();
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, PotDecorations decorations, int outlineColor) {
        // Each part is drawn from its own texture file with no sprite, whereas Minecraft maps the
        // parts through the decorated pot atlas.
        RenderType base = RenderTypes.entityCutout(TEXTURE);
        for (ModelPart part : new ModelPart[] {neck, top, bottom}) {
            collector.submitModelPart(part, poseStack, base, light, overlay, null, -1, outlineColor);
        }
        collector.submitModelPart(frontSide, poseStack, side(decorations.front()), light, overlay, null, -1, outlineColor);
        collector.submitModelPart(backSide, poseStack, side(decorations.back()), light, overlay, null, -1, outlineColor);
        collector.submitModelPart(leftSide, poseStack, side(decorations.left()), light, overlay, null, -1, outlineColor);
        collector.submitModelPart(rightSide, poseStack, side(decorations.right()), light, overlay, null, -1, outlineColor);
    }

    /** A side shows its sherd's pattern (a blank side, or a brick, the plain side). */
    private static RenderType side(Optional<ItemStackTemplate> sherd) {
        // The pattern is derived from the item id's text, so "angler_pottery_sherd" becomes
        // "angler_pottery_pattern". Minecraft instead looks the sherd up among its registered pot
        // patterns.
        String pattern = sherd.map(item -> BuiltInRegistries.ITEM.getKey(item.item().value()).getPath())
                .filter(path -> path.endsWith("_pottery_sherd")).map(path -> path.replace("_pottery_sherd", "_pottery_pattern")).orElse("decorated_pot_side");
        return RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/entity/decorated_pot/" + pattern + ".png"));
    }
}
