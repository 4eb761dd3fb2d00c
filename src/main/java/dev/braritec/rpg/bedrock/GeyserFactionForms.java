/*
 * Presents faction services and town council choices to authenticated Bedrock players as Geyser
 * simple forms, and registers with FactionForms only when the Geyser API is present. Each form
 * answer is handled at most once and moved onto the server thread. It is then checked again
 * against the same player object, connection and eligibility before any FactionService or
 * FactionAffiliation call. The service form redraws itself after most actions. The council form is
 * guarded by a per-player token, so only the most recently opened council, and the confirmation
 * form it opens, can act. Delivery goes through GeyserFormTransport, and a failed delivery is
 * reported as an overlay message.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.faction.FactionAffiliation;
import dev.braritec.rpg.settlement.faction.FactionCounter;
import dev.braritec.rpg.settlement.faction.FactionForms;
import dev.braritec.rpg.settlement.faction.FactionService;
import dev.braritec.rpg.settlement.faction.NpcFaction;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.npc.villager.Villager;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserFactionForms {
    static void install() {
        // A null API means Geyser is not loaded, so no form handlers are registered.
        if (GeyserApi.api() != null) FactionForms.install(GeyserFactionForms::service, GeyserFactionForms::council);
    }

    /**
     * Both checks run again inside every answer handler, because the player's state can change
     * between showing a form and answering it.
     */
    private static boolean eligible(ServerPlayer player) {
        return OfficialSecurityService.isAuthenticatedBedrock(player) && FactionService.session(player);
    }

    private static String plain(ServerPlayer player, Component text) {
        return LibraryDocuments.plain(player, text);
    }

    private static Component label(String key, Object... arguments) {
        return FactionService.text(key, arguments);
    }

    /**
     * A refused delivery and a runtime or linkage failure from the Geyser classes end the same
     * way: the player sees form_unavailable and the form is never shown.
     */
    private static void send(ServerPlayer player, SimpleForm form) {
        try {
            if (!GeyserFormTransport.send(GeyserApi.api(), player, form)) {
                player.sendOverlayMessage(label("form_unavailable"));
            }
        } catch (RuntimeException | LinkageError ignored) {
            player.sendOverlayMessage(label("form_unavailable"));
        }
    }

    /**
     * This method is also called again after next, survey and a failed start, so it rebuilds the
     * whole form from the quote's current state each time.
     */
    private static void service(ServerPlayer player, FactionService.Quote quote) {
        if (!eligible(player) || !FactionService.valid(player, quote)) return;
        MutableComponent content = FactionService.name(quote.faction).copy().append("\n\n")
                .append(label("service." + quote.faction.id)).append("\n\n").append(label("service.price",
                        FactionService.price(quote),
                        FactionAffiliation.reputation(player, quote.town), quote.config.reputation()))
                .append("\n").append(label("status." + FactionService.status(player, quote)))
                .append("\n").append(label("service.no_charge_preview"));
        // Archives quotes also show the selected route one-based, so route index 0 of 3 routes
        // reads 1 of 3, along with whether a survey is attached.
        if (quote.faction == NpcFaction.ARCHIVES) {
            content.append("\n").append(quote.routes.isEmpty() ? label("guide.none")
                    : label("guide.choice_named", quote.route + 1, quote.routes.size(),
                            label("guide.selection", quote.routes.get(quote.route).source().name(),
                                    quote.routes.get(quote.route).destination().name()),
                            label(quote.survey == null ? "no" : "yes")));
        }
        SimpleForm.Builder builder = SimpleForm.builder().title(plain(player, label("title")))
                .content(plain(player, content)).button(plain(player, label("service.begin")))
                .button(plain(player, label("service.banner")));
        if (quote.faction == NpcFaction.ARCHIVES) {
            builder.button(plain(player, label("guide.next")))
                    .button(plain(player, label("guide.survey")));
        }
        // Button ids follow build order: 0 begin, 1 banner, then for Archives 2 next and 3 survey.
        // Cargo comes after those and cancel directly after cargo, so close is 3 for other
        // factions and 5 for Archives.
        int cargo = quote.faction == NpcFaction.ARCHIVES ? 4 : 2;
        builder.button(plain(player, CargoService.text("title")));
        int close = cargo + 1;
        builder.button(plain(player, Component.translatable("gui.cancel")));
        // Only the first callback from either result handler is allowed to schedule work.
        AtomicBoolean answered = new AtomicBoolean();
        // The connection is captured now so that an answer arriving after a reconnect, which gives
        // the player a new connection, does nothing.
        ServerGamePacketListenerImpl connection = player.connection;
        MinecraftServer server = player.level().getServer();
        send(player, builder.validResultHandler(result -> {
            if (!answered.compareAndSet(false, true)) return;
            server.execute(() -> {
                // The answer may arrive after logout, reconnect or a change to the quote, so every
                // precondition is checked again on the server thread.
                if (server.getPlayerList().getPlayer(player.getUUID()) != player
                        || player.connection != connection || !eligible(player)
                        || !FactionService.valid(player, quote)) return;
                int button = result.clickedButtonId();
                // For non-Archives quotes button 2 is cargo and button 3 is close, so the later
                // button 2 and button 3 branches are reachable only for Archives.
                if (button == close) {
                    FactionService.cancel(player, quote);
                    return;
                } else if (button == cargo) {
                    // Cargo does nothing while the quote has a positive total, and the form is not
                    // redrawn in that case.
                    if (quote.total > 0) return;
                    Villager resident = FactionService.npc(player, quote);
                    // The resident is fetched while the quote is still live, and the quote is
                    // cancelled before the merchant screen opens.
                    FactionService.cancel(player, quote);
                    CargoService.openMerchant(player, resident);
                    return;
                } else if (button == 0 || button == 1) {
                    if (FactionService.start(player, quote, button == 1)) {
                        // total is in ticks; adding 19 before dividing by 20 rounds up to whole
                        // seconds, so 41 ticks gives 60 / 20 = 3. A successful start ends here,
                        // while a failed start falls through and redraws the form.
                        player.sendOverlayMessage(label("service.working", (quote.total + 19) / 20));
                        return;
                    }
                } else if (button == 2) FactionService.next(player, quote);
                else if (button == 3) FactionService.survey(player, quote);
                // Reached after next, survey or a failed start, so the player sees the updated
                // quote.
                service(player, quote);
            });
        }).closedOrInvalidResultHandler(result -> {
            // Closing the form cancels the quote only if the same player is still on the same
            // connection; eligibility is not checked here.
            if (answered.compareAndSet(false, true)) server.execute(() -> {
                if (server.getPlayerList().getPlayer(player.getUUID()) != player
                        || player.connection != connection) return;
                FactionService.cancel(player, quote);
            });
        }).build());
    }

    /**
     * The town is looked up fresh from ColonyState on every call, so a change of manager takes
     * effect on the next answer.
     */
    private static boolean manage(ServerPlayer player, String townId) {
        return eligible(player)
                && FactionAffiliation.manager(player, ColonyState.get(player.level().getServer())
                .town(townId));
    }

    /**
     * Holds the newest council token per player, and a handler may act only while this map still
     * holds its own token. Weak keys let entries for discarded player objects be collected.
     */
    private static final Map<ServerPlayer, Long> COUNCILS = new WeakHashMap<>();
    /**
     * Shared by all players and incremented for every council that opens, so each council form
     * gets a distinct token.
     */
    private static long councilSequence;

    /**
     * Beyond the checks used for the service form, this requires that the token is still the
     * player's newest and that no container menu is open. A newer council or an opened screen
     * therefore disables older council forms.
     */
    private static boolean councilCurrent(ServerPlayer player, Object connection, long token,
                                          String townId) {
        return player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.connection == connection && Objects.equals(COUNCILS.get(player), token)
                && player.containerMenu == player.inventoryMenu && manage(player, townId);
    }

    private static void council(ServerPlayer player, String townId) {
        if (!manage(player, townId)) return;
        if (player.containerMenu != player.inventoryMenu) return;
        // Storing the new token supersedes any council form still open for this player, whose
        // handlers then fail councilCurrent.
        long token = ++councilSequence;
        COUNCILS.put(player, token);
        ServerGamePacketListenerImpl connection = player.connection;
        MinecraftServer server = player.level().getServer();
        AtomicBoolean answered = new AtomicBoolean();
        // The current faction is read once for the form text; answers read the town from
        // ColonyState again.
        var current = FactionAffiliation.inspect(ColonyState.get(server).town(townId));
        SimpleForm.Builder builder = SimpleForm.builder().title(plain(player, label("council.title")))
                .content(plain(player, label("council.current",
                        FactionService.name(current.faction())).copy().append("\n\n")
                        .append(label("council.policy"))));
        // One button per NpcFaction constant, in declaration order, comes before the four fixed
        // buttons.
        for (NpcFaction faction : NpcFaction.values()) {
            builder.button(plain(player, FactionService.name(faction)));
        }
        builder.button(plain(player, label("council.publish")))
                .button(plain(player, label("council.revoke")))
                .button(plain(player, DiplomacyService.text("title")))
                .button(plain(player, Component.translatable("gui.cancel")));
        send(player, builder.validResultHandler(result -> {
            if (!answered.compareAndSet(false, true)) return;
            server.execute(() -> {
                if (!councilCurrent(player, connection, token, townId)) return;
                int button = result.clickedButtonId();
                // Ids 0 to 2 are read as faction choices and 3, 4 and 5 as publish, revoke and
                // diplomacy. That matches the buttons built above only while NpcFaction has
                // exactly three constants. Id 6, cancel, falls into the out-of-range branch below.
                if (button == 5) {
                    // The two-argument remove drops the entry only if it still holds this token,
                    // so it never clears a newer council's token.
                    COUNCILS.remove(player, token);
                    DiplomacyService.open(player, townId);
                    return;
                }
                if (button < 0 || button > 4) {
                    COUNCILS.remove(player, token);
                    return;
                }
                // Only faction buttons get a preview. quote stays null for publish and revoke, and
                // that later decides whether a quote has to be cancelled.
                FactionAffiliation.Quote quote = button < 3 ? FactionAffiliation.preview(
                        player, townId, NpcFaction.values()[button]).orElse(null) : null;
                ColonyTown town = ColonyState.get(server).town(townId);
                // The depot is looked up for every button but used only by publish. Its id is
                // captured as a string, empty when there is no depot, so the confirmation
                // publishes the depot seen here.
                ColonyStore depot = FactionCounter.candidate(player, town);
                String depotId = depot == null ? "" : depot.id;
                // && binds tighter than ||, so this reads as a faction with no preview, or a
                // publish with no candidate depot; either case redraws the council instead of
                // asking for confirmation.
                if (button < 3 && quote == null || button == 3 && depot == null) {
                    // Reopening issues a fresh token that replaces the current one.
                    council(player, townId);
                    return;
                }
                Component confirmation = button < 3
                        ? label("council.selected", FactionService.name(
                        NpcFaction.values()[button])) : button == 3
                        ? label("council.publish_at", depot.pos.toShortString())
                        : label("council.pending.3");
                // The confirmation form needs its own once-only flag because the outer answered
                // flag is already set.
                AtomicBoolean confirmed = new AtomicBoolean();
                send(player, SimpleForm.builder().title(plain(player,
                                label("council.confirm")))
                        .content(plain(player, confirmation))
                        .button(plain(player, label("council.confirm")))
                        .button(plain(player, Component.translatable("gui.cancel")))
                        .validResultHandler(choice -> {
                            if (!confirmed.compareAndSet(false, true)) return;
                            server.execute(() -> {
                                // The council token still guards this second form, so opening
                                // another council in between turns the confirmation into a no-op.
                                if (!councilCurrent(player, connection, token, townId)) return;
                                // The token is released before acting; the council call at the end
                                // issues a new one.
                                COUNCILS.remove(player, token);
                                if (choice.clickedButtonId() == 0) {
                                    boolean changed = button < 3
                                            ? FactionAffiliation.confirm(player, quote)
                                            : button == 3 ? FactionCounter.publish(player,
                                            townId, depotId) : FactionCounter.revoke(
                                            player, townId);
                                    // A false result from confirm, publish or revoke is reported
                                    // as council.changed instead of council.saved.
                                    player.sendOverlayMessage(label(changed
                                            ? "council.saved" : "council.changed"));
                                }
                                // The preview quote is cancelled after both confirm and cancel,
                                // and then the council redraws.
                                if (quote != null) FactionAffiliation.cancel(player, quote);
                                council(player, townId);
                            });
                        })
                        .closedOrInvalidResultHandler(choice -> {
                            if (confirmed.compareAndSet(false, true))
                                server.execute(() -> {
                                    // Closing the confirmation ends the council without redrawing
                                    // it.
                                    if (councilCurrent(player, connection, token, townId)) {
                                        COUNCILS.remove(player, token);
                                        if (quote != null)
                                            FactionAffiliation.cancel(player, quote);
                                    }
                                });
                        })
                        .build());
            });
        }).closedOrInvalidResultHandler(result -> {
            if (answered.compareAndSet(false, true)) server.execute(() -> {
                // Closing the council form releases the token only while it is still the current
                // one.
                if (councilCurrent(player, connection, token, townId))
                    COUNCILS.remove(player, token);
            });
        }).build());
    }

    private GeyserFactionForms() {}
}
