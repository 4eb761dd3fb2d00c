// Stand-in for Minecraft's net.minecraft.world.item.MapItem: the filled map; map data lives in the level.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    private static final Map<Level, Map<MapId, MapItemSavedData>> MAPS = new WeakHashMap<>();
    private static int nextId;

    public static MapItemSavedData getSavedData(MapId id, Level level) {
        if (id == null || level == null) return null;
        Map<MapId, MapItemSavedData> maps = MAPS.get(level);
        return maps == null ? null : maps.get(id);
    }

    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        return getSavedData(stack.get(DataComponents.MAP_ID), level);
    }

    public static void setSavedData(Level level, MapId id, MapItemSavedData data) {
        MAPS.computeIfAbsent(level, l -> new HashMap<>()).put(id, data);
    }

    public void update(Level level, Entity viewer, MapItemSavedData data) {
    }

    /** A map carried by a player counts the player among its carriers. */
    @Override
    public void inventoryTick(ItemStack stack, net.minecraft.server.level.ServerLevel level, Entity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        MapItemSavedData data = getSavedData(stack, level);
        if (data != null && entity instanceof net.minecraft.world.entity.player.Player player) data.tickCarriedBy(player, stack, null);
    }

    /** A new filled map with its data in the level: centred where asked, at that scale, unlocked, in the level's dimension. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapId id = new MapId(nextId++);
        stack.set(DataComponents.MAP_ID, id);
        setSavedData(level, id, new MapItemSavedData(x, z, scale, false, level.dimension()));
        return stack;
    }
}
