// Stand-in for Minecraft's CubeListBuilder: collects boxes with texture offsets.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
        boxes.add(new Box(null, x, y, z, width, height, depth, deformation, texU, texV, mirror));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, boolean mirror) {
        boxes.add(new Box(null, x, y, z, width, height, depth, CubeDeformation.NONE, texU, texV, mirror));
        return this;
    }

    /**
     * Minecraft also makes u and v the builder's texture offsets for every box added after this
     * one; this stub uses them for this box only and leaves the texOffs values unchanged.
     */
    public CubeListBuilder addBox(String name, float x, float y, float z, int width, int height, int depth, CubeDeformation deformation, int u, int v) {
        boxes.add(new Box(name, x, y, z, width, height, depth, deformation, u, v, mirror));
        return this;
    }

    public List<Box> boxes() {
        return boxes;
    }

    public record Box(String name, float x, float y, float z, float width, float height, float depth,
                      CubeDeformation deformation, int u, int v, boolean mirror) {
        public ModelPart.Cube bake(int texWidth, int texHeight) {
            return new ModelPart.Cube(u, v, x, y, z, width, height, depth, deformation.growX(), deformation.growY(), deformation.growZ(),
                    mirror, texWidth, texHeight, EnumSet.allOf(Direction.class));
        }
    }
}
