/*
 * Draws Ecos creatures from JSON mesh files. load reads one species' bones and parts into
 * ModelPart trees with atlas UVs. Each frame, setupAnim picks one keyframe clip from the render
 * state and adds its sampled values to those bones. The renderer copies the action, molt and
 * sitting flags from the entity into State, and Model reads them to choose the clip. When molted,
 * the final frame of a molt clip is layered on top. mesh exposes the same loader to other
 * renderers that only need the geometry.
 */
package dev.braritec.rpg.client.creature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosCreature;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public final class EcosCreatureRenderer
        extends MobRenderer<EcosCreature, EcosCreatureRenderer.State, EcosCreatureRenderer.Model> {
    /**
     * One texture per species, resolved once in the constructor and returned for every state.
     */
    private final Identifier texture;

    public EcosCreatureRenderer(EntityRendererProvider.Context context, EcosCatalog.Species species) {
        // Shadow radius scales with the species width, e.g. a width of 2.0 gives 0.7.
        super(context, new Model(species.id), species.width * 0.35f);
        this.texture = Identifier.fromNamespaceAndPath("braritec_rpg",
                "textures/entity/ecos/" + species.id + ".png");
    }

    @Override public State createRenderState() { return new State(); }

    @Override public void extractRenderState(EcosCreature entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.action = entity.action();
        state.molted = entity.molted();
        state.sitting = entity.isInSittingPose();
    }

    @Override public Identifier getTextureLocation(State state) { return this.texture; }

    /**
     * Keeps every bone by name, so animation tracks can address bones at any depth, along with the
     * raw clip list from the same JSON file.
     */
    public static final class Model extends EntityModel<State> {
        private final Map<String, ModelPart> bones;
        private final JsonArray animations;

        public Model(String id) { this(load(id)); }
        private Model(Built built) {
            super(built.root);
            this.bones = built.bones;
            this.animations = built.source.getAsJsonArray("animations");
        }

        @Override
        public void setupAnim(State state) {
            // Clip values below are added on top of the pose set by this call rather than
            // assigned.
            super.setupAnim(state);
            // Priority runs death, then sitting, then action codes 1 to 4, then movement; a walk
            // speed above 0.02 counts as moving.
            String wanted = state.deathTime > 0 ? "death"
                    : state.sitting ? "rest"
                    : state.action == 1 ? "telegraph"
                    : state.action == 2 ? "attack"
                    : state.action == 3 ? "recover"
                    : state.action == 4 ? "work"
                    : state.walkAnimationSpeed > 0.02 ? "locomotion" : "idle";
            // A telegraph plays the first clip, in file order, whose name starts with telegraph_.
            // With none, the plain telegraph name is looked up and may fall back to idle.
            if (wanted.equals("telegraph")) {
                for (JsonElement e : animations) {
                    String candidate = e.getAsJsonObject().get("name").getAsString();
                    if (candidate.startsWith("telegraph_")) {
                        wanted = candidate;
                        break;
                    }
                }
            }
            // Species without attack or recover clips reuse notice and hurt instead, and work
            // always plays notice.
            boolean hasAttack = false;
            boolean hasRecover = false;
            for (JsonElement e : animations) {
                String name = e.getAsJsonObject().get("name").getAsString();
                hasAttack |= name.equals("attack");
                hasRecover |= name.equals("recover");
            }
            if (wanted.equals("attack") && !hasAttack) wanted = "notice";
            if (wanted.equals("recover") && !hasRecover) wanted = "hurt";
            if (wanted.equals("work")) wanted = "notice";

            JsonObject clip = null;
            for (JsonElement e : animations) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("name").getAsString().equals(wanted)) { clip = a; break; }
            }
            // Any name with no matching clip falls back to idle; a file with no idle clip leaves
            // the bones in the pose set by super.setupAnim.
            if (clip == null) {
                for (JsonElement e : animations) {
                    JsonObject a = e.getAsJsonObject();
                    if (a.get("name").getAsString().equals("idle")) { clip = a; break; }
                }
            }
            if (clip == null) return;
            float length = clip.get("length").getAsFloat();
            // Clips loop on age in seconds: ageInTicks 50 over a 2-second clip gives 2.5 % 2 =
            // 0.5. The 0.1 floor keeps a zero length from producing NaN.
            float time = (state.ageInTicks / 20f) % Math.max(0.1f, length);
            // Dying plays the clip once and holds its final frame once deathTime / 20 passes the
            // length.
            if (state.deathTime > 0) time = Math.min(length, state.deathTime / 20f);
            for (Map.Entry<String, JsonElement> track : clip.getAsJsonObject("tracks").entrySet()) {
                ModelPart bone = bones.get(track.getKey());
                // Tracks that name bones absent from the mesh are skipped.
                if (bone == null) continue;
                JsonObject data = track.getValue().getAsJsonObject();
                JsonArray keys = data.getAsJsonArray("keys");
                if (keys.isEmpty()) continue;
                // Each key is [time, [x, y, z]] in ascending time order. The loop stops at the
                // first key at or after time and keeps the one before it. Past the last key, both
                // end up as the last key, so that frame holds.
                JsonArray before = keys.get(0).getAsJsonArray();
                JsonArray after = before;
                for (JsonElement e : keys) {
                    after = e.getAsJsonArray();
                    if (after.get(0).getAsFloat() >= time) break;
                    before = after;
                }
                float start = before.get(0).getAsFloat();
                float end = after.get(0).getAsFloat();
                // Example: keys at 0.0 and 1.0 with time 0.25 give blend 0.25, so the value is
                // 0.75 of the first plus 0.25 of the second. Equal key times, as before the first
                // key, give blend 0 and the earlier value.
                float blend = end == start ? 0f : Math.clamp((time - start) / (end - start), 0f, 1f);
                float[] value = new float[3];
                for (int i = 0; i < 3; i++) {
                    value[i] = before.get(1).getAsJsonArray().get(i).getAsFloat() * (1f - blend)
                            + after.get(1).getAsJsonArray().get(i).getAsFloat() * blend;
                }
                // Y is subtracted and X and Z rotations are negated because load builds the mesh
                // with its Y axis flipped; rotation values are in degrees.
                if (data.get("channel").getAsString().equals("position")) {
                    bone.x += value[0];
                    bone.y -= value[1];
                    bone.z += value[2];
                } else {
                    bone.xRot -= value[0] * (float) Math.PI / 180f;
                    bone.yRot += value[1] * (float) Math.PI / 180f;
                    bone.zRot -= value[2] * (float) Math.PI / 180f;
                }
            }
            // Raises a bump that travels along segment_0 to segment_6 as preparation advances.
            // Progress 50 gives wave 3, lifting segment_3 by 1.8 and tilting it by 0.12 rad while
            // its neighbours get zero. Progress 25 gives wave 4.5, at half strength on segments 4
            // and 5.
            if (state.segmented && state.action == 1) {
                float wave = 6f - state.preparationProgress * 0.06f;
                for (int index = 0; index <= 6; index++) {
                    ModelPart bone = bones.get("segment_" + index);
                    if (bone == null) continue;
                    float proximity = Math.max(0f, 1f - Math.abs(index - wave));
                    bone.y -= proximity * 1.8f;
                    bone.xRot -= proximity * 0.120f;
                }
            }
            // A molted creature also gets the last key of every molt track added on top of the
            // current clip, with no interpolation; only the first clip named molt is used.
            if (state.molted) {
                for (JsonElement e : animations) {
                    JsonObject a = e.getAsJsonObject();
                    if (!a.get("name").getAsString().equals("molt")) continue;
                    for (Map.Entry<String, JsonElement> track : a.getAsJsonObject("tracks").entrySet()) {
                        ModelPart bone = bones.get(track.getKey());
                        if (bone == null) continue;
                        JsonObject data = track.getValue().getAsJsonObject();
                        JsonArray keys = data.getAsJsonArray("keys");
                        if (keys.isEmpty()) continue;
                        JsonArray value = keys.get(keys.size() - 1).getAsJsonArray().get(1).getAsJsonArray();
                        float x = value.get(0).getAsFloat(), y = value.get(1).getAsFloat(), z = value.get(2).getAsFloat();
                        if (data.get("channel").getAsString().equals("position")) {
                            bone.x += x; bone.y -= y; bone.z += z;
                        } else {
                            bone.xRot -= x * (float) Math.PI / 180f;
                            bone.yRot += y * (float) Math.PI / 180f;
                            bone.zRot -= z * (float) Math.PI / 180f;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds a fresh mesh and returns just its top part, for renderers that animate the bones
     * themselves.
     */
    public static ModelPart mesh(String id) { return load(id).root; }

    /**
     * Result of load: the part to render, every bone by name, and the parsed JSON kept for its
     * animations.
     */
    private record Built(ModelPart root, Map<String, ModelPart> bones, JsonObject source) {}

    /**
     * Reads a three-number array, giving zeros when the key is absent.
     */
    private static float[] vec(JsonObject object, String name) {
        JsonArray value = object.getAsJsonArray(name);
        return value == null ? new float[3] : new float[] {
                value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat()
        };
    }

    /**
     * Parses /ecos_models/<id>.json from the classpath. Every part must name a declared bone, and
     * every bone must be declared after its parent.
     */
    private static Built load(String id) {
        try (InputStream in = EcosCreatureRenderer.class.getResourceAsStream("/ecos_models/" + id + ".json")) {
            if (in == null) throw new IllegalStateException("Missing Ecos mesh " + id);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Materials take atlas cells in the order parts first use them. If atlasMaterials is
            // present, only that list and its order count.
            ArrayList<String> materials = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("parts")) {
                String material = e.getAsJsonObject().get("material").getAsString();
                if (!materials.contains(material)) materials.add(material);
            }
            if (root.has("atlasMaterials")) {
                materials.clear();
                for (JsonElement material : root.getAsJsonArray("atlasMaterials")) materials.add(material.getAsString());
            }
            // Up to four materials use a 2x2 grid of cells; more use a 4x4 grid.
            int columns = materials.size() <= 4 ? 2 : 4;

            Map<String, JsonObject> defs = new LinkedHashMap<>();
            Map<String, List<ModelPart.Cube>> geometry = new HashMap<>();
            Map<String, Map<String, ModelPart>> childParts = new HashMap<>();
            Map<String, ModelPart> bones = new LinkedHashMap<>();
            for (JsonElement e : root.getAsJsonArray("bones")) {
                JsonObject bone = e.getAsJsonObject();
                String name = bone.get("name").getAsString();
                defs.put(name, bone);
                geometry.put(name, new ArrayList<>());
                childParts.put(name, new LinkedHashMap<>());
            }
            for (JsonElement e : root.getAsJsonArray("parts")) {
                JsonObject part = e.getAsJsonObject();
                String parentName = part.get("bone").getAsString();
                JsonObject parent = defs.get(parentName);
                float[] pivot = vec(parent, "pivot");
                float[] origin = vec(part, "origin");
                float[] size = vec(part, "size");
                int index = materials.indexOf(part.get("material").getAsString());
                // Each material owns one atlas cell; halve the texture scale until
                // the cube's UV layout fits inside its cell.
                float furthestExtent = Math.max(2f * (size[0] + size[2]), size[1] + size[2]);
                // Example: a 4x6x4 cube has an extent of max(16, 10) = 16. Since 16 * 16 = 256
                // exceeds 224, scale drops to 8 and its layout needs 128.
                int scale = 16;
                while (scale > 1 && furthestExtent * scale > 224f) scale /= 2;
                // Cells are 256 / scale texels and the texture is columns cells wide, so a cell
                // always covers 1/columns of the image; the +1 leaves a border. Example with 2
                // columns, scale 8 and index 3: u = v = 33 on a 64-texel texture.
                int u = (index % columns) * 256 / scale + 1;
                int v = (index / columns) * 256 / scale + 1;
                // Coordinates are relative to the bone pivot with Y flipped, so the cube's top
                // edge becomes its minimum Y.
                ModelPart.Cube cube = new ModelPart.Cube(u, v,
                        origin[0] - pivot[0], -(origin[1] + size[1] - pivot[1]), origin[2] - pivot[2],
                        size[0], size[1], size[2], 0f, 0f, 0f, false,
                        256f * columns / scale, 256f * columns / scale, Set.of(Direction.values()));
                float[] rotation = vec(part, "rotation");
                // Cubes carry no rotation, so a rotated part gets its own child ModelPart placed
                // at the part's pivot. Child names come from the part, and a later entry with the
                // same name replaces an earlier one.
                if (rotation[0] != 0f || rotation[1] != 0f || rotation[2] != 0f) {
                    float[] partPivot = vec(part, "pivot");
                    ModelPart rotated = new ModelPart(List.of(new ModelPart.Cube(u, v,
                            origin[0] - partPivot[0], -(origin[1] + size[1] - partPivot[1]), origin[2] - partPivot[2],
                            size[0], size[1], size[2], 0f, 0f, 0f, false,
                            256f * columns / scale, 256f * columns / scale, Set.of(Direction.values()))), Map.of());
                    PartPose rotatedPose = PartPose.offsetAndRotation(partPivot[0] - pivot[0], -(partPivot[1] - pivot[1]),
                            partPivot[2] - pivot[2], -r(rotation[0]), r(rotation[1]), -r(rotation[2]));
                    rotated.setInitialPose(rotatedPose);
                    rotated.loadPose(rotatedPose);
                    childParts.get(parentName).put(part.get("name").getAsString(), rotated);
                } else {
                    geometry.get(parentName).add(cube);
                }
            }
            // Building bones in reverse declaration order puts each child into its parent's child
            // map before the parent's ModelPart is created. This only works while no bone is
            // declared before its parent.
            ArrayList<String> order = new ArrayList<>(defs.keySet());
            Collections.reverse(order);
            for (String name : order) {
                JsonObject def = defs.get(name);
                JsonElement parentElement = def.get("parent");
                String parentName = parentElement == null || parentElement.isJsonNull() ? null : parentElement.getAsString();
                float[] pivot = vec(def, "pivot");
                float[] parentPivot = parentName == null ? new float[3] : vec(defs.get(parentName), "pivot");
                float[] rotation = vec(def, "rotation");
                ModelPart bone = new ModelPart(geometry.get(name), childParts.get(name));
                // Bone offsets are relative to the parent's pivot, or the origin for roots, with Y
                // negated and degrees converted as in the animations.
                PartPose pose = PartPose.offsetAndRotation(pivot[0] - parentPivot[0], -(pivot[1] - parentPivot[1]),
                        pivot[2] - parentPivot[2], -r(rotation[0]), r(rotation[1]), -r(rotation[2]));
                bone.setInitialPose(pose);
                bone.loadPose(pose);
                bones.put(name, bone);
                if (parentName != null) childParts.get(parentName).put(name, bone);
            }
            // Parentless bones become direct children of an empty top part, in declaration order.
            LinkedHashMap<String, ModelPart> roots = new LinkedHashMap<>();
            for (Map.Entry<String, JsonObject> e : defs.entrySet()) {
                JsonElement parentElement = e.getValue().get("parent");
                if (parentElement == null || parentElement.isJsonNull()) roots.put(e.getKey(), bones.get(e.getKey()));
            }
            ModelPart rendered = new ModelPart(List.of(), roots);
            // The top part sits 24 units down Y, where entity models put the ground;
            // LinkedBoatRenderer resets this pose to zero.
            rendered.setInitialPose(PartPose.offset(0f, 24f, 0f));
            rendered.loadPose(rendered.getInitialPose());
            return new Built(rendered, bones, root);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot load Ecos creature " + id, exception);
        }
    }

    /**
     * Degrees to radians.
     */
    private static float r(float value) { return value * (float) Math.PI / 180f; }

    /**
     * Filled by extractRenderState and read by Model.setupAnim.
     */
    public static final class State extends LivingEntityRenderState {
        /**
         * Values 1 to 4 select telegraph, attack, recover and work; any other value falls through
         * to the movement choice.
         */
        public int action;
        /**
         * Positions the segment wave during a telegraph; each point moves the wave 0.06 segments
         * toward segment_0.
         */
        public int preparationProgress;
        public boolean molted;
        public boolean sitting;
        /**
         * Enables the segment wave in setupAnim.
         */
        public boolean segmented;
    }
}
