// Stand-in for Minecraft's FaceBakery.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class FaceBakery {
    /**
     * Ignores interner, rotation, state and partRotation and keeps uvs in 0-16 units; Minecraft's
     * FaceBakery applies the model state and part rotation and maps UVs onto the sprite.
     */
    public static BakedQuad bakeQuad(ModelBaker.Interner interner, Vector3fc from, Vector3fc to, CuboidFace.UVs uvs, Quadrant rotation,
                                     BakedQuad.MaterialInfo material, Direction direction, ModelState state, Rotation partRotation) {
        float[][] corners = switch (direction) {
            case DOWN -> new float[][] {{from.x(), from.y(), to.z()}, {from.x(), from.y(), from.z()}, {to.x(), from.y(), from.z()}, {to.x(), from.y(), to.z()}};
            case UP -> new float[][] {{from.x(), to.y(), from.z()}, {from.x(), to.y(), to.z()}, {to.x(), to.y(), to.z()}, {to.x(), to.y(), from.z()}};
            case NORTH -> new float[][] {{to.x(), to.y(), from.z()}, {to.x(), from.y(), from.z()}, {from.x(), from.y(), from.z()}, {from.x(), to.y(), from.z()}};
            case SOUTH -> new float[][] {{from.x(), to.y(), to.z()}, {from.x(), from.y(), to.z()}, {to.x(), from.y(), to.z()}, {to.x(), to.y(), to.z()}};
            case WEST -> new float[][] {{from.x(), to.y(), from.z()}, {from.x(), from.y(), from.z()}, {from.x(), from.y(), to.z()}, {from.x(), to.y(), to.z()}};
            case EAST -> new float[][] {{to.x(), to.y(), to.z()}, {to.x(), from.y(), to.z()}, {to.x(), from.y(), from.z()}, {to.x(), to.y(), from.z()}};
        };
        Vector3fc[] positions = new Vector3fc[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = new Vector3f(corners[i][0] / 16.0F, corners[i][1] / 16.0F, corners[i][2] / 16.0F);
        }
        return new BakedQuad(positions, direction, material, uvs);
    }

    public record Rotation(Vector3fc origin, Direction.Axis axis, float angle) {
    }
}
