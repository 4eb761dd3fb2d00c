// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundMapItemDataPacket: a map's scale, lock, markers and changed colours, sent to a player who holds it.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Optional<List<MapItemSavedData.Decoration>> decorations,
        Optional<MapItemSavedData.MapPatch> colorPatch) implements Packet<ClientGamePacketListener> {
    /** The client's copy of the map takes what was sent: the markers (when sent) and the colours of the patch. */
    public void applyToMap(MapItemSavedData data) {
        decorations.ifPresent(data::addClientSideDecorations);
        colorPatch.ifPresent(patch -> patch.applyToMap(data));
    }
}
