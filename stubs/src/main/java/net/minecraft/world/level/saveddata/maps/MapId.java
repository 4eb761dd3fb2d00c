// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapId: the number of a map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
    public String key() {
        return "map_" + id;
    }
}
