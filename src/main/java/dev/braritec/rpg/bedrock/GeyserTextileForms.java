/*
 * Presents a textile tailoring quote to authenticated Bedrock players as a Geyser form with three
 * buttons: one toggles between the tunic and trousers patterns (choice 0 and 1), one confirms and
 * one cancels. HelpFormViews issues one view per shown form. Each response consumes its view and
 * acts only when the result is READY, so repeated or replaced responses are ignored. Any way out
 * other than a successful confirm or a new form cancels the quote in TextileService.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.textile.TextileForms;
import dev.braritec.rpg.industry.textile.TextileService;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.tutorial.HelpFormViews;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserTextileForms {
    private static boolean eligible(ServerPlayer player) {
        return player != null && OfficialSecurityService.isAuthenticatedBedrock(player);
    }

    private static final HelpFormViews VIEWS = new HelpFormViews(GeyserTextileForms::eligible, 600);

    private static String plain(ServerPlayer player, Component message) { return LibraryDocuments.plain(player, message); }

    static void install() {
        if (GeyserApi.api() != null) {
            // Every quote opens on choice 0, the tunic.
            TextileForms.install((player, quote) -> open(player, quote, 0));
        }
    }

    private static void open(ServerPlayer player, TextileService.Quote quote, int choice) {
        // Returns without cancelling the quote.
        if (!eligible(player) || !TextileService.valid(quote)) {
            return;
        }
        Optional<HelpFormViews.View> issued = VIEWS.open(player);
        // When no view can be issued, the quote is cancelled so it is not left pending.
        if (issued.isEmpty()) {
            TextileService.cancel(quote);
            return;
        }
        HelpFormViews.View view = issued.get();
        MutableComponent content = Component.empty()
            .append(TextileService.text(choice == 0 ? "pattern_tunic" : "pattern_trousers")).append("\n\n")
            .append(TextileService.text("cost_fabric", TextileService.fabric(quote, choice))).append("\n")
            .append(TextileService.text("cost_yarn", TextileService.yarn(quote, choice))).append("\n")
            .append(TextileService.text("cost_leather", quote.config().leather())).append("\n\n")
            .append(TextileService.text("preview_private")).append("\n")
            .append(TextileService.text("cancel_free"));
        final SimpleForm form = SimpleForm.builder()
            .title(plain(player, TextileService.text("title")))
            .content(plain(player, content))
            .button(plain(player, TextileService.text("next_pattern")))
            .button(plain(player, TextileService.text("confirm")))
            .button(plain(player, Component.translatable("gui.cancel")))
            .validResultHandler(response -> view.server().execute(() -> {
                // The view is consumed first, so the same form cannot act twice even when the
                // quote has gone invalid.
                if (VIEWS.consume(view) != HelpFormViews.Result.READY || !TextileService.valid(quote)) {
                    return;
                }
                switch (response.clickedButtonId()) {
                    // 1 - choice flips 0 to 1 and 1 to 0, reopening the form on the other pattern.
                    case 0 -> open(player, quote, 1 - choice);
                    case 1 -> {
                        // A failed confirm on a quote that is still valid reopens the same
                        // pattern. If the quote is no longer valid, nothing more happens.
                        if (!TextileService.confirm(quote, choice) && TextileService.valid(quote)) {
                            open(player, quote, choice);
                        }
                    }
                    // Cancel (id 2), or any other id, cancels the quote.
                    default -> TextileService.cancel(quote);
                }
            }))
            .closedOrInvalidResultHandler(response -> view.server().execute(() -> {
                // A close on a view that consume reports as STALE leaves the quote alone.
                // Otherwise the quote is cancelled.
                if (VIEWS.consume(view) != HelpFormViews.Result.STALE) {
                    TextileService.cancel(quote);
                }
            }))
            .build();
        try {
            if (GeyserFormTransport.send(GeyserApi.api(), player, form)) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Treated like a failed send below.
        }
        // Reached when the send returns false or throws. The view is closed before the quote is
        // cancelled.
        VIEWS.close(view);
        TextileService.cancel(quote);
        player.sendOverlayMessage(TextileService.text("form_unavailable"));
    }

    static void clear(MinecraftServer server) {
        VIEWS.clear(server);
    }

    /**
     * Delegates expiry of old views to HelpFormViews.
     */
    static void expire(MinecraftServer server) {
        VIEWS.expire(server);
    }

    private GeyserTextileForms() { }
}
