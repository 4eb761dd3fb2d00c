// Stand-in for Minecraft's net.minecraft.WorldVersion: the game version's name and data version.
package net.minecraft;

public record WorldVersion(String name, DataVersion dataVersion) {
    public record DataVersion(int version) {
    }
}
