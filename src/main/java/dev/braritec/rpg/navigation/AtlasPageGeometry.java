/*
 * Caches each page's map center, scale and dimension in the atlas's custom data, so they can be
 * read without the level's saved map data. synchronize runs server-side with the level and
 * rebuilds the whole cache from the pages' MapItemSavedData, keyed by numeric map id. It writes
 * only when the result differs from what is stored. read validates an entry before building a
 * record, so a missing or out-of-range entry yields an empty Optional.
 */
package dev.braritec.rpg.navigation;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Center, scale and dimension of atlas pages, mirrored in the atlas's custom data. */
public record AtlasPageGeometry(MapId mapId, int centerX, int centerZ, int scale, Identifier dimension) {
    static final String KEY = "braritec_rpg:atlas_geometry_v1";
    /**
     * Same cap as AtlasContents.MAX_PAGES, held as a separate constant.
     */
    private static final int MAX_PAGES = 16;

    /** Rebuilds the stored geometry from the pages' saved map data; returns whether it changed. */
    public static boolean synchronize(ServerLevel level, ItemStack atlas, List<ItemStack> pages) {
        CompoundTag next = new CompoundTag();
        for (ItemStack page : pages.stream().limit(MAX_PAGES).toList()) {
            MapId id = page.is(Items.FILLED_MAP) ? page.get(DataComponents.MAP_ID) : null;
            // Pages whose saved map data is not found in this level are skipped, so any earlier
            // entry for them disappears from the rebuilt cache.
            MapItemSavedData data = id == null ? null : MapItem.getSavedData(id, level);
            if (data == null) continue;
            CompoundTag geometry = new CompoundTag();
            geometry.putInt("x", data.centerX);
            geometry.putInt("z", data.centerZ);
            geometry.putInt("scale", data.scale);
            geometry.putString("dimension", data.dimension.identifier().toString());
            // Keys are the decimal map id, for example map 42 stored under "42". read looks
            // entries up with the same key form.
            next.put(Integer.toString(id.id()), geometry);
        }
        CompoundTag old = atlas.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag();
        // Comparing against the stored sub-tag avoids rewriting the component when nothing
        // changed. A missing key reads as an empty tag, so an atlas with no resolvable pages and
        // no cache also returns false.
        if (next.equals(old.getCompoundOrEmpty(KEY))) return false;
        CustomData.update(DataComponents.CUSTOM_DATA, atlas, tag -> {
            // An empty result removes the key rather than storing an empty tag, which keeps it
            // consistent with the empty default used in the comparison.
            if (next.isEmpty()) tag.remove(KEY);
            else tag.put(KEY, next);
        });
        return true;
    }

    /** Returns the stored entry only when it lies within world bounds and names a valid dimension. */
    public static Optional<AtlasPageGeometry> read(ItemStack atlas, MapId id) {
        if (id == null) return Optional.empty();
        CompoundTag geometry = atlas.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getCompoundOrEmpty(KEY).getCompoundOrEmpty(Integer.toString(id.id()));
        // Missing coordinates default to Integer.MIN_VALUE and a missing scale to -1, which the
        // range checks below reject.
        int x = geometry.getIntOr("x", Integer.MIN_VALUE);
        int z = geometry.getIntOr("z", Integer.MIN_VALUE);
        int scale = geometry.getIntOr("scale", -1);
        String dimensionName = geometry.getStringOr("dimension", "");
        // Names over 256 characters are never parsed, and an unparseable name makes tryParse
        // return null.
        Identifier dimension = dimensionName.length() <= 256 ? Identifier.tryParse(dimensionName) : null;
        // The long cast matters because Math.abs(Integer.MIN_VALUE) stays negative as an int. As a
        // long it becomes 2,147,483,648, exceeding 30,001,024, so the missing-field default is
        // rejected. Scale must be 0 through 4.
        if (Math.abs((long) x) > 30_001_024L
            || Math.abs((long) z) > 30_001_024L
            || scale < 0 || scale > 4
            || dimension == null) return Optional.empty();
        return Optional.of(new AtlasPageGeometry(id, x, z, scale, dimension));
    }
}
