/*
 * Renders every bestiary mob with one shared model class that looks up its parts by name in the
 * mesh built for the renderer's BestiaryKind. On each frame, extractRenderState copies the
 * entity's pose phase, equipment tiers, grounded state, flower flag and construct charges into
 * State. Model.setupAnim then turns those values into rotations, squash scaling and part
 * visibility. The texture path comes from the kind's material palette. Kinds whose canonical shape
 * is "aquatic_slime" bake the same mesh twice: the base model shows only the fish interior, and an
 * extra layer draws the outer gel translucently over it.
 */
package dev.braritec.rpg.client.creature;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryMonster;
import dev.braritec.rpg.creature.bestiary.CanonicalBestiary;
import dev.braritec.rpg.creature.bestiary.HornedSheep;
import dev.braritec.rpg.creature.bestiary.Moobloom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Items;

public final class BestiaryRenderer
        extends MobRenderer<PathfinderMob, BestiaryRenderer.State, BestiaryRenderer.Model> {
    /**
     * Texture used when the kind's material palette is exactly "legacy".
     */
    public static final Identifier ATLAS =
            Identifier.fromNamespaceAndPath("braritec_rpg", "textures/entity/bestiary/materials.png");
    /**
     * Each renderer instance serves a single kind, which picks the mesh, the texture and the
     * kind-specific animation branches.
     */
    private final BestiaryKind kind;

    public static final class State extends LivingEntityRenderState {
        /**
         * armor is 0 for an empty chest slot, 1 for a chainmail chestplate and 2 for any other
         * chest item. helmet is 0 for empty or unrecognised headgear, 1 for chainmail and 2 for
         * iron. setupAnim shows the tier-N part only when the value equals N.
         */
        public byte phase; public int armor; public int helmet; public int charges; public boolean flowers = true;
        public boolean airborne; public boolean sword;
    }

    /**
     * Kinds without a canonical definition return false here, so they get neither the fish-only
     * split nor the gel layer.
     */
    private static boolean aquaticGel(BestiaryKind kind) {
        var def = CanonicalBestiary.of(kind);
        return def != null && def.shape().equals("aquatic_slime");
    }

    public BestiaryRenderer(EntityRendererProvider.Context context, BestiaryKind kind) {
        // The shadow radius is 40% of the kind's width, for example 0.4 for a width of 1.0. For
        // gel kinds, the base model is built with fishOnly true, so it draws only the interior.
        super(context, new Model(mesh(kind).bakeRoot(), kind, aquaticGel(kind)), kind.width * 0.4F);
        this.kind = kind;
        if (aquaticGel(kind)) { addLayer(new AquaticGelLayer(this, kind)); }
    }

    private static final class AquaticGelLayer extends RenderLayer<State, Model> {
        private final Model outer;
        private final BestiaryRenderer parent;

        /**
         * The outer model needs its own bakeRoot because part visibility is stored on the
         * ModelPart objects. Sharing one baked tree with the base model would let the two fishOnly
         * settings overwrite each other.
         */
        AquaticGelLayer(BestiaryRenderer parent, BestiaryKind kind) {
            super(parent);
            this.parent = parent;
            this.outer = new Model(BestiaryRenderer.mesh(kind).bakeRoot(), kind, false);
        }

        @Override public void submit(PoseStack poses,
                SubmitNodeCollector collector, int light, State state,
                float yaw, float pitch) {
            // An invisible mob draws no gel unless it is glowing, and then only the outline pass
            // is submitted.
            boolean outline = state.isInvisible && state.appearsGlowing();
            if (state.isInvisible && !outline) return;
            var texture = parent.getTextureLocation(state);
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
            // In the translucent pass the tint 0x70FFFFFF keeps the colours white and sets alpha
            // to 0x70 (112 of 255), which is about 44% opacity.
            if (outline)
                collector.order(1).submitModel(outer, state, poses, RenderTypes.outline(texture),
                        light, overlay, state.outlineColor);
            else
                // Translucent pass of the gel surface around the fish interior
                // drawn by the base model.
                collector.order(1).submitModel(outer, state, poses,
                        RenderTypes.entityTranslucent(texture),
                        light, overlay, 0x70FFFFFF, null, state.outlineColor);
        }
    }

    @Override public State createRenderState() { return new State(); }

    @Override public Identifier getTextureLocation(State state) {
        // "living:"-prefixed palettes use a per-kind texture named by kind.id, and "legacy" uses
        // ATLAS. Any other palette name P maps to canonical_materials_P.png.
        String palette = BestiaryMeshes.materialPalette(kind);
        if (palette.startsWith("living:"))
            return Identifier.fromNamespaceAndPath("braritec_rpg", "textures/entity/living/" + kind.id + ".png");
        if (palette.equals("legacy")) return ATLAS;
        return Identifier.fromNamespaceAndPath("braritec_rpg",
                "textures/entity/bestiary/canonical_materials_" + palette + ".png");
    }

    @Override
    public void extractRenderState(PathfinderMob entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        // Entities that are none of these three types get phase 0, so no pose override applies in
        // setupAnim.
        state.phase = entity instanceof BestiaryMonster monster ? monster.pose()
                : entity instanceof BestiaryConstruct construct ? construct.pose()
                : entity instanceof HornedSheep sheep ? sheep.pose() : 0;
        // Only a Moobloom can hide the flowers part; every other entity reports true.
        state.flowers = !(entity instanceof Moobloom moobloom) || moobloom.flowers();
        state.airborne = !entity.onGround();
        var chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        // A chainmail chestplate gives 1, and an iron or diamond chestplate both give 2.
        state.armor = chest.isEmpty() ? 0 : chest.is(Items.CHAINMAIL_CHESTPLATE) ? 1 : 2;
        var head = entity.getItemBySlot(EquipmentSlot.HEAD);
        state.helmet = head.isEmpty() ? 0 : head.is(Items.CHAINMAIL_HELMET) ? 1 : head.is(Items.IRON_HELMET) ? 2 : 0;
        state.sword = entity.getMainHandItem().is(Items.IRON_SWORD);
        // Charges are only read from constructs, and a positive count shows the "vent" part.
        state.charges = entity instanceof BestiaryConstruct construct ? construct.charges() : 0;
    }

    public static final class Model extends EntityModel<State> {
        private final BestiaryKind kind; private final ModelPart head;
        private final List<ModelPart> legs = new ArrayList<>();
        private final List<ModelPart> arms = new ArrayList<>();
        private final List<ModelPart> transportWheels = new ArrayList<>();
        private final ModelPart flowers;
        private final ModelPart wheel;

        public Model(ModelPart root, BestiaryKind kind) { this(root, kind, false); }
        /**
         * UVs are refined on the freshly baked root before any parts are cached below.
         */
        private Model(ModelPart root, BestiaryKind kind, boolean fishOnly) {
            super(root);
            BestiaryMeshes.refineMaterialUv(root, kind);
            this.kind = kind;
            // Body parts are searched under a "canonical" child, then an "identity" child, else
            // the root itself. "flowers" and "wheel" are always looked up directly under the root.
            var rig = root.hasChild("canonical") ? root.getChild("canonical")
                    : root.hasChild("identity") ? root.getChild("identity") : root;
            // head is required, while legs, arms and wheels are optional and probed with hasChild.
            head = rig.getChild("head");
            // Legs are stored in name order with missing indices skipped. The swing direction
            // later depends on the list position, not on the number in the name.
            for (int i = 0; i < 8; i++) if (rig.hasChild("leg_" + i)) legs.add(rig.getChild("leg_" + i));
            for (int i = 0; i < 2; i++) if (rig.hasChild("arm_" + i)) arms.add(rig.getChild("arm_" + i));
            flowers = root.hasChild("flowers") ? root.getChild("flowers") : null;
            wheel = root.hasChild("wheel") ? root.getChild("wheel") : null;
            for (String wheelName : List.of("wheel_-1", "wheel_1"))
                if (rig.hasChild(wheelName)) transportWheels.add(rig.getChild(wheelName));
            // The gel model draws either the outer gel or only the fish interior.
            if (aquaticGel(kind)) for (var part : List.of(
                    "head", "fin_l", "fin_r")) rig.getChild(part).visible = !fishOnly;
            // fish_interior is the inverse of the gel parts, so of the two models built for a gel
            // kind, exactly one shows it.
            if (aquaticGel(kind)) rig.getChild("fish_interior").visible = fishOnly;
        }
        @Override public void setupAnim(State s) {
            // Runs first so that parts start from their reset pose; the += and *= adjustments
            // below build on that pose.
            super.setupAnim(s);
            head.yRot = s.yRot * Mth.DEG_TO_RAD; head.xRot = s.xRot * Mth.DEG_TO_RAD;
            // For example, walkAnimationPos 0 and speed 1 give stride 1, so even-indexed legs tilt
            // to +1 rad and odd-indexed legs to -1 rad. At speed 0 the legs rest at 0.
            float stride = Mth.cos(s.walkAnimationPos * 0.7F) * s.walkAnimationSpeed;
            for (int i = 0; i < legs.size(); i++) legs.get(i).xRot = stride * (i % 2 == 0 ? 1 : -1);
            for (int i = 0; i < arms.size(); i++) {
                // Arms swing against the legs at 40% of the stride. Phase 1 then overrides them to
                // -1.6 rad and phase 2 to 0.3 rad.
                arms.get(i).xRot = -stride * 0.4F * (i % 2 == 0 ? 1 : -1);
                if (s.phase == 1) arms.get(i).xRot = -1.6F; else if (s.phase == 2) arms.get(i).xRot = 0.3F;
            }
            // Bobs by up to 1.1 units, with one cycle every 2π/0.1 ≈ 63 ticks.
            if (kind == BestiaryKind.WRAITH) root.y += Mth.sin(s.ageInTicks * 0.1F) * 1.1F;
            if (kind.origin == BestiaryKind.Origin.FOREST) LivingEnemyMeshes.animate(root, kind, s);
            // Identity rigs fetch armor, helmet and shoulder parts without hasChild, so those
            // meshes must contain all tier 1 and tier 2 parts. The canonical branch below probes
            // each part instead.
            if (root.hasChild("identity")) {
                var rig = root.getChild("identity");
                for (int tier = 1; tier <= 2; tier++) {
                    rig.getChild("armor_" + tier).visible = s.armor == tier;
                    head.getChild("helmet_" + tier).visible = s.helmet == tier;
                    for (int i = 0; i < arms.size(); i++)
                        arms.get(i).getChild("armor_shoulder_" + (i == 0 ? "l_" : "r_") + tier).visible = s.armor == tier;
                }
                for (var arm : arms) if (arm.hasChild("variant_sword")) {
                    arm.getChild("variant_sword").visible = s.sword;
                    arm.getChild("default_hand").visible = !s.sword;
                    arm.getChild("default_gear").visible = !s.sword;
                }
            }
            // A canonical definition implies a "canonical" rig child, which is fetched without a
            // hasChild check.
            var canonical = CanonicalBestiary.of(kind);
            if (canonical != null) {
                String shape = canonical.shape();
                // Stationary kinds cancel the head look that was set above.
                if (canonical.stationary()) { head.yRot = 0; head.xRot = 0; }
                var rig = root.getChild("canonical");
                for (int tier = 1; tier <= 2; tier++) {
                    if (rig.hasChild("armor_" + tier)) rig.getChild("armor_" + tier).visible = s.armor == tier;
                }
                for (int tier = 1; tier <= 2; tier++) {
                    if (head.hasChild("helmet_" + tier)) head.getChild("helmet_" + tier).visible = s.helmet == tier;
                }
                for (int index = 0; index < arms.size(); index++) {
                    var arm = arms.get(index);
                    for (int tier = 1; tier <= 2; tier++) {
                        String id = "armor_shoulder_" + (index == 0 ? "l_" : "r_") + tier;
                        if (arm.hasChild(id)) arm.getChild(id).visible = s.armor == tier;
                    }
                    if (arm.hasChild("variant_sword")) {
                        arm.getChild("variant_sword").visible = s.sword;
                        if (arm.hasChild("default_hand")) arm.getChild("default_hand").visible = !s.sword;
                        if (arm.hasChild("default_gear")) arm.getChild("default_gear").visible = !s.sword;
                    }
                }
                if (rig.hasChild("vent")) rig.getChild("vent").visible = s.charges > 0;
                if (shape.endsWith("_slime") || shape.endsWith("_cube")) {
                    // Phase 1 squashes to 88% height and phase 2 stretches to 104%. For a rig
                    // whose initial y is 16, phase 1 moves it down by (24-16)·0.12 = 0.96 so its
                    // base stays at y 24.
                    float level = s.phase == 1 ? 0.88F : s.phase == 2 ? 1.04F : 1.0F;
                    rig.yScale *= level;
                    // Keep the bottom of the squashed rig on the ground.
                    rig.y += (24.0F - rig.getInitialPose().y()) * (1.0F - level);
                    // Slime and cube shapes never turn their head.
                    head.yRot = 0; head.xRot = 0;
                }
                // The fish tail sways by up to 0.25 rad inside the gel.
                if (shape.equals("aquatic_slime")) rig.getChild("fish_interior").getChild("fish_tail").yRot = Mth.sin(s.ageInTicks * 0.3F) * 0.25F;
                if (shape.equals("twisted_warden")) {
                    // Phases 1 and 2 open the jaw fully, phase 3 opens it a quarter, and any other
                    // phase closes it. For example, open 1 gives an upper jaw at -0.25 rad and a
                    // lower jaw at 0.43 rad.
                    float open = s.phase == 1 || s.phase == 2 ? 1 : s.phase == 3 ? 0.25F : 0;
                    rig.getChild("jaw_upper").xRot = -0.03F - open * 0.22F;
                    rig.getChild("jaw_lower").xRot = 0.08F + open * 0.35F;
                }
                // Hover bob of up to 0.6 units. For a WRAITH kind with a "wraith" shape, this adds
                // to the bob applied above.
                if (shape.equals("wildfire") || shape.equals("monarch") || shape.contains("heart")
                        || shape.equals("opus") || shape.endsWith("wraith")) {
                    root.y += Mth.sin(s.ageInTicks * 0.08F) * 0.6F;
                }
                // The two arms flap in mirror image, up to 0.45 rad each way.
                if (shape.equals("fusefly")) for (int i = 0; i < arms.size(); i++)
                    arms.get(i).zRot = (i == 0 ? -1 : 1) * Mth.sin(s.ageInTicks * 0.8F) * 0.45F;
            }
            // Penguins waddle their head with the stride and hold their arms out at 0.15 to 0.30
            // rad, mirrored.
            if (kind == BestiaryKind.PENGUIN) {
                head.zRot = stride * 0.1F;
                for (int i = 0; i < arms.size(); i++) arms.get(i).zRot = (i == 0 ? -1 : 1) * (0.15F + Math.abs(stride) * 0.15F);
            }
            // Airborne big beaks spread both arms to 1.25 rad, mirrored.
            if (kind == BestiaryKind.BIG_BEAK && s.airborne) for (int i = 0; i < arms.size(); i++) arms.get(i).zRot = (i == 0 ? -1 : 1) * 1.25F;
            if (flowers != null) flowers.visible = s.flowers;
            // Wheels turn by the raw walk position in radians, so they roll with distance walked.
            if (wheel != null) wheel.xRot = s.walkAnimationPos;
            for (var transportWheel : transportWheels) transportWheel.xRot = s.walkAnimationPos;
        }
    }

    /**
     * Each call builds a fresh definition, which lets every bakeRoot caller own its own parts.
     */
    public static LayerDefinition mesh(BestiaryKind kind) { return BestiaryMeshes.mesh(kind); }
}
