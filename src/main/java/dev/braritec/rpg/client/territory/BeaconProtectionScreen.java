/*
 * Shows the protection tab of a beacon. It builds its widgets from a BeaconProtectionSnapshot and
 * sends claim, maintain, code and authorization requests through BeaconProtectionClient; answers
 * come back through accept, which swaps the snapshot and status, clears the code box and refreshes
 * the widgets. init stores the instance in the static active field and sends a QUERY the first
 * time, so the server's reply finds this screen; removed clears that field only if it still points
 * here. The owner sees the authorized players in four fixed rows with a remove button each, plus
 * remove-all, and refreshes the snapshot every 20 ticks so beacon integrity stays current. Anyone
 * else sees the state, the siege summary and, on a locked beacon, the masked code box with the
 * attempts left or the remaining block time.
 */
package dev.braritec.rpg.client.territory;

import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.PinEditBox;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.territory.BeaconCodeRules;
import dev.braritec.rpg.territory.BeaconIntegritySummary;
import dev.braritec.rpg.territory.BeaconProtectionAction;
import dev.braritec.rpg.territory.BeaconProtectionResponsePayload;
import dev.braritec.rpg.territory.BeaconProtectionSnapshot;
import dev.braritec.rpg.territory.BeaconProtectionUiPolicy;
import dev.braritec.rpg.territory.SiegeSessionSummary;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BeaconScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Responsive Beacon screen that claims and maintains protection and manages its code lock. */
public final class BeaconProtectionScreen extends Screen {
    private static final int PANEL_WIDTH = 336;
    private static final int PANEL_HEIGHT = 224;
    /** Authorized players listed with a remove button; more are counted but not listed. */
    private static final int AUTHORIZED_ROWS = 4;
    /**
     * Most recently initialized protection screen; BeaconProtectionClient reads it to route
     * responses, so only one protection screen gets updates at a time.
     */
    private static BeaconProtectionScreen active;
    private final BeaconScreen vanillaScreen;
    private final BlockPos beaconPos;
    private final Button[] deauthorizeButtons = new Button[AUTHORIZED_ROWS];
    private final GuiScaleLease canvas = new GuiScaleLease();
    /**
     * Null until a snapshot is passed in or arrives; every reader checks for null before use.
     */
    private BeaconProtectionSnapshot snapshot;
    /**
     * Translation key from the last response; an empty key means no status line is drawn.
     */
    private String statusKey = "";
    private EditBox code;
    private Button claimButton;
    private Button codeButton;
    private Button disableCodeButton;
    private Button deauthorizeAllButton;
    /** True after the first QUERY, so a resize does not send another one. */
    private boolean queried;
    /** Ticks since the last owner refresh. */
    private int sinceRefresh;
    /** Set while the responder rewrites the field, like the door prompt does. */
    private boolean normalizing;
    /** Set when an action was sent from this screen, so its answer clears the typed code. */
    private boolean clearCodeOnAnswer;

    BeaconProtectionScreen(BeaconScreen vanillaScreen, BlockPos beaconPos, BeaconProtectionSnapshot snapshot) {
        super(Component.translatable("beacon_ui.braritec_rpg.protection.title"));
        this.vanillaScreen = vanillaScreen;
        this.beaconPos = beaconPos.immutable();
        this.snapshot = snapshot;
    }

    static BeaconProtectionScreen active() { return active; }
    BlockPos beaconPos() { return beaconPos; }

    /**
     * Replaces snapshot and status together and, after an action sent from this screen, clears the
     * typed code, so it never stays in the box after the server answered that action.
     */
    void accept(BeaconProtectionResponsePayload response) {
        snapshot = response.snapshot();
        statusKey = response.statusKey();
        sinceRefresh = 0;
        if (clearCodeOnAnswer && code != null) code.setValue("");
        clearCodeOnAnswer = false;
        refreshWidgets();
    }

    @Override
    protected void init() {
        canvas.fit((guiWidth, guiHeight) -> guiWidth >= 352 && guiHeight >= 240);
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        ResponsiveScreenFrame frame = frame();
        int left = frame.x();
        int top = frame.y();
        int tabGap = 6;
        int tabWidth = frame.tabWidth(3, tabGap);
        addRenderableWidget(Button.builder(Component.translatable("beacon_ui.braritec_rpg.tab.beacon"),
                ignored -> minecraft.setScreenAndShow(vanillaScreen)).bounds(left + 8, top + 8, tabWidth, 20).build());
        Button protection = addRenderableWidget(Button.builder(Component.translatable(
                "beacon_ui.braritec_rpg.tab.protection"), ignored -> {})
                .bounds(left + 8 + tabWidth + tabGap, top + 8, tabWidth, 20).build());
        // Disabled to mark the current tab; its click handler does nothing.
        protection.active = false;
        addRenderableWidget(Button.builder(Component.translatable("beacon_ui.braritec_rpg.tab.defenders"),
                ignored -> minecraft.setScreenAndShow(new BeaconDefendersScreen(vanillaScreen, beaconPos, snapshot)))
                .bounds(left + 8 + (tabWidth + tabGap) * 2, top + 8, tabWidth, 20).build());

        claimButton = addRenderableWidget(Button.builder(Component.empty(), ignored -> claimOrMaintain())
                .bounds(left + 18, top + 80, 150, 20).build());
        String previous = code == null ? "" : code.getValue();
        code = addRenderableWidget(new PinEditBox(font, left + 18, top + 106, 66, 20,
                Component.translatable("beacon_ui.braritec_rpg.protection.code")));
        code.setMaxLength(4);
        code.setCentered(true);
        code.setHint(Component.literal("••••"));
        code.addFormatter((value, cursor) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
        code.setValue(previous);
        code.setResponder(value -> {
            if (!normalizing) {
                String digits = value.replaceAll("[^0-9]", "");
                if (!digits.equals(value)) {
                    normalizing = true;
                    code.setValue(digits);
                    normalizing = false;
                }
            }
            refreshWidgets();
        });
        codeButton = addRenderableWidget(Button.builder(Component.empty(), ignored -> submitCode())
                .bounds(left + 88, top + 106, 80, 20).build());
        disableCodeButton = addRenderableWidget(Button.builder(Component.translatable(
                "beacon_ui.braritec_rpg.protection.disable_code"), ignored -> request(BeaconProtectionAction.DISABLE_CODE, ""))
                .bounds(left + 18, top + 130, 150, 20).build());
        for (int index = 0; index < AUTHORIZED_ROWS; index++) {
            final int row = index;
            deauthorizeButtons[index] = addRenderableWidget(Button.builder(Component.translatable(
                    "beacon_ui.braritec_rpg.protection.deauthorize"), ignored -> deauthorize(row))
                    .bounds(frame.right() - 66, top + 92 + index * 20, 48, 18).build());
        }
        deauthorizeAllButton = addRenderableWidget(Button.builder(Component.translatable(
                "beacon_ui.braritec_rpg.protection.deauthorize_all"), ignored -> request(BeaconProtectionAction.DEAUTHORIZE_ALL, ""))
                .bounds(left + 178, top + 174, frame.right() - 18 - (left + 178), 18).build());
        active = this;
        refreshWidgets();
        if (!queried) {
            queried = true;
            BeaconProtectionClient.request(beaconPos, BeaconProtectionAction.QUERY, "");
        }
    }

    private void request(BeaconProtectionAction action, String value) {
        clearCodeOnAnswer = true;
        BeaconProtectionClient.request(beaconPos, action, value);
    }

    /**
     * An inactive beacon is claimed with the item in the main hand; the owner of an active one
     * extends it the same way.
     */
    private void claimOrMaintain() {
        if (snapshot == null) return;
        if (!snapshot.active()) request(BeaconProtectionAction.CLAIM, "");
        else if (snapshot.owner()) request(BeaconProtectionAction.MAINTAIN, "");
    }

    /**
     * The owner sets a new code; anyone else tries the code to be authorized. The rules are
     * checked again here because the click can arrive through a stale button state.
     */
    private void submitCode() {
        if (snapshot == null || code == null) return;
        String value = code.getValue();
        if (snapshot.owner()) {
            if (!snapshot.active() || !BeaconCodeRules.validCode(value)) return;
            request(BeaconProtectionAction.SET_CODE, value);
        } else {
            if (!BeaconProtectionUiPolicy.codeSubmittable(snapshot.active(), false, snapshot.codeActive(),
                    blocked(), value)) return;
            request(BeaconProtectionAction.USE_CODE, value);
        }
        code.setValue("");
    }

    private void deauthorize(int row) {
        if (snapshot == null || !snapshot.owner() || row >= snapshot.authorizedPlayers().size()) return;
        Optional<UUID> player = BeaconProtectionSnapshot.authorizedPlayerId(snapshot.authorizedPlayers().get(row));
        player.ifPresent(id -> request(BeaconProtectionAction.DEAUTHORIZE, id.toString()));
    }

    private boolean blocked() {
        return snapshot != null && snapshot.blockedUntilMillis() > System.currentTimeMillis();
    }

    private void refreshWidgets() {
        if (code == null || claimButton == null) return;
        boolean loaded = snapshot != null;
        boolean owner = loaded && snapshot.owner();
        boolean beaconActive = loaded && snapshot.active();
        claimButton.setMessage(Component.translatable(beaconActive
                ? "beacon_ui.braritec_rpg.protection.maintain" : "beacon_ui.braritec_rpg.protection.claim"));
        claimButton.setTooltip(Tooltip.create(Component.translatable("beacon_ui.braritec_rpg.protection.payment")));
        claimButton.visible = loaded && (!beaconActive || owner);
        claimButton.active = claimButton.visible;
        // The code row is for the owner of an active beacon, or for others while a code is set.
        boolean codeRow = beaconActive && (owner || snapshot.codeActive());
        boolean editable = codeRow && BeaconProtectionUiPolicy.codeEditable(beaconActive, owner,
                snapshot.codeActive(), blocked());
        code.visible = codeRow;
        code.setEditable(editable);
        codeButton.visible = codeRow;
        codeButton.setMessage(Component.translatable(owner
                ? "beacon_ui.braritec_rpg.protection.set_code" : "beacon_ui.braritec_rpg.protection.use_code"));
        codeButton.active = codeRow && (owner
                ? BeaconCodeRules.validCode(code.getValue())
                : BeaconProtectionUiPolicy.codeSubmittable(beaconActive, false, snapshot.codeActive(), blocked(),
                        code.getValue()));
        disableCodeButton.visible = owner && beaconActive && snapshot.codeActive();
        disableCodeButton.active = disableCodeButton.visible;
        int players = owner ? snapshot.authorizedPlayers().size() : 0;
        for (int index = 0; index < deauthorizeButtons.length; index++) {
            boolean visible = index < players;
            deauthorizeButtons[index].visible = visible;
            deauthorizeButtons[index].active = visible
                    && BeaconProtectionSnapshot.authorizedPlayerId(snapshot.authorizedPlayers().get(index)).isPresent();
            if (visible) {
                deauthorizeButtons[index].setTooltip(Tooltip.create(Component.literal(
                        playerLabel(snapshot.authorizedPlayers().get(index)))));
            }
        }
        deauthorizeAllButton.visible = players > 0;
        deauthorizeAllButton.active = players > 0;
    }

    /**
     * The text after the first '|' of an "uuid|label" entry, or the whole entry without one.
     */
    private static String playerLabel(String encoded) {
        int separator = encoded.indexOf('|');
        return separator < 0 ? encoded : encoded.substring(separator + 1);
    }

    /**
     * Remaining time as whole minutes, rounded up, with a floor of one.
     */
    private static long minutesUntil(long millis) {
        return Math.max(1L, (millis - System.currentTimeMillis() + 59_999L) / 60_000L);
    }

    private Component stateLine() {
        if (!snapshot.active()) {
            return Component.translatable(snapshot.areaObserved()
                    ? "beacon_ui.braritec_rpg.protection.inactive"
                    : "beacon_ui.braritec_rpg.protection.unobserved", snapshot.areaSize());
        }
        return Component.translatable(snapshot.owner()
                ? "beacon_ui.braritec_rpg.protection.owned"
                : snapshot.authorized()
                        ? "beacon_ui.braritec_rpg.protection.authorized"
                        : "beacon_ui.braritec_rpg.protection.foreign", snapshot.areaSize());
    }

    private Component siegeLine() {
        SiegeSessionSummary session = snapshot.siege().session();
        if (session.active()) {
            return Component.translatable("beacon_ui.braritec_rpg.protection.siege",
                    session.attackerCount(), session.structureCount(), minutesUntil(session.expiresAtMillis()));
        }
        return Component.translatable("beacon_ui.braritec_rpg.protection.peace");
    }

    private Component integrityLine() {
        BeaconIntegritySummary integrity = snapshot.siege().integrity();
        MutableComponent line = Component.translatable(integrity.stateTranslationKey()).copy()
                .append(" · ")
                .append(Component.translatable("beacon_ui.braritec_rpg.protection.integrity",
                        integrity.remainingHalfUnits() / 2.0D, BeaconIntegritySummary.MAX_HALF_UNITS / 2.0D));
        if (integrity.repairsAtMillis() > 0L) {
            line.append(" · ").append(Component.translatable("beacon_ui.braritec_rpg.protection.repair",
                    minutesUntil(integrity.repairsAtMillis())));
        }
        return line;
    }

    private Component codeLine() {
        if (blocked()) {
            return Component.translatable("code_lock.braritec_rpg.screen.blocked", minutesUntil(snapshot.blockedUntilMillis()));
        }
        return Component.translatable("code_lock.braritec_rpg.screen.attempts", snapshot.attemptsRemaining());
    }

    @Override
    public Component getNarrationMessage() {
        MutableComponent message = title.copy();
        if (snapshot == null) {
            return message.append(". ").append(Component.translatable("beacon_ui.braritec_rpg.loading"));
        }
        message.append(". ").append(stateLine()).append(". ").append(siegeLine());
        if (snapshot.siege().integrity().visible()) message.append(". ").append(integrityLine());
        if (!snapshot.owner() && snapshot.active() && snapshot.codeActive()) message.append(". ").append(codeLine());
        if (!statusKey.isEmpty()) message.append(". ").append(Component.translatable(statusKey));
        return message;
    }

    @Override
    public void tick() {
        // Closes all screens once the player is missing, dead, or no longer has the beacon's menu
        // open, so this screen never outlives that menu.
        if (minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.containerMenu != vanillaScreen.getMenu()) {
            minecraft.setScreenAndShow(null);
            return;
        }
        if (BeaconProtectionUiPolicy.shouldRefreshIntegrity(snapshot != null && snapshot.owner(), ++sinceRefresh)) {
            sinceRefresh = 0;
            BeaconProtectionClient.request(beaconPos, BeaconProtectionAction.QUERY, "");
        }
        // Re-evaluated every tick so the code row unlocks by itself once the block time passes.
        refreshWidgets();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Escape goes back to the vanilla beacon tab while its menu is still open.
        minecraft.setScreenAndShow(minecraft.player != null && minecraft.player.isAlive()
                && minecraft.player.containerMenu == vanillaScreen.getMenu() ? vanillaScreen : null);
    }

    @Override
    public void removed() {
        if (active == this) {
            active = null;
        }
        // The typed code never outlives the screen.
        if (code != null) code.setValue("");
        canvas.release();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        ResponsiveScreenFrame frame = frame();
        VanillaPanels.panel(graphics, frame.x(), frame.y(), frame.width(), frame.height());
        graphics.horizontalLine(frame.x() + 10, frame.right() - 11, frame.y() + 34, 0xFF555555);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        ResponsiveScreenFrame frame = frame();
        int left = frame.x();
        int top = frame.y();
        if (snapshot == null) {
            VanillaPanels.centered(graphics, font, Component.translatable("beacon_ui.braritec_rpg.loading"),
                    width / 2, top + 102, 0xFF505050);
            return;
        }
        VanillaPanels.fitted(graphics, font, stateLine(), left + 18, top + 40, frame.width() - 36, 0xFF303030,
                mouseX, mouseY);
        if (snapshot.active()) {
            VanillaPanels.fitted(graphics, font, Component.translatable("beacon_ui.braritec_rpg.protection.expires",
                    minutesUntil(snapshot.expiresAtMillis())), left + 18, top + 51, frame.width() - 36, 0xFF505050,
                    mouseX, mouseY);
        }
        VanillaPanels.fitted(graphics, font, siegeLine(), left + 18, top + 62, frame.width() - 36,
                snapshot.siege().session().active() ? 0xFF8A2020 : 0xFF505050, mouseX, mouseY);
        if (snapshot.siege().integrity().visible()) {
            VanillaPanels.fitted(graphics, font, integrityLine(), left + 178, top + 40, frame.right() - 18 - (left + 178),
                    0xFF205522, mouseX, mouseY);
        }
        if (!snapshot.owner() && snapshot.active() && snapshot.codeActive()) {
            VanillaPanels.fitted(graphics, font, codeLine(), left + 18, top + 130, 150,
                    blocked() ? 0xFF8A2020 : 0xFF505050, mouseX, mouseY);
        }
        if (snapshot.owner()) {
            graphics.text(font, Component.translatable("beacon_ui.braritec_rpg.protection.authorized_players",
                    snapshot.authorizedPlayers().size()), left + 178, top + 80, 0xFF493819, false);
            for (int index = 0; index < AUTHORIZED_ROWS && index < snapshot.authorizedPlayers().size(); index++) {
                VanillaPanels.fitted(graphics, font, Component.literal(playerLabel(snapshot.authorizedPlayers().get(index))),
                        left + 178, top + 97 + index * 20, frame.right() - 70 - (left + 178), 0xFF303030, mouseX, mouseY);
            }
        }
        if (!statusKey.isEmpty()) {
            VanillaPanels.centered(graphics, font, Component.translatable(statusKey),
                    width / 2, frame.bottom() - 15, 0xFF493819);
        }
    }

    private ResponsiveScreenFrame frame() {
        return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }
}
