/*
 * Shows the account character editor, and a range of other game menus, to Bedrock players as
 * Geyser Cumulus forms. `install` registers callbacks with the account and feature modules.
 * `AccountBedrock` then pushes JSON state snapshots into `view`, which stores a deep copy per
 * player and opens the root menu. Every menu pairs its buttons with a parallel list of actions and
 * takes a `BoundFormViews` lease tied to the player, the connection and the session. A response
 * runs through `onForm`, which returns to the server thread and consumes that lease before the
 * chosen action runs. Edits go through `change` and `request` to `AccountRuntime`, and the shared
 * per-player maps are emptied on saved or expired states, by the skin callback, or by `clear`.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.braritec.rpg.account.AccountBedrock;
import dev.braritec.rpg.account.AccountPayloads;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.Appearance;
import dev.braritec.rpg.account.AvatarCatalog;
import dev.braritec.rpg.account.BoundFormViews;
import dev.braritec.rpg.account.ForestSubject;
import dev.braritec.rpg.industry.cargo.CargoForms;
import dev.braritec.rpg.industry.drake.DrakeForms;
import dev.braritec.rpg.industry.finance.BankForms;
import dev.braritec.rpg.industry.guild.GuildForms;
import dev.braritec.rpg.industry.heraldry.HeraldryForms;
import dev.braritec.rpg.industry.household.HouseholdForms;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.living.ContextActionForms;
import dev.braritec.rpg.industry.naval.NavalForms;
import dev.braritec.rpg.industry.origin.OriginForms;
import dev.braritec.rpg.industry.origin.OriginKind;
import dev.braritec.rpg.industry.origin.OriginService;
import dev.braritec.rpg.industry.spirit.AstralTransport;
import dev.braritec.rpg.industry.spirit.SpiritForms;
import dev.braritec.rpg.industry.ui.ForestText;
import dev.braritec.rpg.industry.ui.PurposeForms;
import dev.braritec.rpg.settlement.colony.ColonyForms;
import dev.braritec.rpg.settlement.diplomacy.TreatyForms;
import dev.braritec.rpg.settlement.justice.JusticeForms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

/**
 * Static-only holder: all state sits in static maps keyed by player UUID, so `install` and `clear`
 * act on every player at once.
 */
final class GeyserAccountAdapter {
    /**
     * Latest deep-copied editor state per player; an entry exists while that player's editor is
     * open. The code reads session, revision, draft, appearance, first, cost, message, rights,
     * link, strict, origin and challenge from it.
     */
    private static final Map<UUID, JsonObject> views = new HashMap<>();
    /**
     * Previous drafts per player, newest first. `change` caps each stack at 32, and the stack is
     * dropped when the session changes or the editor ends.
     */
    private static final Map<UUID, Deque<Appearance>> undo = new HashMap<>();
    /**
     * Leases bind each sent form to its player, connection and session, so a response arriving
     * after the form was invalidated or the session changed is ignored by `onForm`.
     */
    private static final BoundFormViews forms = new BoundFormViews(128);
    /**
     * One token object per player; callbacks compare it by identity, so only the most recent
     * preview request can start a scene.
     */
    private static final Map<UUID, Object> pendingPreviews = new HashMap<>();

    /**
     * When the Geyser API is unavailable this returns before registering anything, so none of the
     * callbacks below exist.
     */
    static void install() {
        GeyserApi api = GeyserApi.api();
        if (api == null) {
            return;
        }
        ForestText.preload();
        GeyserAccountSkins.install(api);
        AccountBedrock.install(GeyserAccountAdapter::view);
        // Each menu bridge below renders the caller's title, content and button labels as plain
        // text for that player. The clicked index goes straight to `input.select`, and closing or
        // an invalid response runs `input.close`. The first four, whose systems are the ones
        // the transport's base flag notifies, hand the built form to `GeyserFormTransport.owned`,
        // the later ones to `GeyserFormTransport.send`, and the bridge returns whatever that call
        // returns.
        PurposeForms.install((player, input) -> {
            // Requires both the verified `bedrock:` subject and Geyser's own Bedrock flag; when
            // either fails the bridge returns false without building a form.
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.owned(api, player, form.build());
        });
        NavalForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.owned(api, player, form.build());
        });
        HeraldryForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.owned(api, player, form.build());
        });
        ContextActionForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.owned(api, player, form.build());
        });
        TreatyForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        // The astral transport gets a Geyser-backed camera for Bedrock players; it is registered
        // only when the API exists.
        AstralTransport.bedrock(new GeyserAstralCamera(api));
        SpiritForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        DrakeForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        JusticeForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        BankForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        CargoForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        OriginForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        ColonyForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        HouseholdForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        GuildForms.install((player, input) -> {
            if (!eligible(player) || !api.isBedrockPlayer(player.getUUID())) {
                return false;
            }
            SimpleForm.Builder form = SimpleForm.builder().title(LibraryDocuments.plain(player, input.title())).content(LibraryDocuments.plain(player, input.content()));
            input.buttons().forEach(button -> form.button(LibraryDocuments.plain(player, button)));
            form.validResultHandler(response -> input.select().accept(response.clickedButtonId()));
            form.closedOrInvalidResultHandler(response -> input.close().run());
            return GeyserFormTransport.send(api, player, form.build());
        });
        // Hands the character preview's tick and clear routines to the account module.
        AccountBedrock.installPreview(GeyserCharacterPreview::tick, GeyserCharacterPreview::clear);
        // The first callback forwards a committed appearance to the skin module. The second tears
        // down everything held for that player: it cancels the preview scene first, then forgets
        // the state and the undo stack, invalidates outstanding form leases and cancels the skin
        // preview.
        AccountBedrock.installSkin((player, appearance) -> GeyserAccountSkins.committed(player.getUUID(), appearance), player -> {
            otherForm(player);
            views.remove(player.getUUID());
            undo.remove(player.getUUID());
            forms.invalidate(player.getUUID());
            GeyserAccountSkins.cancel(player.getUUID());
        });
        // On disconnect only the skin module is notified here.
        AccountBedrock.installDisconnect(player -> GeyserAccountSkins.disconnected(player.getUUID()));
    }

    /**
     * A missing verified subject becomes an empty string, which fails the prefix test, so null,
     * removed or non-`bedrock:` players are all ineligible.
     */
    private static boolean eligible(ServerPlayer player) {
        return player != null && !player.isRemoved() && Optional.ofNullable(ForestSubject.verified(player)).orElse("").startsWith("bedrock:");
    }

    /**
     * Prefixes the key with the account namespace, so `tab.3` becomes
     * `account.braritec_rpg.tab.3`, and renders it as plain text in the player's language.
     */
    private static String text(ServerPlayer player, String key, Object... arguments) {
        return LibraryDocuments.plain(player, Component.translatable("account.braritec_rpg." + key, arguments));
    }

    /**
     * Entry point for every state snapshot `AccountBedrock` pushes. Ineligible players are ignored
     * entirely, so no state is ever stored for them.
     */
    private static void view(ServerPlayer player, JsonObject state) {
        if (!eligible(player)) {
            return;
        }
        // A saved or expired state ends the editor: the skin preview, stored state, undo stack and
        // leases are all dropped, and no form is sent. The snapshot must carry a string `message`,
        // or `getAsString` throws.
        if (Set.of("saved", "expired").contains(state.get("message").getAsString())) {
            GeyserAccountSkins.cancel(player.getUUID());
            views.remove(player.getUUID());
            undo.remove(player.getUUID());
            forms.invalidate(player.getUUID());
            return;
        }
        // Cap the number of tracked editor sessions; new players beyond the cap get no form.
        if (views.size() >= 128 && !views.containsKey(player.getUUID())) {
            return;
        }
        JsonObject previous = views.get(player.getUUID());
        // Undo is cleared on the first view and whenever the session element differs, so undo can
        // never restore a draft from an earlier session.
        if (previous == null || !previous.get("session").equals(state.get("session"))) {
            undo.remove(player.getUUID());
        }
        // A deep copy is stored, so the caller changing its object later cannot alter it. The
        // identity of this stored copy is also what `preview` compares to detect a newer snapshot.
        views.put(player.getUUID(), state.deepCopy());
        // The skin preview for the current draft is updated before the menu opens.
        GeyserAccountSkins.preview(player.getUUID(), Appearance.parse(state.get("draft").toString()));
        main(player);
    }

    /**
     * Builds the root menu from the stored snapshot; it does nothing once the view has been
     * removed.
     */
    private static void main(ServerPlayer player) {
        JsonObject state = views.get(player.getUUID());
        if (state == null) {
            return;
        }
        Appearance draft = Appearance.parse(state.get("draft").toString());
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "creator"));
        // A cost is shown only outside the first session and only when the draft's basic look
        // differs from the saved appearance. For example, first=false, a changed draft and cost=50
        // shows `session_cost` with 50; first=true always shows `free_session`.
        int reveal = !state.get("first").getAsBoolean()
                && !Appearance.parse(state.get("appearance").toString()).basicEquals(draft)
                ? state.get("cost").getAsInt() : 0;
        String message = state.get("message").getAsString();
        String body = text(player, "bedrock_preview") + "\n"
                + text(player, reveal == 0 ? "free_session" : "session_cost", reveal);
        if (!message.isBlank()) {
            // The status message has the form `code:detail`, split at the first colon. `error:a:b`
            // gives key `status.error` with argument `a:b`, and a message without a colon passes
            // an empty argument.
            String[] parts = message.split(":", 2);
            body += "\n" + text(player, "status." + parts[0], parts.length == 2 ? parts[1] : "");
        }
        form.content(body);
        // Tabs 0 to 2 open the matching `FIELDS` rows; `slot` is a per-iteration copy because the
        // lambda cannot capture the loop variable.
        for (int category = 0; category < 3; category++) {
            int slot = category;
            button(form, actions, text(player, "tab." + category), sender -> category(sender, slot));
        }
        button(form, actions, text(player, "tab.3"), GeyserAccountAdapter::presets);
        button(form, actions, text(player, "tab.4"), GeyserAccountAdapter::account);
        // The origins tab appears only when the snapshot carries an `origin` object, which
        // `origins` also requires.
        if (state.has("origin")) {
            button(form, actions, text(player, "tab.5"), GeyserAccountAdapter::origins);
        }
        button(form, actions, text(player, "bedrock_scene"), GeyserAccountAdapter::previewOptions);
        // Undo pops the newest saved draft and sends it directly as a draft request, bypassing
        // `change`, so undoing does not push onto the stack again.
        button(form, actions, text(player, "undo"), sender -> {
            Deque<Appearance> changes = undo.get(sender.getUUID());
            if (changes != null && !changes.isEmpty()) {
                request(sender, "draft", JsonParser.parseString(changes.pop().json()));
            }
        });
        // Confirm sends the revision of the snapshot this menu was built from, not of any later
        // snapshot.
        button(form, actions, text(player, "confirm"), sender -> {
            JsonObject confirm = new JsonObject();
            confirm.add("revision", state.get("revision"));
            request(sender, "confirm", confirm);
        });
        button(form, actions, text(player, "cancel"), sender -> request(sender, "cancel", JsonNull.INSTANCE));
        // Buttons and actions were appended in the same order, so a clicked button id is also the
        // index of its action.
        show(player, form, actions);
    }

    /**
     * Used when a different form takes over the player's screen. It cancels the preview,
     * invalidates leases so late editor responses are dropped, and cancels the skin preview, but
     * keeps the view and undo stack.
     */
    static void externalForm(ServerPlayer player) {
        otherForm(player);
        forms.invalidate(player.getUUID());
        GeyserAccountSkins.cancel(player.getUUID());
    }

    /**
     * Removing the token makes any in-flight preview callback return early; the scene itself is
     * cancelled with the flag false.
     */
    static void otherForm(ServerPlayer player) {
        pendingPreviews.remove(player.getUUID());
        GeyserCharacterPreview.cancel(player, false);
    }

    /**
     * Custom-form component indices are 0 label, 1 distance dropdown (default index 1, the normal
     * distance), and 2 to 4 the armour, hands and orbit toggles, all initially on.
     */
    private static void previewOptions(ServerPlayer player) {
        JsonObject state = views.get(player.getUUID());
        if (state == null) {
            return;
        }
        BoundFormViews.Lease lease = forms.begin(player.getUUID(), player,
                player.connection, state.get("session").getAsString()).orElse(null);
        if (lease == null) {
            return;
        }
        CustomForm.Builder form = CustomForm.builder().title(text(player, "bedrock_scene"))
                .label(text(player, "bedrock_scene_help"))
                .dropdown(text(player, "bedrock_scene_distance"), List.of(
                        text(player, "bedrock_scene_near"), text(player, "bedrock_scene_normal"),
                        text(player, "bedrock_scene_far")), 1)
                .toggle(text(player, "bedrock_scene_armour"), true)
                .toggle(text(player, "bedrock_scene_hands"), true)
                .toggle(text(player, "bedrock_scene_orbit"), true);
        // A valid response passes those components by index into `preview`; closing the form
        // returns to the root menu.
        CustomForm visual = form.validResultHandler(response -> onForm(player, lease, sender ->
                preview(sender, state, response.asDropdown(1), response.asToggle(2),
                        response.asToggle(3), response.asToggle(4))))
                .closedOrInvalidResultHandler(response -> onForm(player, lease, GeyserAccountAdapter::main))
                .build();
        send(player, visual, lease);
    }

    /**
     * `state` is the snapshot captured when the options form was built. If `views` now holds a
     * different object, a newer snapshot arrived in the meantime and the request is dropped.
     */
    private static void preview(ServerPlayer player, JsonObject state, int distance,
            boolean armour, boolean item, boolean orbit) {
        if (views.get(player.getUUID()) != state) {
            return;
        }
        Appearance appearance = Appearance.parse(state.get("draft").toString());
        String session = state.get("session").getAsString();
        long revision = state.get("revision").getAsLong();
        // The preview context is checked now and again once the skin is ready, because the
        // session, revision or draft can change while the skin is prepared.
        if (!AccountRuntime.previewContext(player, session, revision, appearance)) {
            main(player);
            return;
        }
        // Only the most recent preview request per player may start the scene.
        Object pending = new Object();
        // Storing a fresh object replaces any older token, and `otherForm` or `clear` remove it,
        // so an earlier request's callback sees a mismatch and returns.
        pendingPreviews.put(player.getUUID(), pending);
        player.sendOverlayMessage(Component.literal(
                text(player, "bedrock_scene_preparing")));
        // The readiness future may complete off the server thread; `onServer` brings the handler
        // back and checks the player and connection are unchanged.
        GeyserAccountSkins.ready(appearance).whenComplete((ready, failure) ->
                onServer(player, sender -> {
                    if (pendingPreviews.get(sender.getUUID()) != pending
                            || views.get(sender.getUUID()) != state) {
                        return;
                    }
                    pendingPreviews.remove(sender.getUUID());
                    // Any failure, a result other than `Boolean.TRUE` (including null), or a lost
                    // preview context shows `preview_unavailable` and reopens the root menu.
                    if (failure != null || !Boolean.TRUE.equals(ready)
                            || !AccountRuntime.previewContext(sender, session,
                            revision, appearance)) {
                        sender.sendOverlayMessage(Component.literal(
                                text(sender, "status.preview_unavailable")));
                        main(sender);
                        return;
                    }
                    GeyserAccountSkins.preview(sender.getUUID(), appearance);
                    // `start` returns null on success or a status key suffix on rejection. It is
                    // given a validity check, the same snapshot plus a valid context, and a
                    // callback that reopens the root menu.
                    String rejected = GeyserCharacterPreview.start(sender, distance,
                            armour, item, orbit,
                            () -> views.get(sender.getUUID()) == state
                                    && AccountRuntime.previewContext(sender,
                                    session, revision, appearance),
                            () -> main(sender));
                    if (rejected != null) {
                        sender.sendOverlayMessage(Component.literal(
                                text(sender, "status." + rejected)));
                        main(sender);
                    } else {
                        sender.sendOverlayMessage(Component.literal(
                                text(sender, "bedrock_scene_running")));
                    }
                }));
    }

    /**
     * Lists the fields of one tab, plus reset, random and back buttons, using the draft as it was
     * when this menu was built.
     */
    private static void category(ServerPlayer player, int category) {
        JsonObject state = views.get(player.getUUID());
        if (state == null) {
            return;
        }
        Appearance draft = Appearance.parse(state.get("draft").toString());
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "tab." + category))
                .content(draft.original() ? text(player, "original_hint") : text(player, "bedrock_preview"));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        for (String field : FIELDS.get(category)) {
            // An original-look draft shows only `original`, `name`, `title` and `emblem`; tab 1
            // has none of these and so shows only reset, random and back.
            if (draft.original() && !Set.of("original", "name", "title", "emblem").contains(field)) {
                continue;
            }
            button(form, actions, text(player, "field." + field), sender -> field(sender, field));
        }
        // Reset reads the draft at click time rather than menu time and sets every field of this
        // tab to its default value. It goes through `change`, so the reset can be undone.
        button(form, actions, text(player, "reset"), sender -> {
            Appearance current = Appearance.parse(views.get(sender.getUUID()).get("draft").toString());
            JsonObject defaults = JsonParser.parseString(Appearance.DEFAULT.json()).getAsJsonObject();
            for (String field : FIELDS.get(category)) {
                current = current.change(field, defaults.get(field));
            }
            change(sender, current);
        });
        // Random skips `original`, `name` and colour fields, keeps only string options the player
        // owns plus every non-string option, and picks one uniformly per field. A field left with
        // no allowed options keeps its value.
        button(form, actions, text(player, "random"), sender -> {
            Appearance current = Appearance.parse(views.get(sender.getUUID()).get("draft").toString());
            Random random = new Random();
            for (String field : FIELDS.get(category)) {
                if (Set.of("original", "name").contains(field) || color(field)) {
                    continue;
                }
                List<JsonElement> values = options(sender, field).stream()
                        .filter(value -> !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                                || owned(sender, value.getAsString()))
                        .toList();
                if (!values.isEmpty()) {
                    current = current.change(field, values.get(random.nextInt(values.size())));
                }
            }
            change(sender, current);
        });
        button(form, actions, text(player, "back"), GeyserAccountAdapter::main);
        show(player, form, actions);
    }

    /**
     * Colour fields are edited as six-digit hex: any field ending in `Color`, plus both eye
     * fields.
     */
    private static boolean color(String field) {
        return field.endsWith("Color") || Set.of("leftEye", "rightEye").contains(field);
    }

    /**
     * An id with no catalog product is free; otherwise the product string must appear in the
     * snapshot's `rights` array.
     */
    private static boolean owned(ServerPlayer player, String id) {
        String product = AvatarCatalog.product(id);
        return product == null || views.get(player.getUUID()).getAsJsonArray("rights").asList().stream()
                .anyMatch(value -> value.getAsString().equals(product));
    }

    /**
     * Builds choice values per field: catalog ids for wearable and body parts, true and false for
     * flags, and badges for title and emblem. Anything else gets a numeric range.
     */
    private static List<JsonElement> options(ServerPlayer player, String field) {
        List<JsonElement> values = new ArrayList<>();
        if (Set.of("lineage", "hair", "hairPiece", "beard", "top", "bottom", "gloves", "footwear", "accessory").contains(field)) {
            AvatarCatalog.options(field).forEach(value -> values.add(new JsonPrimitive(value)));
        } else if (Set.of("original", "slim").contains(field)) {
            values.add(new JsonPrimitive(true));
            values.add(new JsonPrimitive(false));
        } else if (field.equals("title") || field.equals("emblem")) {
            // An empty string is always listed first, ahead of the badges the player's rights
            // allow.
            values.add(new JsonPrimitive(""));
            AvatarCatalog.badges(field, views.get(player.getUUID()).getAsJsonArray("rights").asList()
                    .stream().map(JsonElement::getAsString).toList()).forEach(value -> values.add(new JsonPrimitive(value)));
        } else {
            // Ranges are brows 0 to 5, eyes 0 to 11, markIntensity 11 steps of 10 (0, 10, ...
            // 100), and any other field, such as `marks`, 0 to 7.
            int limit = field.equals("brows") ? 6 : field.equals("eyes") ? 12
                    : field.equals("markIntensity") ? 11 : 8;
            for (int index = 0; index < limit; index++) {
                values.add(new JsonPrimitive(field.equals("markIntensity") ? index * 10 : index));
            }
        }
        return values;
    }

    private static void field(ServerPlayer player, String field) {
        JsonObject state = views.get(player.getUUID());
        if (state == null) {
            return;
        }
        // Name and colour fields take typed input in a custom form; every other field shows one
        // button per option.
        if (field.equals("name") || color(field)) {
            String session = state.get("session").getAsString();
            BoundFormViews.Lease lease = forms.begin(player.getUUID(), player,
                    player.connection, session).orElse(null);
            if (lease == null) {
                return;
            }
            Appearance current = Appearance.parse(state.get("draft").toString());
            // The initial value comes from the draft JSON. Colours are stored as a decimal integer
            // and shown as six uppercase hex digits, for example 16711680 becomes `FF0000`.
            String initial = JsonParser.parseString(current.json()).getAsJsonObject()
                    .get(field).getAsString();
            if (color(field)) {
                initial = "%06X".formatted(Integer.parseInt(initial));
            }
            CustomForm input = CustomForm.builder().title(text(player, "field." + field))
                    .input(text(player, color(field) ? "hex_hint" : "name_hint"), "", initial)
                    .validResultHandler(response -> onForm(player, lease, sender -> {
                        try {
                            String value = response.asInput(0).strip();
                            // Input must be exactly six hex digits with an optional leading `#`,
                            // so `#00ff00` becomes 65280. A parse failure
                            // (`NumberFormatException`) and this explicit rejection are both
                            // `IllegalArgumentException`, so either reopens the root menu instead
                            // of changing the draft.
                            if (color(field) && !value.matches("#?[0-9A-Fa-f]{6}")) {
                                throw new IllegalArgumentException("RGB");
                            }
                            choose(sender, field, color(field) ? new JsonPrimitive(
                                    Integer.parseInt(value.replace("#", ""), 16))
                                    : new JsonPrimitive(value));
                        } catch (IllegalArgumentException ignored) {
                            main(sender);
                        }
                    }))
                    .closedOrInvalidResultHandler(response -> onForm(player, lease, GeyserAccountAdapter::main))
                    .build();
            send(player, input, lease);
            return;
        }
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "field." + field));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        for (JsonElement option : options(player, field)) {
            // Option labels are yes/no for booleans, `option_number` for numbers, and the catalog
            // name for string ids.
            String label = option.getAsJsonPrimitive().isBoolean() ? text(player, option.getAsBoolean() ? "yes" : "no")
                    : option.getAsJsonPrimitive().isNumber()
                    ? text(player, "option_number", option.getAsInt())
                    : LibraryDocuments.plain(player, AvatarCatalog.optionName(field, option.getAsString()));
            // Each button captures its own option element, which `choose` applies to the draft at
            // click time.
            button(form, actions, label, sender -> choose(sender, field, option));
        }
        button(form, actions, text(player, "back"), GeyserAccountAdapter::main);
        show(player, form, actions);
    }

    /**
     * Applies one field to the current stored draft. A rejected value surfacing as
     * `IllegalArgumentException` reopens the root menu, so the draft and undo stack stay
     * untouched.
     */
    private static void choose(ServerPlayer player, String field, JsonElement value) {
        try {
            Appearance next = Appearance.parse(views.get(player.getUUID()).get("draft").toString()).change(field, value);
            change(player, next);
        } catch (IllegalArgumentException ignored) {
            main(player);
        }
    }

    /**
     * Same as `text`, but the message comes from `OriginService`.
     */
    private static String originText(ServerPlayer player, String key, Object... arguments) {
        return LibraryDocuments.plain(player, OriginService.text(key, arguments));
    }

    /**
     * The content key is chosen in priority order: recovery, then paused when disabled, then
     * choice_hint with no selection, then completed_hint at stage 2, diary_progress at stage 1,
     * and find_mentor otherwise.
     */
    private static void origins(ServerPlayer player) {
        JsonObject state = views.get(player.getUUID());
        if (state == null || !state.has("origin")) {
            return;
        }
        JsonObject origin = state.getAsJsonObject("origin");
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "tab.5"));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        String selected = origin.get("selected").getAsString();
        String content = origin.get("recovery").getAsBoolean() ? "recovery"
                : !origin.get("enabled").getAsBoolean() ? "paused"
                : selected.isEmpty() ? "choice_hint"
                : origin.get("stage").getAsInt() == 2 ? "completed_hint"
                : origin.get("stage").getAsInt() == 1 ? "diary_progress" : "find_mentor";
        form.content(originText(player, content)
                + (selected.isEmpty() ? "" : "\n" + originText(player, "kind." + selected)));
        // The player is restricted only under strict mode when the link state is not LINKED, GRACE
        // or EXEMPT. Kind buttons appear only with no selection yet, origins enabled, and no
        // restriction.
        boolean restricted = state.get("strict").getAsBoolean()
                && !Set.of("LINKED", "GRACE", "EXEMPT").contains(state.get("link").getAsString());
        if (selected.isEmpty() && origin.get("enabled").getAsBoolean() && !restricted) {
            for (OriginKind kind : OriginKind.values()) {
                button(form, actions, originText(player, "kind." + kind.id),
                        sender -> originChoice(sender, kind));
            }
        }
        button(form, actions, text(player, "back"), GeyserAccountAdapter::main);
        show(player, form, actions);
    }

    /**
     * Shows one origin kind's preview, filled with the snapshot's harvest goal and travel metres.
     * Confirm sends `origin_confirm` with the kind id, and back returns to the kind list instead
     * of the root menu.
     */
    private static void originChoice(ServerPlayer player, OriginKind kind) {
        JsonObject state = views.get(player.getUUID());
        if (state == null || !state.has("origin")) {
            return;
        }
        JsonObject origin = state.getAsJsonObject("origin");
        SimpleForm.Builder form = SimpleForm.builder().title(originText(
                        player, "kind." + kind.id))
                .content(originText(player, "preview." + kind.id,
                        origin.get("harvestGoal").getAsInt(),
                        origin.get("travelMetres").getAsInt()) + "\n\n"
                        + originText(player, "fairness"));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        button(form, actions, text(player, "origin_confirm"), sender ->
                request(sender, "origin_confirm", new JsonPrimitive(kind.id)));
        button(form, actions, text(player, "back"), GeyserAccountAdapter::origins);
        show(player, form, actions);
    }

    /**
     * The previous draft is pushed only when the new one differs. Since `push` adds at the front,
     * `removeLast` drops the oldest entry; a full stack of 32 stays at 32. The draft request is
     * sent even when nothing changed.
     */
    private static void change(ServerPlayer player, Appearance next) {
        Appearance current = Appearance.parse(views.get(player.getUUID()).get("draft").toString());
        if (!current.equals(next)) {
            Deque<Appearance> changes = undo.computeIfAbsent(player.getUUID(), key -> new ArrayDeque<>());
            if (changes.size() >= 32) {
                changes.removeLast();
            }
            changes.push(current);
        }
        request(player, "draft", JsonParser.parseString(next.json()));
    }

    /**
     * Slots 0 to 2 are labelled 1 to 3, and buttons alternate save and load per slot, so button
     * order is save 1, load 1, save 2, and so on.
     */
    private static void presets(ServerPlayer player) {
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "tab.3"));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        for (int slot = 0; slot < 3; slot++) {
            int chosen = slot;
            button(form, actions, text(player, "preset_save", slot + 1), sender -> request(sender, "preset_save", new JsonPrimitive(chosen)));
            button(form, actions, text(player, "preset_load", slot + 1), sender -> request(sender, "preset_load", new JsonPrimitive(chosen)));
        }
        button(form, actions, text(player, "back"), GeyserAccountAdapter::main);
        show(player, form, actions);
    }

    /**
     * Shows the link state and any pending challenge details: the code as a `/forest vincular`
     * command line, the proposed account's display name, and a non-blank URL.
     */
    private static void account(ServerPlayer player) {
        JsonObject state = views.get(player.getUUID());
        if (state == null) {
            return;
        }
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "tab.4"));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        String content = text(player, "link_state", state.get("link").getAsString());
        if (state.has("challenge")) {
            JsonObject challenge = state.getAsJsonObject("challenge");
            if (challenge.has("code")) {
                content += "\n/forest vincular " + challenge.get("code").getAsString();
            }
            if (challenge.has("proposal") && challenge.getAsJsonObject("proposal").has("display")) {
                content += "\n" + text(player, "link_account", challenge.getAsJsonObject("proposal").get("display").getAsString());
            }
            if (challenge.has("url") && !challenge.get("url").getAsString().isBlank()) {
                content += "\n" + challenge.get("url").getAsString();
            }
        }
        form.content(content);
        // Each action is sent with a JSON null payload; only `link_create` uses a different label
        // key, `link_discord`.
        for (String action : List.of("link_create", "link_poll", "link_confirm", "union_create", "union_confirm")) {
            button(form, actions, text(player, action.equals("link_create") ? "link_discord" : action), sender -> request(sender, action, JsonNull.INSTANCE));
        }
        button(form, actions, text(player, "union_claim"), GeyserAccountAdapter::unionClaim);
        button(form, actions, text(player, "back"), GeyserAccountAdapter::main);
        show(player, form, actions);
    }

    /**
     * Does nothing once the view is gone. Each request carries the stored session, a fresh random
     * UUID as its id, and the payload serialized as JSON text.
     */
    private static void request(ServerPlayer player, String action, JsonElement payload) {
        JsonObject state = views.get(player.getUUID());
        if (state == null) {
            return;
        }
        AccountRuntime.request(player, new AccountPayloads.Request(state.get("session").getAsString(),
                UUID.randomUUID().toString(), action, payload.toString()));
    }

    /**
     * Keeps the form's buttons and the action list index-aligned, which `show` relies on.
     */
    private static void button(SimpleForm.Builder form, List<Consumer<ServerPlayer>> actions,
                               String label, Consumer<ServerPlayer> action) {
        form.button(label);
        actions.add(action);
    }

    /**
     * Sends a simple menu under a lease for the stored session; if no lease is granted, nothing is
     * shown. Out-of-range button ids are ignored. Closing any simple menu sends a cancel request,
     * whereas the custom forms return to the root menu.
     */
    private static void show(ServerPlayer player, SimpleForm.Builder form, List<Consumer<ServerPlayer>> actions) {
        BoundFormViews.Lease lease = forms.begin(player.getUUID(), player,
                player.connection, views.get(player.getUUID()).get("session").getAsString()).orElse(null);
        if (lease == null) {
            return;
        }
        SimpleForm simple = form.validResultHandler(response -> onForm(player, lease, sender -> {
                    int index = response.clickedButtonId();
                    if (index >= 0 && index < actions.size()) {
                        actions.get(index).accept(sender);
                    }
                }))
                .closedOrInvalidResultHandler(response -> onForm(player, lease, sender ->
                        request(sender, "cancel", JsonNull.INSTANCE)))
                .build();
        send(player, simple, lease);
    }

    /**
     * The typed text is stripped of surrounding whitespace and sent as `union_claim`; closing the
     * form returns to the root menu.
     */
    private static void unionClaim(ServerPlayer player) {
        JsonObject state = views.get(player.getUUID());
        if (state == null) {
            return;
        }
        BoundFormViews.Lease lease = forms.begin(player.getUUID(), player,
                player.connection, state.get("session").getAsString()).orElse(null);
        if (lease == null) {
            return;
        }
        CustomForm form = CustomForm.builder().title(text(player, "union_claim")).input(text(player, "union_hint"))
                .validResultHandler(response -> onForm(player, lease, sender ->
                        request(sender, "union_claim", new JsonPrimitive(response.asInput(0).strip()))))
                .closedOrInvalidResultHandler(response -> onForm(player, lease, GeyserAccountAdapter::main))
                .build();
        send(player, form, lease);
    }

    /**
     * Runtime or linkage errors from Geyser count as non-delivery. In that case the lease is
     * invalidated so a late response cannot act, and an overlay tells the player the form is
     * unavailable.
     */
    private static void send(ServerPlayer player, Form form, BoundFormViews.Lease lease) {
        try {
            GeyserApi api = GeyserApi.api();
            if (api != null && GeyserFormTransport.account(api, player, form)) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        forms.invalidate(lease);
        player.sendOverlayMessage(Component.translatable("account.braritec_rpg.status.form_unavailable"));
    }

    // Runs the action on the server thread, only if the same player is still online on the same connection.
    private static void onServer(ServerPlayer original, Consumer<ServerPlayer> action) {
        // The connection object is captured now, so after a reconnect the new connection differs
        // and the action is dropped.
        MinecraftServer server = original.level().getServer();
        UUID player = original.getUUID();
        ServerGamePacketListenerImpl connection = original.connection;
        server.execute(() -> {
            ServerPlayer current = server.getPlayerList().getPlayer(player);
            // The action runs only for the very same player object on the same connection, and
            // only while it is still eligible.
            if (current == original && current.connection == connection && eligible(current)) {
                action.accept(current);
            }
        });
    }

    /**
     * The action runs only when a view still exists and `forms.consume` accepts the lease for the
     * player, the current connection and the current session.
     */
    private static void onForm(ServerPlayer original, BoundFormViews.Lease lease,
                               Consumer<ServerPlayer> action) {
        onServer(original, sender -> {
            JsonObject state = views.get(sender.getUUID());
            if (state != null && forms.consume(lease, sender, sender.connection,
                    state.get("session").getAsString())) {
                action.accept(sender);
            }
        });
    }

    /**
     * Empties every player's state. Preview tokens are cleared first, so pending readiness
     * callbacks find no token and return.
     */
    static void clear() {
        pendingPreviews.clear();
        GeyserCharacterPreview.clear();
        views.clear();
        undo.clear();
        forms.clear();
        GeyserAccountSkins.clear();
    }

    /**
     * Not instantiable; everything is static.
     */
    private GeyserAccountAdapter() {
    }

    /**
     * Row index is the category tab, and each row's order is the button order. Reset and random
     * iterate the same rows.
     */
    private static final List<List<String>> FIELDS = List.of(
            List.of("original", "lineage", "slim", "skinColor", "name"),
            List.of("hair", "hairColor", "brows", "beard", "eyes", "leftEye", "rightEye", "marks", "markIntensity"),
            List.of("top", "bottom", "gloves", "footwear", "clothColor", "accentColor", "hairPiece", "accessory", "accessoryColor", "title", "emblem")
    );
}
