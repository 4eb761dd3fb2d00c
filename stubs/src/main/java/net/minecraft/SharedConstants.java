// Stand-in for Minecraft's net.minecraft.SharedConstants: the game version the stand-in reports.
package net.minecraft;

public class SharedConstants {
    private static WorldVersion currentVersion = new WorldVersion("stand-in", new WorldVersion.DataVersion(0));

    public static WorldVersion getCurrentVersion() {
        return currentVersion;
    }

    public static void setVersion(WorldVersion version) {
        currentVersion = version;
    }
}
