// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates: three coordinates, each absolute or ~relative.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's Coordinates is an interface that also has ^local coordinates, resolved from the
 * source's facing. This stub has only absolute and ~relative ones.
 */
public record Coordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(relativeX ? origin.x + x : x, relativeY ? origin.y + y : y, relativeZ ? origin.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }
}
