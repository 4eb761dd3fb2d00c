/*
 * Holds a single installed handler that opens a quote's form; without one, open cancels the quote
 * and tells the player that forms are unavailable.
 */
package dev.braritec.rpg.industry.textile;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public final class TextileForms {
    private static BiConsumer<ServerPlayer,TextileService.Quote> provider;
    public static void install(BiConsumer<ServerPlayer,TextileService.Quote> forms){provider=Objects.requireNonNull(forms);}
    public static void open(ServerPlayer p,TextileService.Quote q){if(provider==null){TextileService.cancel(q);p.sendOverlayMessage(TextileService.text("form_unavailable"));}else provider.accept(p,q);}
    private TextileForms(){}
}
