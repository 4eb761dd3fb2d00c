/*
 * Sends Geyser forms to Bedrock players and keeps at most one pending form per player in VIEWS.
 * Before each send, the other form systems are told that a new form is replacing theirs; each
 * public entry point skips its own system. The form is then serialized, rebuilt from that JSON,
 * and a lease is registered holding the player, connection, open menu, level and a ten-minute
 * deadline. A response reaches the original form's handlers only if it belongs to the latest lease
 * and that lease still matches the player's state. expire, closed and clear drop leases that are
 * stale, closed or belong to a server.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.ferment.FermentForms;
import dev.braritec.rpg.industry.heraldry.HeraldryForms;
import dev.braritec.rpg.industry.living.ContextActionForms;
import dev.braritec.rpg.industry.naval.NavalForms;
import dev.braritec.rpg.industry.ui.PurposeForms;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.Forms;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.impl.FormDefinition;
import org.geysermc.cumulus.form.impl.FormDefinitions;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserFormTransport {
    /**
     * Snapshot of the player's state when a form was sent; a response counts only while all of it
     * still holds.
     */
    private record Lease(ServerPlayer player, Object connection, Object menu, Object level, long deadline) {}

    /**
     * Keyed by UUID, so a new send replaces the player's lease, and responses to the older form
     * are then dropped by the identity check in deliver.
     */
    private static final Map<UUID, Lease> VIEWS = new HashMap<>();
    /**
     * 2 MiB, or 2,097,152; this limit applies to the outgoing JSON and to each response.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * The deadline test subtracts nanoTime values, which stays correct if the long values wrap,
     * unlike comparing the two values directly.
     */
    private static boolean current(Lease lease) {
        ServerPlayer player = lease.player();
        return !player.isRemoved() && player.isAlive()
                && player.connection != null && player.connection == lease.connection()
                && player.connection.isAcceptingMessages()
                && player.containerMenu == lease.menu() && player.level() == lease.level()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && OfficialSecurityService.isAuthenticatedBedrock(player)
                && System.nanoTime() - lease.deadline() < 0;
    }
    private static boolean ready(GeyserApi api, ServerPlayer player) {
        // The server-thread requirement means the send paths change VIEWS only on that thread and
        // run the retire notifications synchronously.
        return api != null && player.level().getServer().isSameThread()
                && player.connection != null && player.connection.isAcceptingMessages()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && api.isBedrockPlayer(player.getUUID()) && OfficialSecurityService.isAuthenticatedBedrock(player);
    }
    private static boolean bounded(String value) {
        // The char count is a cheap first bound: UTF-8 never uses fewer bytes than a string has
        // UTF-16 chars, so a string over the limit in chars is rejected without being encoded.
        return value != null && value.length() <= MAX_BYTES
                && value.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES;
    }
    private static boolean deliver(GeyserApi api, ServerPlayer player, Form form) {
        var server = player.level().getServer();
        if (!ready(api, player)) return false;
        expire(server);
        // At most 256 leases are kept after expiry. A player who already holds a lease may still
        // send, because the put below replaces it.
        if (VIEWS.size() >= 256 && !VIEWS.containsKey(player.getUUID())) return false;
        FormDefinition<Form, ?, ?> definition = FormDefinitions.instance().definitionFor(form);
        // The form is sent as a copy rebuilt from this JSON, so its size is checked on the exact
        // data that goes out. Responses are still handled through the original form's definition.
        String snapshot = definition.codec().jsonData(form);
        if (!bounded(snapshot)) return false;
        var lease = new Lease(player, player.connection, player.containerMenu, player.level(),
                System.nanoTime() + 10L * 60L * 1_000_000_000L);
        // The callback hops back to the server thread before touching VIEWS or the player.
        var instance = Forms.fromJson(snapshot, definition.formType(), (ignored, response) ->
                server.execute(() -> {
                    // A response for an older or removed lease is dropped. The lease is removed
                    // before the remaining checks, so each lease answers at most once.
                    if (VIEWS.get(player.getUUID()) != lease) return;
                    VIEWS.remove(player.getUUID());
                    if (!current(lease)) return;
                    try {
                        // An oversized response is never passed on to the form's handlers.
                        definition.handleFormResponse(form, bounded(response) ? response : "null");
                    } catch (Exception invalidResponse) {
                        player.sendOverlayMessage(Component.translatable(
                                "progress.braritec_rpg.bedrock.invalid_response"));
                    }
                }));
        // The lease is stored before sending, so a response that arrives at once still finds it.
        VIEWS.put(player.getUUID(), lease);
        try {
            if (api.sendForm(player.getUUID(), instance)) return true;
        } catch (RuntimeException | LinkageError sendFailure) {
            // The two-argument remove leaves alone any lease that has replaced this one in the
            // meantime.
            VIEWS.remove(player.getUUID(), lease);
            throw sendFailure;
        }
        VIEWS.remove(player.getUUID(), lease);
        return false;
    }
    static void expire(MinecraftServer server) {
        // Only leases of this server are checked, because VIEWS is static and can hold players of
        // other servers.
        VIEWS.entrySet().removeIf(entry -> entry.getValue().player().level().getServer() == server
                && !current(entry.getValue()));
    }
    static void closed(ServerPlayer player) {
        Lease lease = VIEWS.get(player.getUUID());
        // Matching the player object stops an old player instance from removing the lease of a
        // newer login with the same UUID.
        if (lease != null && lease.player() == player) VIEWS.remove(player.getUUID(), lease);
    }
    static void clear(MinecraftServer server) {
        VIEWS.entrySet().removeIf(entry -> entry.getValue().player().level().getServer() == server);
    }
    static boolean send(GeyserApi api, ServerPlayer player, Form form) {
        if (!ready(api, player)) return false;
        // The flags name the other form systems to notify: send notifies all of them, while
        // account, owned, legacy, scroll, device and ferment each skip their own system.
        retire(player, true, true);
        return deliver(api, player, form);
    }
    static boolean account(GeyserApi api, ServerPlayer player, Form form) {
        if (!ready(api, player)) return false;
        // With account false, the account adapter gets otherForm instead of externalForm.
        retire(player, true, false);
        return deliver(api, player, form);
    }
    static boolean owned(GeyserApi api, ServerPlayer player, Form form) {
        if (!ready(api, player)) return false;
        retire(player, false, true);
        return deliver(api, player, form);
    }
    static boolean legacy(GeyserApi api, ServerPlayer player, Form form) {
        if (!ready(api, player)) return false;
        retire(player, true, true, false);
        return deliver(api, player, form);
    }
    static boolean scroll(GeyserApi api, ServerPlayer player, Form form) {
        if (!ready(api, player)) return false;
        retire(player, true, true, true, false);
        return deliver(api, player, form);
    }
    static boolean device(GeyserApi api, ServerPlayer player, Form form) {
        if (!ready(api, player)) return false;
        retire(player, true, true, true, true, false, true);
        return deliver(api, player, form);
    }
    static boolean ferment(GeyserApi api, ServerPlayer player, Form form) {
        if (!ready(api, player)) return false;
        retire(player, true, true, true, true, true, false);
        return deliver(api, player, form);
    }
    private static void retire(ServerPlayer player, boolean base, boolean account) {
        retire(player, base, account, true);
    }
    private static void retire(ServerPlayer player, boolean base, boolean account, boolean legacy) {
        retire(player, base, account, legacy, true);
    }
    private static void retire(ServerPlayer player, boolean base, boolean account,
                               boolean legacy, boolean scroll) {
        retire(player, base, account, legacy, scroll, true, true);
    }
    private static void retire(ServerPlayer player, boolean base, boolean account,
                               boolean legacy, boolean scroll, boolean device,
                               boolean ferment) {
        var server = player.level().getServer();
        // The enabled systems, and community forms always, are notified only if this player object
        // is still the online one.
        Runnable closing = () -> {
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
                if (device) GeyserDeviceForms.closed(player);
                if (ferment) FermentForms.otherForm(player);
                if (scroll) GeyserScrollForms.otherForm(player);
                if (legacy) GeyserBedrockFormsService.otherForm(player);
                GeyserCommunityForms.otherForm(player);
                if (account) GeyserAccountAdapter.externalForm(player);
                else GeyserAccountAdapter.otherForm(player);
                if (base) {
                    PurposeForms.otherForm(player);
                    NavalForms.otherForm(player);
                    ContextActionForms.otherForm(player);
                    HeraldryForms.otherForm(player);
                }
            }
        };
        // In the send paths, ready has already confirmed the server thread, so the notifications
        // run before deliver.
        if (server.isSameThread()) closing.run(); else server.execute(closing);
    }
    private GeyserFormTransport() {}
}
