// Stand-in for Minecraft's BakedQuad.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public class BakedQuad {
    private final Vector3fc[] positions;
    private final Direction direction;
    private final MaterialInfo materialInfo;
    private final CuboidFace.UVs uvs;

    public BakedQuad(Vector3fc[] positions, Direction direction, MaterialInfo materialInfo, CuboidFace.UVs uvs) {
        this.positions = positions;
        this.direction = direction;
        this.materialInfo = materialInfo;
        this.uvs = uvs;
    }

    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    public CuboidFace.UVs uvs() {
        return uvs;
    }

    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, boolean shade) {
    }
}
