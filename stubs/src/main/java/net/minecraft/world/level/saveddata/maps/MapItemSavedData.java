// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a map's place, scale, colours and markers.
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

    public MapItemSavedData(int centerX, int centerZ, byte scale, boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.locked = locked;
        this.dimension = dimension;
    }

    public static void addTargetDecoration(ItemStack map, BlockPos pos, String id, Holder<MapDecorationType> type) {
    }

    public void addDecoration(String id, Holder<MapDecorationType> type, double x, double z) {
        decorations.put(id, new Decoration(type, x, z));
        setDirty();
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
        if (!carriedBy.contains(player)) carriedBy.add(player);
        for (Player carrier : List.copyOf(carriedBy)) {
            String name = carrier.getName().getString();
            if (!carrier.isRemoved() && carrier.getInventory().contains(carried -> ItemStack.matches(carried, stack))) {
                if (carrier.level().dimension().equals(dimension)) addDecoration(name, MapDecorationTypes.PLAYER, carrier.getX(), carrier.getZ());
            } else {
                carriedBy.remove(carrier);
                if (decorations.remove(name) != null) setDirty();
            }
        }
    }

    public Packet<?> getUpdatePacket(MapId id, Player player) {
        return null;
    }

    public record Decoration(Holder<MapDecorationType> type, double x, double z) {
    }
}
