// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathComputationType: moving by land, water or air.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR;
}
