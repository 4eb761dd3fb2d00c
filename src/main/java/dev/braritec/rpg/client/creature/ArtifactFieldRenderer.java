/*
 * Draws ArtifactField entities with one baked model that holds a separate piece for each artifact
 * kind. extractRenderState copies the entity's kind into a State, and Model.setupAnim reads it
 * every frame to show a single piece and spin the totem head and the cloud. mesh() builds every
 * piece once from scaled unit cubes textured with 16x16 tiles of BestiaryRenderer.ATLAS.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.industry.artifact.ArtifactField;
import dev.braritec.rpg.industry.artifact.ArtifactKind;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/** Los campos artificiales se muestran con una pieza distinta según su tipo. */
public final class ArtifactFieldRenderer
        extends MobRenderer<ArtifactField, ArtifactFieldRenderer.State, ArtifactFieldRenderer.Model> {

    public static final class State extends LivingEntityRenderState {
        /**
         * Refilled from the entity on every frame; setupAnim uses only this value to pick which
         * piece is visible.
         */
        public ArtifactKind kind;
    }

    public ArtifactFieldRenderer(EntityRendererProvider.Context context) {
        // The mesh is built and baked once per renderer instance, and 0.35F is the shadow radius
        // passed to MobRenderer.
        super(context, new Model(mesh().bakeRoot()), 0.35F);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ArtifactField field, State state, float partialTick) {
        // Super runs first so that ageInTicks and the other base fields are filled before
        // setupAnim reads them.
        super.extractRenderState(field, state, partialTick);
        state.kind = field.kind();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return BestiaryRenderer.ATLAS;
    }

    public static final class Model extends EntityModel<State> {
        private final ModelPart pole;
        private final ModelPart head;
        private final ModelPart mine;
        private final ModelPart cloud;
        private final ModelPart rod;
        private final ModelPart roots;

        public Model(ModelPart root) {
            super(root);
            this.pole = root.getChild("pole");
            this.head = root.getChild("head");
            this.mine = root.getChild("mine");
            this.cloud = root.getChild("cloud");
            this.rod = root.getChild("rod");
            this.roots = root.getChild("roots");
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // Exactly one piece stays visible. The cloud is the fallback for every kind not tested
            // here, including a null kind. Hiding a parent also hides its children, such as core,
            // motif, shaft, crystal and the sprouts.
            boolean totem = state.kind == ArtifactKind.REGENERATION || state.kind == ArtifactKind.SHIELDING;
            pole.visible = totem;
            head.visible = totem;
            mine.visible = state.kind == ArtifactKind.MINES;
            rod.visible = state.kind == ArtifactKind.LIGHTNING;
            roots.visible = state.kind == ArtifactKind.SEEDS;
            cloud.visible = !totem && !mine.visible && !rod.visible && !roots.visible;
            // Angles are in radians and grow with age. After 40 ticks the head has turned 1.0 rad
            // and the cloud 0.8 rad. The core turns with the head because it is the head's child.
            head.yRot = state.ageInTicks * 0.025F;
            cloud.yRot = state.ageInTicks * 0.02F;
        }
    }

    // Cubo unitario escalado a las medidas pedidas; el tile indica una casilla de 16x16 en un atlas de 4 columnas.
    private static PartDefinition cube(PartDefinition root, String name, int tile, float x, float y, float z,
                                       float width, float height, float depth) {
        // Tile 6 maps to texOffs(32, 16). A width of 9 gives a scale of 2.25, which stretches the
        // 4-unit box to 9 units. The box spans from the pivot y down by the given height.
        return root.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs((tile % 4) * 16, (tile / 4) * 16)
                        .addBox(-2f, 0f, -2f, 4f, 4f, 4f),
                new PartPose(x, y, z, 0, 0, 0, width / 4f, height / 4f, depth / 4f));
    }

    private static LayerDefinition mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Regeneración y escudo: un tótem con un núcleo en la cabeza.
        cube(root, "pole", 6, 0, 13, 0, 4, 11, 4);
        PartDefinition head = cube(root, "head", 15, 0, 8, 0, 9, 6, 9);
        // Child positions are relative to the parent's pivot, so the core stays on the front face
        // of the head.
        cube(head, "core", 13, 0, -0.3f, -2.1f, 2, 2, 1);

        // Minas: un bloque bajo sobre el suelo.
        cube(root, "mine", 11, 0, 20, 0, 10, 4, 10);

        // Resto de tipos: la nube con su motivo.
        PartDefinition cloud = cube(root, "cloud", 5, 0, 22, 0, 8, 1.5f, 8);
        cube(cloud, "motif", 0, 0, -3, 0, 2, 2, 2);

        // Rayo: una vara erguida con un cristal en la punta.
        PartDefinition rod = cube(root, "rod", 15, 0, 22, 0, 4, 2, 4);
        cube(rod, "shaft", 15, 0, -11, 0, 1, 11, 1);
        cube(rod, "crystal", 13, 0, -13, 0, 3, 2, 3);

        // Semillas: una base con brotes.
        PartDefinition roots = cube(root, "roots", 8, 0, 22, 0, 11, 1.5f, 11);
        cube(roots, "sprout1", 8, -2, -5, 1, 2, 5, 2);
        cube(roots, "sprout2", 8, 2, -4, -1, 2, 4, 2);

        // A 64x64 texture fits exactly 4 columns and 4 rows of 16-pixel tiles, so tile numbers
        // range from 0 to 15.
        return LayerDefinition.create(mesh, 64, 64);
    }
}
