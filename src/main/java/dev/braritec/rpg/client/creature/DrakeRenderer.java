/*
 * Draws the chorus drake from a JSON bone-and-cube description read off the classpath and built
 * into a ModelPart tree each time a Model is constructed. extractRenderState copies the drake's
 * flight mode and saddle flag into State. setupAnim uses them for a clamped head look, tail sway,
 * leg tuck and wing spread. mesh() turns the JSON's absolute pivots and cube origins into the
 * parent-relative, Y-flipped offsets that ModelPart expects, and places the whole tree at y 24.
 */
package dev.braritec.rpg.client.creature;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.industry.drake.ChorusDrake;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class DrakeRenderer extends MobRenderer<ChorusDrake, DrakeRenderer.State, DrakeRenderer.Model> {
    private static final Identifier TEXTURE = Identifier.parse("braritec_rpg:textures/entity/chorus_drake.png");
    /**
     * flight 0 means the idle wing sway, 1 means the oscillating flap and 2 means a fixed spread.
     * Any nonzero value tucks the legs.
     */
    public static final class State extends LivingEntityRenderState { public int flight; public boolean saddle; }
    public DrakeRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), 0.55F);
    }
    @Override public State createRenderState() { return new State(); }
    @Override public void extractRenderState(ChorusDrake drake, State state, float partial) {
        super.extractRenderState(drake, state, partial);
        state.flight = drake.flight(); state.saddle = drake.isSaddled();
    }
    @Override public Identifier getTextureLocation(State state) { return TEXTURE; }
    public static final class Model extends EntityModel<State> {
        private final ModelPart head;
        private final ModelPart tail;
        private final ModelPart left, right;
        private final ModelPart saddle;
        private final ModelPart[] legs = new ModelPart[4];
        public Model() {
            // The tree from mesh() wraps the bone hierarchy in a single "root" child, which must
            // contain head, tail, wing_l, wing_r, saddle and leg_0 to leg_3.
            super(DrakeRenderer.mesh()); var body = root.getChild("root");
            head = body.getChild("head"); tail = body.getChild("tail"); left = body.getChild("wing_l");
            right = body.getChild("wing_r"); saddle = body.getChild("saddle");
            for (int i = 0; i < 4; i++) legs[i] = body.getChild("leg_" + i);
        }
        @Override public void setupAnim(State s) {
            super.setupAnim(s);
            // Yaw is clamped to ±50° and scaled by 0.65, so the head turns at most about 0.57 rad.
            head.yRot = Math.clamp(s.yRot, -50, 50) * Mth.DEG_TO_RAD * 0.65F;
            // Pitch is clamped to ±35° and halved, for at most about 0.31 rad.
            head.xRot = Math.clamp(s.xRot, -35, 35) * Mth.DEG_TO_RAD * 0.5F;
            tail.yRot = Mth.sin(s.ageInTicks * 0.055F) * 0.09F;
            // Walk speed is capped at 0.8, so the legs never swing more than 0.8 rad.
            float stride = Mth.cos(s.walkAnimationPos * 0.8F) * Math.min(0.8F, s.walkAnimationSpeed);
            for (int i = 0; i < 4; i++) legs[i].xRot = s.flight != 0 ? -0.45F : stride * (i % 2 == 0 ? 1 : -1);
            // Flight 1 flaps between 0.75 and 1.35 rad, and flight 2 holds 1.12 rad. The ground
            // pose idles at 0.1 ± 0.035 rad.
            float glide = s.flight == 1 ? 1.05F + Mth.sin(s.ageInTicks * 0.55F) * 0.3F :
                    s.flight == 2 ? 1.12F : 0.1F + Mth.sin(s.ageInTicks * 0.04F) * 0.035F;
            left.zRot = -glide; right.zRot = glide; saddle.visible = s.saddle;
        }
    }
    /**
     * Reads only the first three elements. A shorter array throws, and mesh() wraps that as an
     * IllegalStateException.
     */
    private static float[] vector(JsonObject object, String key) {
        var array = object.getAsJsonArray(key); return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }
    private static ModelPart mesh() {
        try (var stream = DrakeRenderer.class.getResourceAsStream("/drake_models/chorus_drake.json")) {
            if (stream == null) throw new IOException("Missing original drake mesh");
            var document = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Declaration order is kept because the build loop walks the bones in reverse. All
            // bones are registered before parts are read, so a part can name any bone.
            var bones = new LinkedHashMap<String, JsonObject>();
            var cubes = new HashMap<String, List<ModelPart.Cube>>();
            var children = new HashMap<String, Map<String, ModelPart>>();
            for (var bone : document.getAsJsonArray("bones")) {
                var object = bone.getAsJsonObject(); String name = object.get("name").getAsString();
                bones.put(name, object); cubes.put(name, new ArrayList<>()); children.put(name, new LinkedHashMap<>());
            }
            for (var part : document.getAsJsonArray("parts")) {
                var object = part.getAsJsonObject(); String name = object.get("bone").getAsString();
                float[] pivot = vector(bones.get(name), "pivot"), origin = vector(object, "origin"), size = vector(object, "size");
                var uv = object.getAsJsonArray("uv");
                // x and z become offsets from the bone pivot. y is negated because JSON y points
                // up and ModelPart y points down. For example, origin y 10, height 4 and pivot y 8
                // give a cube spanning -6 to -2. The texture is 256×256 with every face drawn.
                cubes.get(name).add(new ModelPart.Cube(uv.get(0).getAsInt(), uv.get(1).getAsInt(),
                        origin[0] - pivot[0], -(origin[1] + size[1] - pivot[1]), origin[2] - pivot[2], size[0], size[1], size[2],
                        0, 0, 0, false, 256, 256, Set.of(Direction.values())));
            }
            // Bones are built in reverse declaration order so children exist before their parents.
            var order = new ArrayList<>(bones.keySet()); Collections.reverse(order);
            ModelPart base = null;
            for (String name : order) {
                var bone = bones.get(name); var parent = bone.get("parent");
                // A missing or JSON-null parent marks the bone as the root, whose offset is
                // measured from the origin.
                String parentName = parent == null || parent.isJsonNull() ? null : parent.getAsString();
                float[] pivot = vector(bone, "pivot"), parentPivot = parentName == null ? new float[3] :
                        vector(bones.get(parentName), "pivot");
                var model = new ModelPart(cubes.get(name), children.get(name));
                // For example, a pivot y of 12 under a parent pivot y of 8 gives an offset of -4,
                // four units above the parent.
                var pose = PartPose.offset(pivot[0] - parentPivot[0], -(pivot[1] - parentPivot[1]), pivot[2] - parentPivot[2]);
                // The initial pose is what a pose reset returns to. loadPose applies it
                // immediately as well.
                model.setInitialPose(pose); model.loadPose(pose);
                if (parentName == null) base = model; else children.get(parentName).put(name, model);
            }
            // The name "root" matches the lookup in the Model constructor. requireNonNull fails
            // when no bone lacks a parent.
            var rootModel = new ModelPart(List.of(), Map.of("root", Objects.requireNonNull(base)));
            var rootPose = PartPose.offset(0, 24, 0); rootModel.setInitialPose(rootPose); rootModel.loadPose(rootPose); return rootModel;
        } catch (IOException | RuntimeException failure) {
            // Any read or parse failure surfaces as an IllegalStateException, so constructing the
            // Model fails.
            throw new IllegalStateException("Original drake mesh unavailable", failure);
        }
    }
}
