// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    public int rotate(int rotation, int parts) {
        return switch (this) {
            case NONE -> rotation;
            case CLOCKWISE_90 -> (rotation + parts / 4) % parts;
            case CLOCKWISE_180 -> (rotation + parts / 2) % parts;
            case COUNTERCLOCKWISE_90 -> (rotation + parts * 3 / 4) % parts;
        };
    }
}
