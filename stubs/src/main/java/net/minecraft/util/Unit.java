// Stand-in for Minecraft's net.minecraft.util.Unit: the one value of a marker.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
