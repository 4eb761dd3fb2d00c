// Stand-in for Minecraft's DecoratedPotRenderer: the pot's neck, top, bottom and four sides, each submitted as a part.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.PotDecorations;

public class DecoratedPotRenderer {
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

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, PotDecorations decorations, int outlineColor) {
        RenderType type = RenderTypes.entityCutout(TEXTURE);
        for (ModelPart part : new ModelPart[] {neck, top, bottom, frontSide, backSide, leftSide, rightSide}) {
            collector.submitModelPart(part, poseStack, type, light, overlay, null, -1, outlineColor);
        }
    }
}
