// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation: the front and up of a redstone update.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {
    public Direction getFront() {
        return front;
    }

    public Direction getUp() {
        return up;
    }
}
