/*
 * Keeps the map pages inside a held cartographer's atlas live on the server. initialize registers
 * tick once with the coordinator to run every ten ticks, and tick visits every online player.
 * updateEquippedPage checks both hands, and for each held atlas updateAtlas advances the
 * expedition, resyncs page geometry, then refreshes pages so the player receives map update
 * packets. A per-player hash of the held pages' map ids decides whether every page is refreshed or
 * only the first page plus one rotating page.
 */
package dev.braritec.rpg.navigation;

import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class AtlasService {
    private static final int UPDATE_INTERVAL_TICKS = 10;
    /**
     * Weak keys let entries for players who are gone be collected; an entry exists only while the
     * player holds an atlas.
     */
    private static final Map<ServerPlayer, Integer> LAST_CONTENT_SIGNATURE = new WeakHashMap<>();
    private static boolean initialized;

    private AtlasService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        RpgServerTickCoordinator.register("atlas_equipped_page", UPDATE_INTERVAL_TICKS,
                AtlasService::tick);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            updateEquippedPage(player);
        }
    }

    static void updateEquippedPage(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        boolean mainAtlas = main.is(NavigationItems.CARTOGRAPHERS_ATLAS);
        boolean offAtlas = off.is(NavigationItems.CARTOGRAPHERS_ATLAS);
        if (!mainAtlas && !offAtlas) {
            // Dropping the entry means the next time an atlas is held the signature counts as
            // changed, so every page is refreshed.
            LAST_CONTENT_SIGNATURE.remove(player);
            return;
        }

        int signature = signature(main, off);
        // put returns the previous signature or null, so a player's first pass, or any change in
        // which pages are held, refreshes all pages; comparing through the boxed value handles the
        // null.
        boolean changed = !Integer.valueOf(signature).equals(LAST_CONTENT_SIGNATURE.put(player, signature));
        if (mainAtlas) {
            updateAtlas(player, main, changed);
        }
        // The identity check keeps a single stack from being ticked twice; distinct atlases in
        // each hand are both refreshed.
        if (offAtlas && off != main) {
            updateAtlas(player, off, changed);
        }
    }

    private static void updateAtlas(
        ServerPlayer player,
        ItemStack atlas,
        boolean synchronizeAll
    ) {
        AtlasExpedition.tick(player, atlas);
        List<ItemStack> pages = AtlasContents.pages(atlas);
        // A true result is taken to mean the atlas stack was modified, so the inventory is marked
        // changed.
        if (AtlasPageGeometry.synchronize(player.level(), atlas, pages)) {
            player.getInventory().setChanged();
        }
        if (pages.isEmpty()) {
            return;
        }
        // Besides the first page, one other page is refreshed per pass in turn
        int roundRobin = Math.floorMod(player.tickCount / UPDATE_INTERVAL_TICKS, pages.size());
        // Example: tickCount 95 with 4 pages gives 95 / 10 = 9 and floorMod(9, 4) = 1, so page 1
        // joins page 0 this pass; floorMod keeps the index in range.
        for (int index = 0; index < pages.size(); index++) {
            // Page 0 is always refreshed and is the only one passed explore as true, so only the
            // first page is drawn as the player moves.
            if (synchronizeAll || index == 0 || index == roundRobin) {
                updatePage(player, pages.get(index), index == 0);
            }
        }
    }

    private static void updatePage(ServerPlayer player, ItemStack page, boolean explore) {
        MapId mapId = page.get(DataComponents.MAP_ID);
        // A page without a map id or without saved data is skipped without any message.
        if (mapId == null) {
            return;
        }
        MapItemSavedData data = MapItem.getSavedData(mapId, player.level());
        if (data == null) {
            return;
        }
        // Marks the page as carried by this player before the update packet is built for them.
        data.tickCarriedBy(player, page, null);
        // Exploration only fills unlocked maps that belong to the dimension the player is standing
        // in.
        if (explore && !data.locked && data.dimension.equals(player.level().dimension())) {
            ((MapItem) Items.FILLED_MAP).update(player.level(), player, data);
        }
        Packet<?> update = data.getUpdatePacket(mapId, player);
        if (update != null) {
            player.connection.send(update);
        }
    }

    private static int signature(ItemStack main, ItemStack off) {
        // Rolling 31-based hash over the map ids of every page in both hands, in order; non-atlas
        // stacks add nothing and a missing id counts as 0. Example: ids hashing to 5 then 7 give
        // (31 + 5) * 31 + 7 = 1123.
        int result = 1;
        for (ItemStack atlas : List.of(main, off)) {
            if (!atlas.is(NavigationItems.CARTOGRAPHERS_ATLAS)) {
                continue;
            }
            for (ItemStack page : AtlasContents.pages(atlas)) {
                MapId id = page.get(DataComponents.MAP_ID);
                result = 31 * result + (id == null ? 0 : id.hashCode());
            }
        }
        return result;
    }
}
