// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: kinds of saved data.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
