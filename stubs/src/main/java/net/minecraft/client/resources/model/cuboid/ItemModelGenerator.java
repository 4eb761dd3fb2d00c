// Stand-in for Minecraft's ItemModelGenerator: bakes a flat item sprite into a front, a back and side faces.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public class ItemModelGenerator {
    private static final CuboidFace.UVs SOUTH_FACE_UVS = new CuboidFace.UVs(0.0F, 0.0F, 16.0F, 16.0F);
    private static final CuboidFace.UVs NORTH_FACE_UVS = new CuboidFace.UVs(16.0F, 0.0F, 0.0F, 16.0F);

    public static void bakeExtrudedSprite(QuadCollection.Builder builder, ModelBaker.Interner interner, ModelState state, BakedQuad.MaterialInfo material) {
        Vector3f from = new Vector3f(0.0F, 0.0F, 7.5F);
        Vector3f to = new Vector3f(16.0F, 16.0F, 8.5F);
        builder.addUnculledFace(FaceBakery.bakeQuad(interner, from, to, SOUTH_FACE_UVS, Quadrant.R0, material, Direction.SOUTH, state, null));
        builder.addUnculledFace(FaceBakery.bakeQuad(interner, from, to, NORTH_FACE_UVS, Quadrant.R0, material, Direction.NORTH, state, null));
        bakeSideFaces(builder, interner, state, material);
    }

    /**
     * Adds one quad per exposed pixel edge and reads only frame 0; Minecraft's ItemModelGenerator
     * merges neighbouring edges into spans and checks every animation frame.
     */
    private static void bakeSideFaces(QuadCollection.Builder builder, ModelBaker.Interner interner, ModelState state, BakedQuad.MaterialInfo material) {
        SpriteContents sprite = material.sprite().contents();
        int width = sprite.width();
        int height = sprite.height();
        float px = 16.0F / width;
        float py = 16.0F / height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (sprite.isTransparent(0, x, y)) {
                    continue;
                }
                CuboidFace.UVs uvs = new CuboidFace.UVs(x * px, y * py, (x + 1) * px, (y + 1) * py);
                float left = x * px;
                float right = (x + 1) * px;
                float top = 16.0F - y * py;
                float bottom = 16.0F - (y + 1) * py;
                if (sprite.isTransparent(0, x, y - 1)) {
                    side(builder, interner, state, material, uvs, Direction.UP, left, top, right, top);
                }
                if (sprite.isTransparent(0, x, y + 1)) {
                    side(builder, interner, state, material, uvs, Direction.DOWN, left, bottom, right, bottom);
                }
                if (sprite.isTransparent(0, x - 1, y)) {
                    side(builder, interner, state, material, uvs, Direction.EAST, left, top, left, bottom);
                }
                if (sprite.isTransparent(0, x + 1, y)) {
                    side(builder, interner, state, material, uvs, Direction.WEST, right, top, right, bottom);
                }
            }
        }
    }

    private static void side(QuadCollection.Builder builder, ModelBaker.Interner interner, ModelState state, BakedQuad.MaterialInfo material,
                             CuboidFace.UVs uvs, Direction facing, float x1, float y1, float x2, float y2) {
        builder.addUnculledFace(FaceBakery.bakeQuad(interner, new Vector3f(x1, y1, 7.5F), new Vector3f(x2, y2, 8.5F), uvs, Quadrant.R0, material, facing, state, null));
    }
}
