// Stand-in for Minecraft's net.minecraft.world.entity.PositionMoveRotation: a position, movement and rotation sent together.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
