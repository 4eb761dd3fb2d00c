/*
 * Builds an overlay model for villagers from plain textured cuboids: a cap band with a visor on
 * the head part, and a two-post signal sign on the chest. setupAnim copies the villager's head yaw
 * and pitch onto the head part, so the cap follows the head. The chest sign hangs on the root and
 * does not turn.
 */
package dev.braritec.rpg.client.creature;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.MeshTransformer;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.util.Mth;

/**
 * Eisenbahner-Aufsatz: Mützenband mit Schirm am Kopf und ein Signalzeichen auf der Brust.
 */
public final class RailwayBadgeModel extends EntityModel<VillagerRenderState> {

    private final ModelPart head;

    public RailwayBadgeModel() {
        // Bakes the mesh directly, so each instance has its own part tree.
        super(mesh().bakeRoot());
        this.head = root().getChild("head");
    }

    /**
     * Every piece is the same 4 × 4 × 4 box, stretched by the pose scale w/4, h/4, d/4 to a size
     * of w × h × d. The box runs from -2 to 2 in x and z and from 0 to 4 in y, so (x, z) is its
     * centre and y its top. For example, a band width of 8.7 gives a scale of 2.175.
     */
    private static void cube(PartDefinition part, String id,
                             float x, float y, float z, float w, float h, float d) {
        part.addOrReplaceChild(id, CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-2, 0, -2, 4, 4, 4),
                new PartPose(x, y, z, 0, 0, 0, w / 4, h / 4, d / 4));
    }

    public static LayerDefinition mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create(), PartPose.ZERO);
        cube(head, "band", 0, -10.40f, 0, 8.7f, 0.65f, 8.7f);
        cube(head, "visor", 0, -10.25f, -4.30f, 8.9f, 0.4f, 1.7f);

        cube(root, "signal_left", 2.1f, 9, -3.8f, 0.45f, 4, 0.45f);
        cube(root, "signal_right", 3.3f, 9, -3.8f, 0.45f, 4, 0.45f);
        // The ties are centred at x 2.7 with width 1.8, so they span 1.8..3.6 and cover both posts
        // (1.875..2.325 and 3.075..3.525). They sit 0.04 further forward, at z -3.84, so they lie
        // in front of the posts.
        cube(root, "signal_tie_top", 2.7f, 9.8f, -3.84f, 1.8f, 0.35f, 0.45f);
        cube(root, "signal_tie_bottom", 2.7f, 11.8f, -3.84f, 1.8f, 0.35f, 0.45f);

        // Shrinks every part and offset by 0.9375 after the mesh is built.
        return LayerDefinition.create(mesh, 16, 16)
                .apply(MeshTransformer.scaling(0.9375f));
    }

    @Override
    public void setupAnim(VillagerRenderState state) {
        // Returns to the baked pose first, so an unhappy tilt from an earlier frame does not
        // remain.
        resetPose();
        head.yRot = state.yRot * ((float) Math.PI / 180F);
        head.xRot = state.xRot * ((float) Math.PI / 180F);
        // For an unhappy villager, the head rocks sideways by up to 0.3 rad and its pitch is fixed
        // at 0.4, overriding the pitch set above.
        if (state.isUnhappy) {
            head.zRot = 0.3f * Mth.sin(0.45f * state.ageInTicks);
            head.xRot = 0.4f;
        }
    }
}
