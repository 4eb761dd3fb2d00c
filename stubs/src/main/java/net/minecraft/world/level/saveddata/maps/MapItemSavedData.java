// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a map's place, scale, colours and markers, sent to those who hold it.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final byte scale;
    public final boolean locked;
    public byte[] colors = new byte[128 * 128];
    private final Map<String, Decoration> decorations = new LinkedHashMap<>();
    private final List<Player> carriedBy = new ArrayList<>();
    /** What each carrier was not sent yet: the colours, the markers. */
    private final Map<Player, HoldingPlayer> carriedByPlayers = new java.util.HashMap<>();

    public MapItemSavedData(int centerX, int centerZ, byte scale, boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.locked = locked;
        this.dimension = dimension;
    }

    public static void addTargetDecoration(ItemStack map, BlockPos pos, String id, Holder<MapDecorationType> type) {
    }

    /** The map the client keeps of one the server sent it: its place isn't sent, the client's level is its dimension. */
    public static MapItemSavedData createForClient(byte scale, boolean locked, ResourceKey<Level> dimension) {
        return new MapItemSavedData(0, 0, scale, locked, dimension);
    }

    public void addDecoration(String id, Holder<MapDecorationType> type, double x, double z) {
        Decoration decoration = new Decoration(type, x, z);
        if (decoration.equals(decorations.put(id, decoration))) return;
        setDirty();
        decorationsChanged();
    }

    /** The client's copy takes the markers the server sent, in place of those it had. */
    public void addClientSideDecorations(List<Decoration> sent) {
        decorations.clear();
        for (int i = 0; i < sent.size(); i++) decorations.put("icon-" + i, sent.get(i));
    }

    private void decorationsChanged() {
        for (HoldingPlayer holder : carriedByPlayers.values()) holder.dirtyDecorations = true;
    }

    public Map<String, Decoration> getDecorations() {
        return decorations;
    }

    /**
     * Counts the player among the map's carriers, then keeps every carrier that still has the map in its
     * inventory, with its marker where it stands when it is in the map's dimension, and drops the others
     * with their marker.
     */
    public void tickCarriedBy(Player player, ItemStack stack, Object holder) {
        if (!carriedBy.contains(player)) {
            carriedBy.add(player);
            carriedByPlayers.put(player, new HoldingPlayer());
        }
        for (Player carrier : List.copyOf(carriedBy)) {
            String name = carrier.getName().getString();
            if (!carrier.isRemoved() && carrier.getInventory().contains(carried -> ItemStack.matches(carried, stack))) {
                if (carrier.level().dimension().equals(dimension)) addDecoration(name, MapDecorationTypes.PLAYER, carrier.getX(), carrier.getZ());
            } else {
                carriedBy.remove(carrier);
                carriedByPlayers.remove(carrier);
                if (decorations.remove(name) != null) {
                    setDirty();
                    decorationsChanged();
                }
            }
        }
    }

    /** What a carrier of the map has not been sent yet (its colours, first of all, and changed markers), or null when nothing. */
    public Packet<?> getUpdatePacket(MapId id, Player player) {
        HoldingPlayer holder = carriedByPlayers.get(player);
        return holder == null ? null : holder.nextUpdatePacket(id);
    }

    public record Decoration(Holder<MapDecorationType> type, double x, double z) {
    }

    /** A part of the map's colours: a rectangle from its corner, row by row. */
    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
        public void applyToMap(MapItemSavedData data) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) data.colors[startX + x + (startY + y) * 128] = mapColors[x + y * width];
            }
        }
    }

    /** A player carrying the map, with what it still has to be sent. */
    private final class HoldingPlayer {
        private boolean dirtyData = true;
        private boolean dirtyDecorations = true;

        private Packet<?> nextUpdatePacket(MapId id) {
            java.util.Optional<MapPatch> patch = dirtyData ? java.util.Optional.of(new MapPatch(0, 0, 128, 128, colors.clone())) : java.util.Optional.empty();
            java.util.Optional<List<Decoration>> markers = dirtyDecorations ? java.util.Optional.of(List.copyOf(decorations.values())) : java.util.Optional.empty();
            dirtyData = false;
            dirtyDecorations = false;
            if (patch.isEmpty() && markers.isEmpty()) return null;
            return new net.minecraft.network.protocol.game.ClientboundMapItemDataPacket(id, scale, locked, markers, patch);
        }
    }
}
