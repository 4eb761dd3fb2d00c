// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: a mirroring across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public int mirror(int rotation, int parts) {
        int half = parts / 2;
        int r = rotation > half ? rotation - parts : rotation;
        return switch (this) {
            case LEFT_RIGHT -> (half - r + parts) % parts;
            case FRONT_BACK -> (parts - r) % parts;
            case NONE -> rotation;
        };
    }

    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) return direction.getOpposite();
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z) return direction.getOpposite();
        return direction;
    }
}
