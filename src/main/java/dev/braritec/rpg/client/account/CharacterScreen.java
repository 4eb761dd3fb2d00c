/*
 * Lets the player edit a character appearance in a client screen that mirrors a server-held
 * session kept as JSON. The constructor and update() take in server state. Each edit replaces the
 * local Appearance, pushes the old one onto an undo stack and marks the draft dirty. tick() sends
 * the draft after four quiet ticks, then sends queued actions one at a time, each waiting for a
 * matching acknowledgement in update(). Confirming first forces a draft send and queues the
 * confirm only once the server's draft equals the local one. init() rebuilds every widget from the
 * current state after each change, and the render methods draw the mannequin preview, status text
 * and session cost.
 */
package dev.braritec.rpg.client.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.braritec.rpg.account.Appearance;
import dev.braritec.rpg.account.AvatarCatalog;
import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.industry.origin.OriginKind;
import dev.braritec.rpg.industry.origin.OriginService;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CharacterScreen extends Screen {
    /**
     * Editable fields for tabs 0 to 2, indexed by tab. init shows five per page, so the 5 fields
     * of tab 0 fit one page without arrows, the 9 of tab 1 take pages 0 and 1, and the 11 of tab 2
     * take pages 0 to 2.
     */
    private static final List<List<String>> FIELDS = List.of(
            List.of("original", "lineage", "slim", "skinColor", "name"),
            List.of("hair", "hairColor", "brows", "beard", "eyes", "leftEye", "rightEye",
                    "marks", "markIntensity"),
            List.of("top", "bottom", "gloves", "footwear", "clothColor",
                    "accentColor", "hairPiece", "accessory", "accessoryColor",
            "title", "emblem"));
    private final Screen parent;
    private final GuiScaleLease scale = new GuiScaleLease();
    /**
     * Earlier appearances, newest first. choose and reset drop the oldest entry once 32 are held;
     * preset loads push without that cap.
     */
    private final Deque<Appearance> undo = new ArrayDeque<>();
    /**
     * Actions waiting to be sent, oldest first. enqueue ignores new ones while 16 are waiting, and
     * tick sends one only when nothing is in flight.
     */
    private final Deque<Map.Entry<String, JsonElement>> requests = new ArrayDeque<>();
    /**
     * Latest session state from the server. Besides reading it, the screen writes its own status
     * into its message property.
     */
    private JsonObject state;
    /**
     * The appearance being edited; it can be ahead of the server's draft until tick sends it.
     */
    private Appearance local;
    private RemotePlayer mannequin;
    private int tab;
    private int page;
    private int ticks;
    /**
     * Tick of the latest unsent edit, or -1 when there is none; tick sends the draft once four
     * ticks have passed since it.
     */
    private int dirtyAt = -1;
    /**
     * Tick of the last send. Starting at -10 lets the first request go out on the first tick,
     * since tick needs at least four ticks since this value.
     */
    private int lastSent = -10;
    /**
     * Scale passed to the entity draw; the zoom buttons keep it between 45 and 95 in steps of 5.
     */
    private int zoom = 80;
    /**
     * Degrees added to the mannequin's body rotation in steps of 30; the remainder keeps it
     * between -330 and 330.
     */
    private float yaw;
    private boolean equipment = true;
    /**
     * Set while a save is pending after the submit press; editable() and the control buttons are
     * disabled while it holds.
     */
    private boolean confirming;
    /**
     * Marks that the confirm for the current attempt has been queued, so queueConfirm adds it only
     * once.
     */
    private boolean confirmationSent;
    /**
     * Set by saved() so that onClose does not send a cancel for a session that was saved.
     */
    private boolean finished;
    private boolean closing;
    private boolean expired;
    /**
     * Action name of the latest send; update uses it to recognise the acknowledgement of a preset
     * load.
     */
    private String expected = "";
    /**
     * Id returned by AccountClient.request for the outstanding request, or empty when none is
     * outstanding.
     */
    private String inFlight = "";
    private String originPreview = "cultivation";
    /**
     * Latest sent action and value, kept so update can put it back at the front of the queue when
     * the server answers slow_down.
     */
    private Map.Entry<String, JsonElement> sent;

    public CharacterScreen(Screen parent, JsonObject state) {
        super(text(state.get("first").getAsBoolean() ? "creator_initial" : "creator"));
        this.parent = parent;
        this.state = state;
        this.local = Appearance.parse(state.get("draft").toString());
        // When linking is required every edit control is disabled, so the screen opens on the
        // account tab instead.
        if (linkRequired()) tab = 4;
    }

    /**
     * Prefixes every key, so text("undo") looks up account.braritec_rpg.undo with the given
     * arguments.
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("account.braritec_rpg." + key, args);
    }

    /**
     * Centres the panel. At most 600 by 344, and otherwise 16 smaller than the screen; for
     * example, a width of 500 gives panelWidth 484 and left 8.
     */
    int left() { return (width - panelWidth()) / 2; }
    int top() { return (height - panelHeight()) / 2; }
    int panelWidth() { return Math.min(600, width - 16); }
    int panelHeight() { return Math.min(344, height - 16); }
    /**
     * The editor column starts 204 right of the panel edge, beside the preview. For a 600-wide
     * panel it is 380 wide, ending 16 before the right edge.
     */
    private int editorX() { return left() + 204; }
    private int editorWidth() { return panelWidth() - 220; }
    Appearance appearance() { return local; }

    /**
     * Builds a fresh set from the server's rights array on each call, so checks follow the latest
     * state.
     */
    Set<String> rights() {
        HashSet<String> out = new HashSet<>();
        for (JsonElement id : state.getAsJsonArray("rights")) out.add(id.getAsString());
        return out;
    }

    boolean owns(String option) {
        // Options with no catalog product are free; the others need their product among the
        // rights.
        String product = AvatarCatalog.product(option);
        return product == null || rights().contains(product);
    }

    /**
     * Gson elements compare by value, so equal session values count as the same session.
     */
    boolean sameSession(JsonObject incoming) {
        return state.get("session").equals(incoming.get("session"));
    }

    public void update(JsonObject incoming) {
        // A new session makes all local progress stale. Queued and pending work is dropped, the
        // server draft is adopted, and setting lastSent to ticks makes tick wait four ticks before
        // sending.
        if (!sameSession(incoming)) {
            state = incoming;
            local = Appearance.parse(state.get("draft").toString());
            requests.clear();
            undo.clear();
            inFlight = expected = "";
            sent = null;
            dirtyAt = -1; lastSent = ticks;
            confirming = confirmationSent = finished = closing = expired = false;
            page = 0;
            if (linkRequired()) tab = 4;
            // Fills in a message only when the server sent none, so a server message takes
            // priority.
            if (state.get("message").getAsString().isBlank()) {
                state.addProperty("message", "session_refreshed");
            }
            // minecraft is null before the screen has been initialised, so widgets are rebuilt
            // only once they exist.
            if (minecraft != null) rebuildWidgets();
            return;
        }
        state = incoming;
        // A reply counts only if its ack equals the outstanding request id; the blank check keeps
        // an ack from matching when nothing is pending.
        boolean acknowledged = state.has("ack")
                && state.get("ack").getAsString().equals(inFlight)
                && !inFlight.isBlank();
        if (acknowledged) {
            inFlight = "";
            // The server asked for a slower pace, so the same request goes back to the front of
            // the queue; a draft is instead marked dirty so the latest local draft is resent.
            // lastSent = ticks + 8 holds tick for twelve ticks before retrying, since
            // ticks - lastSent must reach 4. Returning here also skips the widget rebuild.
            if (state.get("message").getAsString().equals("slow_down") && sent != null) {
                if (sent.getKey().equals("draft")) {
                    if (dirtyAt < 0) dirtyAt = ticks;
                } else {
                    requests.addFirst(sent);
                }
                lastSent = ticks + 8;
                expected = "";
                return;
            }
        }
        // The loaded preset arrives as the server draft. It replaces local as one undo step, and
        // clearing dirtyAt keeps it from being sent straight back.
        if (acknowledged && expected.equals("preset_load")) {
            undo.push(local);
            local = Appearance.parse(state.get("draft").toString());
            dirtyAt = -1;
            expected = "";
        }
        String message = state.get("message").getAsString();
        expired = message.equals("expired");
        // Any non-blank message other than preview or confirming ends the pending confirm, so the
        // player can press confirm again.
        if (confirming && !message.isBlank()
                && !Set.of("preview", "confirming").contains(message)) {
            confirming = confirmationSent = false;
        }
        // Resumes a pending confirm once nothing is in flight and the server draft equals local,
        // with at least two ticks since the last send.
        if (confirming && inFlight.isBlank()
                && Appearance.parse(state.get("draft").toString()).equals(local)
                && ticks - lastSent >= 2) queueConfirm();
        if (minecraft != null) rebuildWidgets();
    }

    @Override
    protected void init() {
        // The predicate passed to the lease accepts scaled sizes of at least 580 by 360. Width and
        // height are then re-read from the window so the layout uses the scale now in effect.
        scale.fit((guiWidth, guiHeight) ->
                guiWidth >= 580 && guiHeight >= 360);
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
        // The mannequin reuses the player's profile, and is recreated when it is missing or
        // belongs to a level other than the current one.
        if (minecraft.player != null && (mannequin == null || mannequin.level() != minecraft.level)) {
            mannequin = new RemotePlayer(minecraft.level, minecraft.player.getGameProfile());
            mannequin.setId(-2147483501);
        }
        int x = editorX(), w = editorWidth(), y = top();
        // The sixth tab appears only when the state carries origin data. For a width of 380 with
        // six tabs, each slot is 63 wide, with buttons 61 wide.
        int tabs = state.has("origin") ? 6 : 5;
        for (int i = 0; i < tabs; i++) {
            int selected = i;
            Button b = button(text("tab." + i), x + i * w / tabs, y + 34,
                    w / tabs - 2, 18, () -> { tab = selected; page = 0; rebuildWidgets(); });
            // The current tab's button is disabled so it reads as selected.
            b.active = i != tab;
        }
        if (tab < 3) {
            List<String> fields = FIELDS.get(tab);
            // Rows left on this page: for example, tab 2 on page 2 has 11 - 10 = 1 row.
            int count = Math.min(5, fields.size() - page * 5);
            for (int row = 0; row < count; row++) {
                String field = fields.get(page * 5 + row);
                int yy = y + 66 + row * 32;
                MutableComponent label = Component.empty().append(text("field." + field))
                        .append(": ").append(value(field));
                Button b = button(label, x, yy, w, 22, () -> edit(field));
                b.setTooltip(Tooltip.create(text("explain." + field)));
                b.active = editable(field);
            }
            if (fields.size() > 5) {
                button(Component.literal("‹"), x, y + 228, 30, 18, () -> {
                    page = Math.max(0, page - 1); rebuildWidgets();
                }).active = page > 0;
                button(Component.literal("›"), x + w - 30, y + 228, 30, 18, () -> {
                    // The last page is (size - 1) / 5, for example 2 for 11 fields, so the page
                    // cannot move past the fields.
                    page = Math.min((fields.size() - 1) / 5, page + 1); rebuildWidgets();
                }).active = (page + 1) * 5 < fields.size();
            }
        } else if (tab == 3) {
            // Three preset slots. Loading is enabled only where the server's presets array has a
            // non-null entry at that index.
            for (int i = 0; i < 3; i++) {
                int index = i;
                int yy = y + 76 + i * 54;
                button(text("preset_save", i + 1), x, yy, (w - 4) / 2, 22,
                        () -> enqueue("preset_save", new JsonPrimitive(index)));
                button(text("preset_load", i + 1), x + (w + 4) / 2, yy, (w - 4) / 2, 22,
                        () -> enqueue("preset_load", new JsonPrimitive(index)))
                        .active = i < state.getAsJsonArray("presets").size()
                                && !state.getAsJsonArray("presets").get(i).isJsonNull();
            }
        } else if (tab == 5) {
            originControls(x, y + 66, w);
        } else {
            accountControls(x, y + 66, w);
        }
        button(text("undo"), left() + 17, y + 260, 56, 20, () -> {
            // Popping pushes nothing back, so an undo cannot be redone; changed() then queues the
            // restored appearance as the draft.
            if (!undo.isEmpty()) { local = undo.pop(); changed(); }
        }).active = !undo.isEmpty() && !confirming && !linkRequired();
        button(text("reset_short"), left() + 77, y + 260, 62, 20, this::reset)
                .active = tab < 3 && !confirming && !linkRequired();
        // Random stays off on an original appearance, where editable() blocks most fields anyway.
        button(text("random_short"), left() + 143, y + 260, 45, 20, this::random)
                .active = tab < 3 && !confirming && !linkRequired() && !local.original();
        button(Component.literal("‹"), left() + 17, y + 236, 28, 18,
                () -> yaw = (yaw - 30) % 360).setTooltip(Tooltip.create(text("rotate_left")));
        button(Component.literal("›"), left() + 49, y + 236, 28, 18,
                () -> yaw = (yaw + 30) % 360).setTooltip(Tooltip.create(text("rotate_right")));
        button(Component.literal("−"), left() + 121, y + 236, 28, 18,
                () -> zoom = Math.max(45, zoom - 5));
        button(Component.literal("+"), left() + 153, y + 236, 28, 18,
                () -> zoom = Math.min(95, zoom + 5));
        button(text(equipment ? "with_equipment" : "without_equipment"),
                left() + 17, y + 288, 171, 20, () -> { equipment = !equipment; rebuildWidgets(); });
        button(text("cancel"), left() + 17, y + panelHeight() - 31, 120, 22, this::onClose);
        // The press only flags the save. Backdating dirtyAt by four ticks makes tick send the
        // draft on its next eligible tick, and the confirm follows once the server draft matches.
        Button submit = button(text(confirming ? "saving" : "confirm"),
                left() + panelWidth() - 137, y + panelHeight() - 31, 120, 22, () -> {
                    if (confirming) return;
                    confirming = true;
                    dirtyAt = ticks - 4; // force the final draft before confirm
                });
        // Sessions that are neither first nor mirror may save only if the basic fields match the
        // saved appearance and the wardrobe flag is set; first or mirror sessions skip both
        // checks.
        submit.active = !linkRequired() && !expired && !confirming && validRights()
                && (state.get("first").getAsBoolean() || state.get("mirror").getAsBoolean()
                || Appearance.parse(state.get("appearance").toString()).basicEquals(local))
                && (state.get("first").getAsBoolean() || state.get("mirror").getAsBoolean()
                || state.get("wardrobe").getAsBoolean());
    }

    /**
     * Each call registers a new widget; rebuildWidgets discards them all and runs init again, so
     * labels and states follow the latest fields.
     */
    private Button button(Component label, int x, int y, int width, int height, Runnable action) {
        return addRenderableWidget(Button.builder(label, b -> action.run())
                .bounds(x, y, width, height).build());
    }

    /**
     * In strict mode the link state must be LINKED, GRACE or EXEMPT; otherwise editing, undo,
     * reset, random and submit are disabled.
     */
    private boolean linkRequired() {
        return state.get("strict").getAsBoolean()
                && !Set.of("LINKED", "GRACE", "EXEMPT").contains(state.get("link").getAsString());
    }

    /**
     * An expired or unlinked session edits nothing. An original appearance allows only original,
     * name, title and emblem. Fields from the first two tabs need a first or mirror session, and
     * the rest also accept the wardrobe flag.
     */
    private boolean editable(String field) {
        if (expired || linkRequired()) return false;
        if (local.original() && !Set.of("original", "name", "title", "emblem").contains(field))
            return false;
        boolean basic = Set.of("original", "lineage", "slim", "skinColor", "name",
                "hair", "hairColor", "brows", "beard", "eyes", "leftEye", "rightEye",
                "marks", "markIntensity").contains(field);
        return !confirming && (basic
                ? state.get("first").getAsBoolean() || state.get("mirror").getAsBoolean()
                : state.get("first").getAsBoolean() || state.get("mirror").getAsBoolean()
                || state.get("wardrobe").getAsBoolean());
    }

    private boolean validRights() {
        // Every product that local uses, plus a non-empty title or emblem, must be among the
        // rights; a single missing one disables submit.
        for (String product : local.products()) if (!rights().contains(product)) return false;
        for (String badge : List.of(local.title(), local.emblem()))
            if (!badge.isEmpty() && !rights().contains(badge)) return false;
        return true;
    }

    /**
     * Reads the field from local's JSON. Booleans show as yes or no. Colour and eye fields show as
     * six hex digits, so 16746496 shows as #FF8800. markIntensity shows as a percent, other
     * numbers through option keys, and strings through the catalog's option name.
     */
    private Component value(String field) {
        JsonElement v = JsonParser.parseString(local.json()).getAsJsonObject().get(field);
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean())
            return text(v.getAsBoolean() ? "yes" : "no");
        if (field.endsWith("Color") || field.equals("leftEye") || field.equals("rightEye"))
            return Component.literal("#%06X".formatted(v.getAsInt()));
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
            return field.equals("markIntensity")
                    ? Component.literal(v.getAsInt() + "%")
                    : text("option." + field + "." + v.getAsInt());
        }
        return AvatarCatalog.optionName(field, v.getAsString());
    }

    private void edit(String field) {
        if (!editable(field)) return;
        JsonElement v = JsonParser.parseString(local.json()).getAsJsonObject().get(field);
        // Booleans toggle in place through choose; every other field opens a CharacterChoiceScreen
        // with this screen as its parent.
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
            choose(field, new JsonPrimitive(!v.getAsBoolean()));
            return;
        }
        minecraft.setScreenAndShow(new CharacterChoiceScreen(this, field));
    }

    /**
     * Applies a value through Appearance.change. An unchanged result is ignored so it adds no undo
     * entry. An exception from change leaves local untouched and only sets the status, without a
     * rebuild.
     */
    void choose(String field, JsonElement value) {
        try {
            Appearance next = local.change(field, value);
            if (next.equals(local)) return;
            if (undo.size() >= 32) undo.removeLast();
            undo.push(local);
            local = next;
            changed();
        } catch (RuntimeException invalid) {
            state.addProperty("message", "invalid_selection");
        }
    }

    /**
     * Restarts the four-tick debounce, cancels any pending confirm and clears the status, then
     * rebuilds so labels and button states follow the edit.
     */
    private void changed() {
        dirtyAt = ticks;
        confirming = confirmationSent = false;
        state.addProperty("message", "");
        rebuildWidgets();
    }

    /**
     * Sets only the editable fields of the current tab to Appearance.DEFAULT values, recorded as a
     * single undo step.
     */
    private void reset() {
        if (tab >= 3) return;
        Appearance next = local;
        JsonObject defaults = JsonParser.parseString(Appearance.DEFAULT.json()).getAsJsonObject();
        for (String field : FIELDS.get(tab))
            if (editable(field)) next = next.change(field, defaults.get(field));
        if (!next.equals(local)) {
            if (undo.size() >= 32) undo.removeLast();
            undo.push(local);
            local = next;
            changed();
        }
    }

    /**
     * Skips name and original, and keeps a string option only when it is owned. Each pick goes
     * through choose, so every field becomes its own undo step and rebuild.
     */
    private void random() {
        if (tab >= 3) return;
        Random random = new Random();
        for (String field : FIELDS.get(tab)) {
            if (!editable(field) || Set.of("name", "original").contains(field)) continue;
            List<JsonElement> options = CharacterChoiceScreen.options(field, rights()).stream()
                    .filter(v -> !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()
                            || owns(v.getAsString()))
                    .toList();
            if (!options.isEmpty()) choose(field, options.get(random.nextInt(options.size())));
        }
    }

    private void enqueue(String action, JsonElement value) {
        // Requests beyond the sixteenth waiting one are dropped without notice.
        if (requests.size() < 16) requests.addLast(Map.entry(action, value));
    }

    private void originControls(int x, int y, int w) {
        JsonObject origin = state.getAsJsonObject("origin");
        String selected = origin.get("selected").getAsString();
        // Once the server reports a chosen origin, the preview follows it and every choice button
        // locks.
        if (!selected.isEmpty()) originPreview = selected;
        for (OriginKind kind : OriginKind.values()) {
            Button choose = button(kind.title(), x, y + 6 + kind.ordinal() * 32, w, 22, () -> {
                originPreview = kind.id; rebuildWidgets();
            });
            choose.active = selected.isEmpty() && !confirming && !expired && !linkRequired()
                    && origin.get("enabled").getAsBoolean();
        }
        Button apply = button(text(selected.isEmpty() ? "origin_confirm" : "origin_chosen"),
                x, y + 142, w, 22,
                () -> enqueue("origin_confirm", new JsonPrimitive(originPreview)));
        // Also stays off while any request is in flight or an origin confirm is already queued, so
        // the choice cannot be queued twice.
        apply.active = selected.isEmpty() && origin.get("enabled").getAsBoolean()
                && !confirming && !expired && !linkRequired() && inFlight.isBlank()
                && requests.stream().noneMatch(r -> r.getKey().equals("origin_confirm"));
        apply.setTooltip(Tooltip.create(OriginService.text("fairness")));
    }

    /**
     * Queues at most one confirm per attempt, carrying the server's current revision. The flag is
     * cleared by changed(), by update on a message that ends confirming, and by the tick timeout.
     */
    private void queueConfirm() {
        if (confirmationSent
                || requests.stream().anyMatch(e -> e.getKey().equals("confirm"))) return;
        confirmationSent = true;
        JsonObject args = new JsonObject();
        args.add("revision", state.get("revision"));
        enqueue("confirm", args);
    }

    private void accountControls(int x, int y, int w) {
        button(text("link_discord"), x, y, w, 22,
                () -> enqueue("link_create", JsonNull.INSTANCE));
        button(text("link_poll"), x, y + 28, (w - 4) / 2, 22,
                () -> enqueue("link_poll", JsonNull.INSTANCE));
        button(text("link_confirm"), x + (w + 4) / 2, y + 28, (w - 4) / 2, 22,
                () -> enqueue("link_confirm", JsonNull.INSTANCE))
                .active = state.has("challenge")
                && state.getAsJsonObject("challenge").has("proposal")
                && state.getAsJsonObject("challenge").getAsJsonObject("proposal")
                        .has("claim_token")
                && !state.getAsJsonObject("challenge").getAsJsonObject("proposal")
                        .get("claim_token").isJsonNull();
        if (state.has("challenge")) {
            JsonObject challenge = state.getAsJsonObject("challenge");
            if (challenge.has("url") && !challenge.get("url").getAsString().isBlank()) {
                // The URL comes from the server state, and ConfirmLinkScreen asks the player
                // before opening it.
                button(text("open_browser"), x, y + 56, (w - 4) / 2, 22,
                        () -> ConfirmLinkScreen.confirmLinkNow(this,
                                URI.create(challenge.get("url").getAsString()), true));
            }
            if (challenge.has("code")) {
                button(text("copy_code_value", challenge.get("code").getAsString()),
                        x, y + 84, w, 22,
                        () -> minecraft.keyboardHandler.setClipboard(
                                challenge.get("code").getAsString()))
                        .setTooltip(Tooltip.create(text("copy_code")));
            }
            if (challenge.has("qr") && !challenge.get("qr").getAsString().isBlank()) {
                button(text("show_qr"), x + (w + 4) / 2, y + 56, (w - 4) / 2, 22,
                        () -> minecraft.setScreenAndShow(
                                new AccountQrScreen(this, challenge.get("qr").getAsString())));
            }
        }
        button(text("union_create"), x, y + 144, (w - 4) / 2, 22,
                () -> enqueue("union_create", JsonNull.INSTANCE));
        button(text("union_claim"), x + (w + 4) / 2, y + 144, (w - 4) / 2, 22,
                () -> minecraft.setScreenAndShow(CharacterChoiceScreen.union(this)));
        button(text("union_confirm"), x, y + 172, w, 22,
                () -> enqueue("union_confirm", JsonNull.INSTANCE));
    }

    /**
     * Queues a union_claim carrying the given code.
     */
    void union(String code) { enqueue("union_claim", new JsonPrimitive(code)); }

    /**
     * Only one request is ever outstanding. After 400 ticks without an acknowledgement, all
     * pending work is dropped and a slow-connection status is shown. Otherwise, at least four
     * ticks after the last send, a dirty draft goes first, then a pending confirm is queued once
     * the server draft matches, then one queued request is sent.
     */
    @Override
    public void tick() {
        ticks++;
        if (closing) return;
        if (!inFlight.isBlank()) {
            if (ticks - lastSent > 400) {
                inFlight = "";
                confirming = confirmationSent = false;
                requests.clear();
                state.addProperty("message", "connection_slow");
                rebuildWidgets();
            }
            return;
        }
        if (ticks - lastSent < 4) return;
        // Returning after the draft send keeps queued requests behind it, so later actions see the
        // latest draft.
        if (dirtyAt >= 0 && ticks - dirtyAt >= 4) {
            dirtyAt = -1;
            send("draft", JsonParser.parseString(local.json()));
            return;
        }
        if (confirming && Appearance.parse(state.get("draft").toString()).equals(local)) {
            queueConfirm();
        }
        if (!requests.isEmpty()) {
            Map.Entry<String, JsonElement> next = requests.removeFirst();
            send(next.getKey(), next.getValue());
        }
    }

    /**
     * Records the action for preset detection, the entry for a slow_down retry, and the returned
     * id for acknowledgement matching.
     */
    private void send(String action, JsonElement value) {
        expected = action;
        sent = Map.entry(action, value);
        inFlight = AccountClient.request(action, value);
        lastSent = ticks;
    }

    public void saved() { finished = true; onClose(); }

    /**
     * closing stops tick from sending more. A cancel is sent unless saved() finished the session,
     * then the preview ends and the parent screen returns.
     */
    @Override
    public void onClose() {
        closing = true;
        requests.clear();
        if (!finished) AccountClient.request("cancel", JsonNull.INSTANCE);
        AccountClient.endPreview();
        minecraft.setScreenAndShow(parent);
    }

    /**
     * Releases the GUI scale lease taken in init as the screen goes away.
     */
    @Override public void removed() { AccountClient.endPreview(); scale.release(); super.removed(); }
    @Override public boolean isPauseScreen() { return false; }

    private Component statusMessage() {
        String message = state.get("message").getAsString();
        // Splits only at the first colon, so "a:b:c" gives key status.a with argument "b:c".
        String[] parts = message.split(":", 2);
        return parts.length == 2 ? text("status." + parts[0], parts[1])
                : text("status." + message);
    }

    /**
     * Lines are nine pixels apart; lines past limit are dropped.
     */
    private void drawWrapped(GuiGraphicsExtractor g, Component text, int x, int y,
                             int width, int limit, int color) {
        List<net.minecraft.util.FormattedCharSequence> lines = font.split(text, width);
        for (int i = 0; i < Math.min(limit, lines.size()); i++) {
            g.text(font, lines.get(i), x, y + i * 9, color, false);
        }
    }

    /**
     * Copies the player's equipment onto the mannequin each frame, or clears it, before
     * AccountClient.preview applies local.
     */
    private void extractPreview(GuiGraphicsExtractor g) {
        for (net.minecraft.world.entity.EquipmentSlot slot
                : net.minecraft.world.entity.EquipmentSlot.values()) {
            mannequin.setItemSlot(slot, equipment
                    ? minecraft.player.getItemBySlot(slot).copy()
                    : ItemStack.EMPTY);
        }
        AccountClient.preview(mannequin, local);
        var renderer = minecraft.getEntityRenderDispatcher().getRenderer(mannequin);
        Object rendered = renderer.createRenderState(mannequin, 1f);
        ((EntityRenderState) rendered).shadowPieces.clear();
        ((EntityRenderState) rendered).outlineColor = 0;
        if (rendered instanceof LivingEntityRenderState living) {
            living.bodyRot = 180f + yaw;
            living.yRot = 0f;
            living.xRot = 0f;
            // Dividing the box by the scale and setting scale to 1 draws the model at base size
            // whatever its scale was.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1f;
        }
        // Lifts the model by half its box height plus 0.05, turns it half a turn about Z, and
        // clips it to the inner panel from the background.
        Vector3f translation = new Vector3f(0f, ((EntityRenderState) rendered).boundingBoxHeight / 2f + .05f, 0f);
        g.entity((EntityRenderState) rendered, zoom, translation,
                new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(),
                left() + 15, top() + 50, left() + 188, top() + 227);
    }

    /**
     * Narrates the title, any status and, on the origin tab, the preview text with its goal
     * numbers.
     */
    @Override
    public Component getNarrationMessage() {
        MutableComponent narration = Component.empty().append(title);
        if (!state.get("message").getAsString().isBlank()) {
            narration.append(". ").append(statusMessage());
        }
        if (tab == 5 && state.has("origin")) {
            JsonObject origin = state.getAsJsonObject("origin");
            narration.append(". ").append(OriginService.text("preview." + originPreview,
                    origin.get("harvestGoal").getAsInt(),
                    origin.get("travelMetres").getAsInt()));
        }
        return narration;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        extractTransparentBackground(g);
        VanillaPanels.panel(g, left(), top(), panelWidth(), panelHeight());
        // Inner panel framing the mannequin box that extractPreview draws into.
        VanillaPanels.panel(g, left() + 13, top() + 48, 178, 181);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractRenderState(g, mx, my, delta);
        VanillaPanels.centered(g, font, title, width / 2, top() + 13, 0xFF303030);
        if (mannequin != null && minecraft.player != null) extractPreview(g);
        if (tab < 3) {
            // (size + 4) / 5 rounds the page count up, so 9 fields give 2 pages.
            g.text(font, text("category_page", page + 1,
                    (FIELDS.get(tab).size() + 4) / 5), editorX(), top() + 56,
                    0xFF505050, false);
            if (local.original()) {
                drawWrapped(g, text("original_hint"), editorX(), top() + panelHeight() - 82,
                        editorWidth(), 1, 0xFF505050);
            }
        }
        if (tab == 4) {
            g.text(font, text("link_state",
                    text("link_status." + state.get("link").getAsString())),
                    editorX(), top() + 56, 0xFF505050, false);
            if (state.has("challenge")) {
                JsonObject challenge = state.getAsJsonObject("challenge");
                if (challenge.has("proposal")
                        && challenge.getAsJsonObject("proposal").has("display")) {
                    drawWrapped(g, text("link_account",
                            challenge.getAsJsonObject("proposal").get("display").getAsString()),
                            editorX(), top() + 182, editorWidth(), 2, 0xFF303030);
                }
            }
        }
        if (tab == 5 && state.has("origin")) {
            JsonObject origin = state.getAsJsonObject("origin");
            g.text(font, text("origin_optional"), editorX(), top() + 56, 0xFF505050, false);
            drawWrapped(g, OriginService.text("preview." + originPreview,
                    origin.get("harvestGoal").getAsInt(), origin.get("travelMetres").getAsInt()),
                    editorX(), top() + 168, editorWidth(), 3, 0xFF303030);
            // Picks one hint in priority order: recovery, then paused, then no choice yet, then
            // stage 2, then stage 1, and otherwise finding a mentor.
            drawWrapped(g, OriginService.text(origin.get("recovery").getAsBoolean() ? "recovery"
                            : !origin.get("enabled").getAsBoolean() ? "paused"
                            : origin.get("selected").getAsString().isEmpty() ? "choice_hint"
                            : origin.get("stage").getAsInt() == 2 ? "completed_hint"
                            : origin.get("stage").getAsInt() == 1 ? "diary_progress"
                            : "find_mentor"),
                    editorX(), top() + 236, editorWidth(), 3, 0xFF505050);
        }
        if (!state.get("message").getAsString().isBlank()) {
            drawWrapped(g, statusMessage(), editorX(), top() + panelHeight() - 66,
                    editorWidth(), 2, 0xFF505050);
        }
        // A session that is not first and changes basic fields costs at least 1, even when the
        // server's cost is 0; otherwise it is free.
        int cost = !state.get("first").getAsBoolean()
                && !Appearance.parse(state.get("appearance").toString()).basicEquals(local)
                ? Math.max(1, state.get("cost").getAsInt()) : 0;
        g.text(font, text(cost == 0 ? "free_session" : "session_cost", cost), editorX(),
                top() + panelHeight() - 48, 0xFF303030, false);
    }
}
