/*
 * Draws every material golem with one shared iron-golem-like cuboid model, and picks the look for
 * each golem kind when the renderer is built: the spec's material chooses a vanilla block texture
 * and an optional gold tint. Each frame, extractRenderState copies the attack countdown into
 * State. Model.setupAnim turns that countdown and the walk values into limb angles. The Eyes layer
 * then draws a separate thin eye model over the head with a redstone or amethyst texture. Texture
 * and tint are fixed per renderer instance, so each spec needs its own instance.
 */
package dev.braritec.rpg.client.creature;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.city.MaterialGolem;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Einheitlicher Golem-Renderer – das Material kommt über Tint/Textur-Parameter. */
public final class MaterialGolemRenderer extends MobRenderer<MaterialGolem, MaterialGolemRenderer.State, MaterialGolemRenderer.Model> {

    /**
     * ARGB multiplier that getModelTint returns for every golem of this renderer; only GOLD gets a
     * value other than white.
     */
    private final int tint;            // 0xFFFFFFFF = neutral
    private final Identifier texture;

    public MaterialGolemRenderer(EntityRendererProvider.Context ctx, GolemCatalog.Spec spec) {
        // The 0.7f is the shadow radius passed to MobRenderer; the model is baked from mesh() once
        // per renderer.
        super(ctx, new Model(mesh().bakeRoot()), 0.7f);
        // GOLD reuses the iron block texture chosen below and tints it yellow with 0xFFFFD263;
        // every other material keeps its texture untinted.
        this.tint = spec.material() == FortificationTier.GOLD ? 0xFFFFD263 : 0xFFFFFFFF;
        // GOLD and RESONANT_OBSIDIAN map to fixed vanilla blocks; every other tier uses its own
        // material id.
        String mat = spec.material() == FortificationTier.GOLD ? "minecraft:iron_block"
            : spec.material() == FortificationTier.RESONANT_OBSIDIAN ? "minecraft:crying_obsidian" : spec.material().material;
        // The id must have namespace:path form, because a string without a colon leaves parts[1]
        // missing and throws.
        String[] parts = mat.split(":");
        // For example, minecraft:crying_obsidian becomes
        // minecraft:textures/block/crying_obsidian.png.
        this.texture = Identifier.fromNamespaceAndPath(parts[0], "textures/block/" + parts[1] + ".png");
        // Rank 10 golems get amethyst eyes; all others get redstone.
        addLayer(new Eyes(this, spec.rank() == 10));
    }

    @Override
    protected int getModelTint(State state) { return tint; }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(MaterialGolem e, State state, float partialTick) {
        super.extractRenderState(e, state, partialTick);
        // Remaining attack animation in ticks, interpolated: a counter of 10 at partialTick 0.3
        // gives 9.7. Once the counter reaches 0 the value is zero or negative, and Model treats
        // the golem as not attacking.
        state.attack = e.getAttackAnimationTick() - partialTick;
    }

    @Override
    public Identifier getTextureLocation(State state) { return texture; }

    /** Eigenes Augenmodell: folgt der Kopfdrehung, die Augen sitzen knapp vor der Kopffront. */
    private static final class EyeModel extends net.minecraft.client.model.EntityModel<State> {
        final ModelPart head;
        /**
         * Bakes its own small mesh, so its head pose is not shared with Model and is recomputed in
         * setupAnim below.
         */
        EyeModel() {
            super(eyeMesh());
            this.head = root().getChild("head");
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // Uses the same degree-to-radian conversion as Model.setupAnim, which keeps the eyes
            // aligned with the golem head.
            head.yRot = state.yRot * ((float) Math.PI / 180F);
            head.xRot = state.xRot * ((float) Math.PI / 180F);
        }
    }

    /**
     * Builds an empty head pivot at the same offset (0, -10, 0) as the main model's head, holding
     * two 1.5 × 1.1 × 0.1 plates at x -3 and 1.5. Their front lies at z -4.06, 0.06 ahead of the
     * head box face at z -4, so they show over the head texture.
     */
    private static ModelPart eyeMesh() {
        MeshDefinition m = new MeshDefinition();
        PartDefinition h = m.getRoot().addOrReplaceChild("head",
            CubeListBuilder.create(), PartPose.offset(0, -10, 0));
        h.addOrReplaceChild("eyes", CubeListBuilder.create().texOffs(0, 0)
            .addBox(-3, -7, -4.06f, 1.5f, 1.1f, 0.1f)
            .addBox(1.5f, -7, -4.06f, 1.5f, 1.1f, 0.1f), PartPose.ZERO);
        // Texture size 16 × 16, the size of the vanilla block textures used as eye skin.
        return LayerDefinition.create(m, 16, 16).bakeRoot();
    }

    /** Augen-Schicht: Amethyst bei Rang 10, sonst Redstone. */
    private static final class Eyes extends RenderLayer<State, Model> {
        private final EyeModel eyes = new EyeModel();
        private final Identifier skin;
        Eyes(MaterialGolemRenderer parent, boolean wrath) {
            super(parent);
            // Vanilla-Blocktexturen als Augenfarbe.
            this.skin = Identifier.withDefaultNamespace(
                "textures/block/" + (wrath ? "amethyst_block" : "redstone_block") + ".png");
        }
        /**
         * Draws the eye model with the fixed skin; tint -1 has all bits set, which is opaque
         * white, so the block texture colour shows unchanged.
         */
        @Override
        public void submit(PoseStack pose, SubmitNodeCollector nodes, int light,
                           State state, float animX, float animY) {
            // -1 = ungetönt.
            coloredCutoutModelCopyLayerRender(eyes, skin, pose, nodes, light, state, -1, 0);
        }
    }

    /**
     * Adds only the attack countdown filled in by extractRenderState.
     */
    public static final class State extends LivingEntityRenderState { public float attack; }

    public static final class Model extends EntityModel<State> {
        private final ModelPart head, left, right, legL, legR;
        Model(ModelPart root) {
            super(root);
            // Child names must match those created in mesh().
            this.head = root.getChild("head");
            this.left = root.getChild("left"); this.right = root.getChild("right");
            this.legL = root.getChild("leg_l"); this.legR = root.getChild("leg_r");
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            head.yRot = state.yRot * ((float) Math.PI / 180F);
            head.xRot = state.xRot * ((float) Math.PI / 180F);
            // Walk swing in radians: the cosine of half the walk position, scaled by walk speed,
            // so the swing is zero when standing still.
            float walk = Mth.cos(state.walkAnimationPos * 0.5f) * state.walkAnimationSpeed;
            // The two legs swing in opposite phase.
            legL.xRot = walk; legR.xRot = -walk;
            // While attacking, both arms are raised to -1.7 rad; otherwise each arm swings against
            // the leg on its own side at 0.6 of that leg's amplitude.
            left.xRot = state.attack > 0 ? -1.7f : -walk * 0.6f;
            right.xRot = state.attack > 0 ? -1.7f : walk * 0.6f;
        }
    }

    /**
     * Adds one textured cuboid. (x, y, z) is the box corner and (sx, sy, sz) its size, both
     * relative to the part pivot, and (ox, oy, oz) is the pivot offset from the parent. All boxes
     * share texture offset 0,0.
     */
    private static void box(PartDefinition root, String name, float x, float y, float z, float sx, float sy, float sz, float ox, float oy, float oz) {
        root.addOrReplaceChild(name, CubeListBuilder.create().texOffs(0, 0)
                .addBox(x, y, z, sx, sy, sz), PartPose.offset(ox, oy, oz));
    }

    private static LayerDefinition mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // The body box spans y -18..0 around a pivot at 7, which is -11..7 in model space.
        box(r, "body", -9, -18, -5, 18, 18, 10, 0, 7, 0);
        box(r, "head", -4, -11, -4, 8, 10, 8, 0, -10, 0);
        PartDefinition head = r.getChild("head");
        // The nose is a child of head, so it turns with the head rotation set in setupAnim.
        box(head, "nose", -1.5f, -7, -7, 3, 5, 3, 0, 0, 0);
        // Arm pivots sit at y -11, the body's top edge, and that pivot is where xRot swings. The
        // 26-tall box reaches from -13 to 15.
        box(r, "left", -3, -2, -3, 6, 26, 6, 12, -11, 0);
        box(r, "right", -3, -2, -3, 6, 26, 6, -12, -11, 0);
        // Legs hang 17 units from the body's bottom edge at y 7 down to y 24.
        box(r, "leg_l", -3, 0, -3, 6, 17, 6, 5, 7, 0);
        box(r, "leg_r", -3, 0, -3, 6, 17, 6, -5, 7, 0);
        return LayerDefinition.create(mesh, 64, 64);
    }
}
