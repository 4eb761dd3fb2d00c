/*
 * Opens the attunement confirmation for a quote after checking it is still valid. Players flagged
 * by FunctionMenus.bridged get the installed provider, or the quote is cancelled with a notice
 * when none is installed; everyone else gets a JewelryMenu.
 */
package dev.braritec.rpg.industry.jewelry;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class JewelryForms {
    private static BiConsumer<ServerPlayer, JewelryService.Quote> provider;

    /**
     * requireNonNull makes install reject null, so a null provider only ever means nothing was
     * installed.
     */
    public static void install(BiConsumer<ServerPlayer, JewelryService.Quote> value) {
        provider = Objects.requireNonNull(value);
    }

    public static void open(ServerPlayer player, JewelryService.Quote quote) {
        if (!JewelryService.validView(player, quote)) return;
        if (FunctionMenus.bridged(player)) {
            if (provider == null) {
                JewelryService.cancel(player, quote);
                JewelryService.notice(player, "form_unavailable");
            } else {
                provider.accept(player, quote);
            }
            return;
        }
        player.openMenu(new SimpleMenuProvider((id, inventory, owner) ->
            new JewelryMenu(id, inventory, quote), JewelryService.text("title")));
    }

    private JewelryForms() {}
}
