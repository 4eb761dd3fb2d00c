// Stand-in for Minecraft's ModelPart: a tree of named parts with box-UV cubes, pose and visibility.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        all.add(this);
        for (ModelPart child : children.values()) {
            all.addAll(child.getAllParts());
        }
        return all;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        poseStack.scale(xScale, yScale, zScale);
    }

    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (int i = 0; i < cubes.size(); i++) {
            visitor.visit(poseStack.last(), path, i, cubes.get(i));
        }
        for (Map.Entry<String, ModelPart> child : children.entrySet()) {
            child.getValue().visit(poseStack, visitor, path.isEmpty() ? child.getKey() : path + "/" + child.getKey());
        }
        poseStack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }

    public record Polygon(Vertex[] vertices, Direction direction) {
    }

    public static class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight, Set<Direction> visibleFaces) {
            minX = x - growX;
            minY = y - growY;
            minZ = z - growZ;
            maxX = x + width + growX;
            maxY = y + height + growY;
            maxZ = z + depth + growZ;
            float x0 = mirror ? maxX : minX;
            float x1 = mirror ? minX : maxX;
            float u = texU;
            float v = texV;
            float w = width;
            float h = height;
            float d = depth;
            List<Polygon> list = new ArrayList<>();
            face(list, visibleFaces, Direction.DOWN, texWidth, texHeight, u + d + w, v, u + d + w + w, v + d,
                    x1, minY, minZ, x0, minY, minZ, x0, minY, maxZ, x1, minY, maxZ);
            face(list, visibleFaces, Direction.UP, texWidth, texHeight, u + d, v, u + d + w, v + d,
                    x1, maxY, maxZ, x0, maxY, maxZ, x0, maxY, minZ, x1, maxY, minZ);
            face(list, visibleFaces, Direction.WEST, texWidth, texHeight, u, v + d, u + d, v + d + h,
                    x0, minY, minZ, x0, minY, maxZ, x0, maxY, maxZ, x0, maxY, minZ);
            face(list, visibleFaces, Direction.NORTH, texWidth, texHeight, u + d, v + d, u + d + w, v + d + h,
                    x1, minY, minZ, x0, minY, minZ, x0, maxY, minZ, x1, maxY, minZ);
            face(list, visibleFaces, Direction.EAST, texWidth, texHeight, u + d + w, v + d, u + d + w + d, v + d + h,
                    x1, minY, maxZ, x1, minY, minZ, x1, maxY, minZ, x1, maxY, maxZ);
            face(list, visibleFaces, Direction.SOUTH, texWidth, texHeight, u + d + w + d, v + d, u + d + w + d + w, v + d + h,
                    x0, minY, maxZ, x1, minY, maxZ, x1, maxY, maxZ, x0, maxY, maxZ);
            polygons = list.toArray(new Polygon[0]);
        }

        private static void face(List<Polygon> out, Set<Direction> visible, Direction direction, float texWidth, float texHeight,
                                 float u0, float v0, float u1, float v1, float... corners) {
            if (!visible.contains(direction)) {
                return;
            }
            // When a cube is mirrored, Minecraft also reverses each face's vertex order and flips
            // its normal's x. This stub only swaps the x bounds, so a mirrored face keeps the
            // unmirrored corner order.
            float[] us = {u1, u0, u0, u1};
            float[] vs = {v0, v0, v1, v1};
            Vertex[] vertices = new Vertex[4];
            for (int i = 0; i < 4; i++) {
                vertices[i] = new Vertex(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2], us[i] / texWidth, vs[i] / texHeight);
            }
            out.add(new Polygon(vertices, direction));
        }
    }
}
