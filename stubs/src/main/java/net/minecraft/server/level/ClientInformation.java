// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation: the settings a client reports.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean textFilteringEnabled) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 8, false);
    }
}
