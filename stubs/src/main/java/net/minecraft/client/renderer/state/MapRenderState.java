// Stand-in for Minecraft's MapRenderState.
package net.minecraft.client.renderer.state;

import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderState {
    public MapId mapId;
    public MapItemSavedData data;
}
