/*
 * Builds a player's deck help text from the translated details, a surface or channel note for
 * bridged players, and a status line for the first nearby ship they hold level 1 permission on.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class ShipDeckHelp {
    public static Component document(ServerPlayer player) {
        MutableComponent out = Component.empty().append(Component.translatable("help.braritec_rpg.decks.details"));
        if (FunctionMenus.bridged(player)) out.append("\n\n").append(ShipService.text(ShipSurface.available() ? "deck_surface_help" : "deck_channel"));
        var ship = ShipService.nearby(player).stream().filter(live -> live.ship.permits(player.getUUID(), 1)).findFirst().orElse(null);
        // The count adds root riders to entities standing on the deck and shows it against the
        // seat count; the gangplank reads as folded when it is empty.
        if (ship != null) out.append("\n\n").append(ShipService.text("deck_current", ShipService.rootPlayers(ship.root).size() + ShipDeck.occupants(ship).size(), ship.ship.seats.size(), ship.ship.gangplank().isEmpty() ? ShipService.text("gang_folded") : ShipService.text("gang_out")));
        return out;
    }
    private ShipDeckHelp() {}
}
