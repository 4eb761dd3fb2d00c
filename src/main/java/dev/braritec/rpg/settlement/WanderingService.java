/*
 * Applies the server-side caravan rules: who may deal with a trader, the per-player contract
 * cycle, region maps, news text and bulletin books, all keyed to a region index from
 * WanderingVisit. Each action reads the player's WanderingState record, checks access and the
 * daily locks, then writes back a new immutable record through state(player).put. A contract runs
 * through accept, then deliver once the supply is paid; deliver stamps the day and hands out four
 * decoration items, while cancel clears the contract without a day stamp.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.sky.SkyClimate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Caravan contracts, region maps and news for players dealing with wandering traders. */
public final class WanderingService {
    public static MutableComponent text(String key, Object... args) {
        // Every key lands under the caravan.braritec_rpg. prefix, so text("denied") resolves
        // caravan.braritec_rpg.denied.
        return Component.translatable("caravan.braritec_rpg." + key, args);
    }

    public static Component region(int id) {
        return text("region." + WanderingVisit.REGIONS.get(id).key());
    }

    public static WanderingState state(ServerPlayer player) {
        return WanderingState.get(player.level().getServer());
    }

    public static WanderingState.Record record(ServerPlayer player) {
        return state(player).record(player.getUUID());
    }

    public static long day(ServerPlayer player) {
        // Divides CivicRuntime.now by a 24000-tick day; floorDiv rounds negative times down, so
        // tick -1 is day -1 rather than day 0.
        return Math.floorDiv(CivicRuntime.now(player.level().getServer()), 24_000L);
    }

    private static boolean fail(ServerPlayer player, String key) {
        player.sendSystemMessage(text(key)); return false;
    }

    public static boolean access(ServerPlayer player, WanderingTrader trader) {
        // Requires the same level, a squared distance of at most 36 (6 blocks), line of sight, a
        // trader not held by another player, and both the civic and the pet permission checks at
        // the trader's block.
        return trader.isAlive() && trader.level() == player.level()
                && player.distanceToSqr(trader) <= 36.0D && player.hasLineOfSight(trader)
                && (trader.getTradingPlayer() == null || trader.getTradingPlayer() == player)
                && CivicRuntime.allowed(player, trader.blockPosition(), false)
                && PetService.access(player, trader.blockPosition());
    }

    public static boolean interact(ServerPlayer player, WanderingTrader trader, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return false;
        if (access(player, trader)) {
            var before = record(player);
            var after = before.contact(WanderingVisit.region(trader));
            // A first contact with a region adds its bit and sends the controls hint; later visits
            // leave the record equal, so no message is sent.
            if (!before.equals(after)) { state(player).put(player.getUUID(), after); player.sendSystemMessage(text("controls")); }
        }
        // Opens the menu and returns true only for a sneaking player whose main-hand item passes
        // ExcavationService.book; every other click returns false after any contact has been
        // recorded.
        if (!player.isShiftKeyDown() || !ExcavationService.book(player.getMainHandItem())) return false;
        open(player, trader);
        return true;
    }

    public static void open(ServerPlayer player, WanderingTrader trader) {
        if (!access(player, trader)) { fail(player, "denied"); return; }
        state(player).put(player.getUUID(), record(player).contact(WanderingVisit.region(trader)));
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new WanderingMenu(id, inventory, player, trader), text("title")));
        // Claims the trader only if the menu really opened; the claim then keeps other players out
        // through access until WanderingMenu.removed frees it.
        if (player.containerMenu instanceof WanderingMenu) trader.setTradingPlayer(player);
    }

    public static Component request(ServerPlayer player, WanderingTrader trader) {
        int regionId = record(player).contract();
        // With no contract, the text describes what the trader's own region would ask for; with a
        // contract, it describes the pending region.
        if (regionId < 0) regionId = WanderingVisit.region(trader);
        var region = WanderingVisit.REGIONS.get(regionId);
        // The gift rotates through the region's three decorations by completed count: after 4
        // deliveries, 4 % 3 picks index 1.
        var gift = CivicCommunityService.item(region.decorations().get(record(player).completed() % 3)).getDefaultInstance().getHoverName();
        return text("request", region.quantity(), CivicCommunityService.item(region.supply()).getDefaultInstance().getHoverName(), region(regionId), gift);
    }

    public static boolean accept(ServerPlayer player, WanderingTrader trader) {
        if (!access(player, trader)) return false;
        var record = record(player);
        if (record.contract() >= 0) return fail(player, "active");
        // lastClaim is the day of the last delivery, so a player who delivered today cannot take a
        // new contract until tomorrow; the empty record's -1 never blocks.
        if (record.lastClaim() >= day(player)) return fail(player, "daily");
        state(player).put(player.getUUID(), record.accept(WanderingVisit.region(trader)));
        player.sendSystemMessage(text("accepted")); return true;
    }

    public static boolean deliver(ServerPlayer player, WanderingTrader trader) {
        if (!access(player, trader)) return false;
        var record = record(player);
        if (record.contract() < 0) return fail(player, "no_contract");
        if (record.lastClaim() >= day(player)) return fail(player, "daily");
        var region = WanderingVisit.REGIONS.get(record.contract());
        if (!CivicCommunityService.pay(player, java.util.Map.of(CivicCommunityService.item(region.supply()), region.quantity()))) return false;
        // The gift index comes from the record read before finish, so it matches the decoration
        // that request showed; finish clears the contract and stamps today.
        state(player).put(player.getUUID(), record.finish(day(player)));
        BotanyInteractions.give(player, new ItemStack(CivicCommunityService.item(region.decorations().get(record.completed() % 3)), 4));
        player.sendSystemMessage(text("delivered")); return true;
    }

    public static boolean cancel(ServerPlayer player, WanderingTrader trader) {
        if (!access(player, trader)) return false;
        // Clears the contract through accept(-1) and leaves lastClaim untouched, so cancelling
        // never starts the daily lock.
        state(player).put(player.getUUID(), record(player).accept(-1)); return true;
    }

    public record Destination(BlockPos pos, int region) {}

    /** Nearest loaded grid point in another region, at least 64 blocks from the trader; null if none. */
    public static Destination destination(ServerPlayer player, WanderingTrader trader) {
        if (!access(player, trader) || !player.level().dimension().equals(Level.OVERWORLD)) return null;
        ServerLevel level = player.level();
        BlockPos center = trader.blockPosition();
        int origin = WanderingVisit.region(trader);
        Destination best = null; double bestDistance = Double.MAX_VALUE;
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            if (dx == 0 && dz == 0) continue;
            // Samples a 9 by 9 grid of 64-block cell centres at height 64, skipping the trader's
            // own cell. For a trader at x 100, z 100 the home centre is 96, 96, and the neighbour
            // at 160, 96 is only 3616 squared blocks away, below 4096, so it is skipped.
            BlockPos pos = new BlockPos(Math.floorDiv(center.getX(), 64) * 64 + 32 + dx * 64, 64,
                    Math.floorDiv(center.getZ(), 64) * 64 + 32 + dz * 64);
            if (!level.hasChunkAt(pos) || !PetService.access(player, pos)) continue;
            String path = level.getBiome(pos).unwrapKey().orElseThrow().identifier().getPath();
            int region = WanderingVisit.classify(path);
            double distance = pos.distSqr(new BlockPos(center.getX(), 64, center.getZ()));
            if (region != origin && distance >= 4096.0D && distance < bestDistance) { best = new Destination(pos, region); bestDistance = distance; }
        }
        return best;
    }

    public static boolean map(ServerPlayer player, WanderingTrader trader, Destination destination) {
        if (!access(player, trader)) return false;
        // mapDay limits map purchases to one a day, separate from the contract lock.
        if (record(player).mapDay() >= day(player)) return fail(player, "map_daily");
        // Checks the destination again before charging: overworld only, a valid region index, a
        // loaded chunk that the pet check allows, and at most 400 blocks from the trader (squared
        // 160000).
        if (!player.level().dimension().equals(Level.OVERWORLD) || destination == null
                || destination.region() < 0 || destination.region() >= WanderingVisit.REGIONS.size()
                || !player.level().hasChunkAt(destination.pos()) || !PetService.access(player, destination.pos())
                || trader.blockPosition().distSqr(destination.pos()) > 160_000.0D) return fail(player, "no_map");
        String found = player.level().getBiome(destination.pos()).unwrapKey().orElseThrow().identifier().getPath();
        // Refuses a stored target whose biome no longer classifies as the promised region, before
        // any payment.
        if (WanderingVisit.classify(found) != destination.region()) return fail(player, "no_map");
        // Costs four emeralds and one empty map; nothing is recorded or given unless payment
        // succeeds.
        if (!CivicCommunityService.pay(player, java.util.Map.of(Items.EMERALD, 4, Items.MAP, 1))) return false;
        ItemStack map = MapItem.create(player.level(), destination.pos().getX(), destination.pos().getZ(), (byte) 2, true, true);
        MapItemSavedData.addTargetDecoration(map, destination.pos(), "caravan_region", MapDecorationTypes.TARGET_POINT);
        map.set(DataComponents.CUSTOM_NAME, text("map_name", region(destination.region())).withStyle(style -> style.withItalic(false)));
        map.set(DataComponents.LORE, new ItemLore(java.util.List.of(text("map_scope"))));
        // Re-reads the record after payment, then stamps it with today's map day.
        state(player).put(player.getUUID(), record(player).mapped(day(player)));
        BotanyInteractions.give(player, map); return true;
    }

    public static Component news(ServerPlayer player, WanderingTrader trader, Destination destination) {
        // A destination refused by the pet check is reported as no map.
        if (destination != null && !PetService.access(player, destination.pos())) destination = null;
        MutableComponent result = text("news").append("\n")
                .append(text("origin", region(WanderingVisit.region(trader)))).append("\n")
                .append(text("season", Component.translatable("sky.braritec_rpg.season." + SkyClimate.season(player.level()).season().ordinal()))).append("\n")
                .append(text(player.level().isThundering() ? "storm" : player.level().isRaining() ? "rain" : "clear"));
        result.append("\n").append(text("tip." + WanderingVisit.REGIONS.get(WanderingVisit.region(trader)).key()));
        result.append("\n").append(destination == null ? text("no_map") : text("destination",
                region(destination.region()), destination.pos().getX(), destination.pos().getZ()));
        var site = CivicCommunityService.town(player);
        if (site != null) {
            var data = CivicCommunityService.data(player.level(), site.town());
            // Towns with fewer than 4 provisions get the food notice.
            result.append("\n").append(text(data.provisions() < 4 ? "town_food" : "town_ready"));
        }
        // The closing line prefers the contract reminder, then a first-visit line when completed
        // is zero, and otherwise a return greeting.
        return result.append("\n").append(text(record(player).contract() >= 0 ? "news_contract" : record(player).completed() == 0 ? "news_first" : "news_return"));
    }

    public static boolean bulletin(ServerPlayer player, WanderingTrader trader, Destination destination) {
        // Charges one book only after access passes; the pages are the plain text of news, split
        // by LibraryDocuments.pages.
        if (!access(player, trader) || !CivicCommunityService.pay(player, java.util.Map.of(Items.BOOK, 1))) return false;
        BotanyInteractions.give(player, LibraryDocuments.book(LibraryDocuments.plain(player, text("bulletin")),
                LibraryDocuments.plain(player, text("author")),
                LibraryDocuments.pages(LibraryDocuments.plain(player, news(player, trader, destination))), 0));
        return true;
    }

    public static Component journal(ServerPlayer player) {
        var record = record(player);
        MutableComponent result = text("title").append("\n")
                .append(text("progress", Integer.bitCount(record.regions()), record.completed())).append("\n");
        if (record.contract() >= 0) {
            var region = WanderingVisit.REGIONS.get(record.contract());
            result.append(text("pending", region.quantity(),
                    CivicCommunityService.item(region.supply()).getDefaultInstance().getHoverName(),
                    region(record.contract()))).append("\n");
        }
        return result.append(text("controls"));
    }

    private WanderingService() {}
}
