/*
 * Opens faction screens: bridged players get the handlers set by install, and everyone else gets a
 * FactionMenu. Until install runs, bridged players see a form_unavailable message, and a service
 * quote is cancelled. Both entry points check quote validity or manager access before showing
 * anything.
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.colony.ColonyState;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

/** Opens faction forms through the installed handlers for bridged players, or a Java menu otherwise. */
public final class FactionForms {
    /**
     * Null until install runs, and shared by all players.
     */
    private static BiConsumer<ServerPlayer, FactionService.Quote> services;
    private static BiConsumer<ServerPlayer, String> councils;
    public static void install(BiConsumer<ServerPlayer, FactionService.Quote> serviceHandler,
                               BiConsumer<ServerPlayer, String> councilHandler) {
        // Both handlers are required; a null argument throws.
        services = Objects.requireNonNull(serviceHandler);
        councils = Objects.requireNonNull(councilHandler);
    }
    private FactionForms() {}
    public static void open(ServerPlayer player, FactionService.Quote quote) {
        // An invalid quote opens nothing and shows no message.
        if (!FactionService.valid(player, quote)) return;
        if (FunctionMenus.bridged(player)) {
            if (services != null) services.accept(player, quote);
            else { FactionService.cancel(player); player.sendOverlayMessage(
                    FactionService.text("form_unavailable")); }
            return;
        }
        // The service screen gets the quote with a null town, while council passes a null quote
        // with the town.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, viewer) -> new FactionMenu(id, inv, quote, null),
                FactionService.text("title")));
    }
    public static void council(ServerPlayer player, String town) {
        // Failing the manager test shows council.changed and opens nothing.
        if (!FactionAffiliation.manager(player, ColonyState.get(player.level()
                .getServer()).town(town))) { player.sendOverlayMessage(
                FactionService.text("council.changed")); return; }
        // Any open container is closed first, on both the bridged and the menu paths.
        player.closeContainer();
        if (FunctionMenus.bridged(player)) {
            if (councils != null) councils.accept(player, town);
            else player.sendOverlayMessage(FactionService.text("form_unavailable"));
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inv, viewer) -> new FactionMenu(id, inv, null, town),
                FactionService.text("council.title")));
    }
}
