/*
 * Shows a Bedrock player a scroll-inscription quote as a Geyser simple form, with a help form the
 * player can switch to, and carries button presses back to ScrollInscription on the server thread.
 * VIEWS holds at most one open form per player, each with a fresh random lease. A response acts
 * only while that player's view still holds the same quote and lease and the quote still passes
 * allowed. Every way a form ends (cancel, close, confirm, failed send, or a newer quote for the
 * player) goes through retire or otherForm, which drop the entry and close the quote. install
 * hands open and a removal callback to ScrollInscription, so nothing opens before it runs.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.spell.ScrollConfig;
import dev.braritec.rpg.industry.spell.ScrollInscription;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserScrollForms {
    // An open form: the quote it shows and the lease that its responses must match.
    private record View(ScrollInscription.Quote quote, UUID lease) {}

    /**
     * Keyed by player. issue caps it at 256 entries; form responses only touch it from tasks run
     * through the server's execute.
     */
    private static final Map<ServerPlayer, View> VIEWS = new HashMap<>();

    private static String plain(ServerPlayer player, Component message) { return LibraryDocuments.plain(player, message); }

    static void install() {
        if (GeyserApi.api() != null) {
            // The second callback drops every view holding this quote, matched by identity, and
            // does not call close on it.
            ScrollInscription.forms(GeyserScrollForms::open,
                scroll -> VIEWS.entrySet().removeIf(entry -> entry.getValue().quote() == scroll));
        }
    }

    /**
     * Removes the player's view and closes its quote. When nothing is open it does nothing, so
     * repeated calls close a quote at most once.
     */
    static void otherForm(ServerPlayer player) {
        View view = VIEWS.remove(player);
        if (view != null) {
            ScrollInscription.close(view.quote());
        }
    }

    private static boolean allowed(ServerPlayer player, ScrollInscription.Quote scroll) {
        // The quote must belong to this exact player object, the player must be an authenticated
        // Bedrock player, and ScrollInscription must still report the quote valid.
        return scroll.player() == player && OfficialSecurityService.isAuthenticatedBedrock(player) && ScrollInscription.valid(scroll);
    }

    /**
     * Returns null only after the quote has already been closed, so callers just return on null.
     */
    private static UUID issue(ServerPlayer player, ScrollInscription.Quote scroll) {
        if (!allowed(player, scroll)) {
            ScrollInscription.close(scroll);
            return null;
        }
        // Iterates a copy because otherForm removes entries from VIEWS inside the loop.
        for (Map.Entry<ServerPlayer, View> stale : List.copyOf(VIEWS.entrySet())) {
            if (!ScrollInscription.valid(stale.getValue().quote())) {
                otherForm(stale.getKey());
            }
        }
        // The cap applies only to new players. With 256 entries, a player who already has a view
        // may still replace it.
        if (VIEWS.size() >= 256 && !VIEWS.containsKey(player)) {
            ScrollInscription.close(scroll);
            player.sendOverlayMessage(ScrollInscription.text("form_unavailable"));
            return null;
        }
        View prior = VIEWS.get(player);
        // Reissuing for the same quote, as when switching between help and confirm, keeps the
        // quote open and only changes the lease, so the older form's late responses fail current.
        if (prior != null && prior.quote() != scroll) {
            otherForm(player);
        }
        UUID lease = UUID.randomUUID();
        VIEWS.put(player, new View(scroll, lease));
        return lease;
    }

    private static boolean current(ServerPlayer player, ScrollInscription.Quote scroll, UUID lease) {
        View view = VIEWS.get(player);
        // A replaced form carries an old lease, so its response stops here without touching the
        // newer view.
        if (view == null || view.quote() != scroll || !view.lease().equals(lease)) {
            return false;
        }
        if (allowed(player, scroll)) {
            return true;
        }
        // The lease matched but the checks no longer pass, so the view is closed before the player
        // is told.
        retire(player, scroll, lease);
        if (!player.hasDisconnected()) {
            player.sendOverlayMessage(ScrollInscription.text("changed"));
        }
        return false;
    }

    /**
     * Closes only when the view still has this exact quote and lease. For example, after help
     * issues lease B, a close event from the form with lease A changes nothing.
     */
    private static void retire(ServerPlayer player, ScrollInscription.Quote scroll, UUID lease) {
        View view = VIEWS.get(player);
        if (view != null && view.quote() == scroll && view.lease().equals(lease)) {
            otherForm(player);
        }
    }

    private static void send(ServerPlayer player, ScrollInscription.Quote scroll, UUID lease, SimpleForm form) {
        try {
            GeyserApi api = GeyserApi.api();
            // A missing API, a player Geyser does not see as Bedrock, or a false result from the
            // transport all count as a failed send.
            if (api == null || !api.isBedrockPlayer(player.getUUID()) || !GeyserFormTransport.scroll(api, player, form)) {
                retire(player, scroll, lease);
                player.sendOverlayMessage(ScrollInscription.text("form_unavailable"));
            }
        } catch (RuntimeException | LinkageError unavailable) {
            retire(player, scroll, lease);
            player.sendOverlayMessage(ScrollInscription.text("form_unavailable"));
        }
    }

    private static Component cost(ScrollInscription.Quote scroll) {
        ScrollConfig config = scroll.settings();
        // Tick values are divided by 20.0 to get seconds, so 60 draw ticks show as 3.0. The stone
        // count shown is stones times stoneMultiplier, so 3 stones at a multiplier of 2 show 6.
        return Component.empty().append(ScrollInscription.formulaName(scroll.formula())).append("\n\n")
            .append(ScrollInscription.text("grade", scroll.formula().grade(), config.drawTicks() / 20.0)).append("\n")
            .append(ScrollInscription.text("cost_base", config.paper(), config.ink())).append("\n")
            .append(ScrollInscription.text("cost_magic", scroll.formula().stones() * config.stoneMultiplier(), scroll.lapis())).append("\n\n")
            .append(ScrollInscription.text("retained")).append("\n")
            .append(ScrollInscription.text("single", scroll.formula().recovery() / 20.0)).append("\n")
            .append(ScrollInscription.text("cost_help"));
    }

    private static void open(ServerPlayer player, ScrollInscription.Quote scroll) {
        UUID lease = issue(player, scroll);
        if (lease == null) {
            return;
        }
        SimpleForm form = SimpleForm.builder()
            .title(plain(player, ScrollInscription.text("title")))
            .content(plain(player, cost(scroll)))
            .button(plain(player, ScrollInscription.text("confirm")))
            .button(plain(player, Component.translatable("gui.cancel")))
            .button(plain(player, ScrollInscription.text("help")))
            .validResultHandler(response -> scroll.level().getServer().execute(() -> {
                // This runs on the server thread. A stale lease, or a quote that is no longer
                // allowed, ends here.
                if (!current(player, scroll, lease)) {
                    return;
                }
                // Button ids follow the builder order: 0 is confirm, 1 is cancel and 2 is help.
                int action = response.clickedButtonId();
                if (action == 2) {
                    // help issues a new lease for the same quote, which makes this form's lease
                    // stale while the quote stays open.
                    help(player, scroll);
                    return;
                }
                if (action != 0) {
                    retire(player, scroll, lease);
                    return;
                }
                String result = ScrollInscription.confirm(scroll);
                // The full inventory is resent because confirm may have changed the player's
                // items. The message key is the result string that confirm returned.
                player.inventoryMenu.broadcastFullState();
                player.sendOverlayMessage(ScrollInscription.text(result));
                retire(player, scroll, lease);
            }))
            .closedOrInvalidResultHandler(response -> scroll.level().getServer().execute(() -> retire(player, scroll, lease)))
            .build();
        send(player, scroll, lease, form);
    }

    /**
     * Builds the help form for the same quote. Its back button reopens the confirm form, and that
     * issues yet another lease.
     */
    private static void help(ServerPlayer player, ScrollInscription.Quote scroll) {
        UUID lease = issue(player, scroll);
        if (lease == null) {
            return;
        }
        SimpleForm form = SimpleForm.builder()
            .title(plain(player, ScrollInscription.text("help")))
            .content(plain(player, cost(scroll).copy().append("\n\n").append(ScrollInscription.text("guide"))))
            .button(plain(player, Component.translatable("gui.back")))
            .button(plain(player, Component.translatable("gui.cancel")))
            .validResultHandler(response -> scroll.level().getServer().execute(() -> {
                if (!current(player, scroll, lease)) {
                    return;
                }
                // Button 0 is back. Cancel, or any other id, ends the view and closes the quote.
                if (response.clickedButtonId() == 0) {
                    open(player, scroll);
                } else {
                    retire(player, scroll, lease);
                }
            }))
            .closedOrInvalidResultHandler(response -> scroll.level().getServer().execute(() -> retire(player, scroll, lease)))
            .build();
        send(player, scroll, lease, form);
    }

    private GeyserScrollForms() { }
}
