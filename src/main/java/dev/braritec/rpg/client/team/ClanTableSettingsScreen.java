/*
 * Settings screen for one clan table. It shows the team colour, the friendly-fire and
 * see-invisibles toggles, and a paged list of pending invitations, all read from a
 * ClanTableSnapshot. Buttons never change local state directly: they send a
 * ClanTableRequestPayload through requestSender, and the labels change only when accept receives a
 * newer snapshot for the same table and calls refreshWidgets. Paging keeps a global invitation
 * offset in pageOffset, while the snapshot holds only a window of invitations starting at its own
 * offset. localOffset maps between the two, and a REFRESH request is sent when a page falls
 * outside the loaded window. init must run before refreshWidgets or narration can use the buttons.
 */
package dev.braritec.rpg.client.team;

import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.team.ClanTableAction;
import dev.braritec.rpg.team.ClanTableCursor;
import dev.braritec.rpg.team.ClanTablePagination;
import dev.braritec.rpg.team.ClanTableRequestPayload;
import dev.braritec.rpg.team.ClanTableSnapshot;
import dev.braritec.rpg.team.RpgTeamColor;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class ClanTableSettingsScreen extends Screen implements ClanTableView {
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 300;
    /**
     * Upper limit on invitation rows and cancel buttons; visibleRows may show fewer on a short
     * frame.
     */
    private static final int INVITE_ROWS = 3;

    private ClanTableSnapshot snapshot;
    private final Consumer<ClanTableRequestPayload> requestSender;
    /**
     * Absolute index of the first invitation row shown, counted across all invitationsTotal
     * entries rather than within snapshot.invitations(); it starts at the snapshot window's own
     * offset so the first page shown is the one already loaded.
     */
    private int pageOffset;

    private Button previousPage;
    private Button nextPage;
    private Button color;
    private Button friendlyFire;
    private Button seeInvisibles;
    /**
     * One button per row, rebuilt on every init; each maps to an invitation through localOffset()
     * at click time.
     */
    private final Button[] cancelButtons = new Button[INVITE_ROWS];
    /**
     * Fitted in init and released in removed, so it is held only while this screen is open.
     */
    private final GuiScaleLease canvas = new GuiScaleLease();

    ClanTableSettingsScreen(
            ClanTableSnapshot snapshot,
            Consumer<ClanTableRequestPayload> requestSender) {
        super(Component.translatable("clan_table.braritec_rpg.settings.title"));
        this.snapshot = snapshot;
        this.pageOffset = snapshot.window().offset().invitations();
        this.requestSender = Objects.requireNonNull(requestSender);
    }

    @Override
    public void accept(ClanTableSnapshot updated) {
        // Snapshots for a different table position are ignored, so they cannot replace this
        // screen's data.
        if (!snapshot.tablePos().equals(updated.tablePos())) {
            return;
        }
        snapshot = updated;
        refreshWidgets();
    }

    @Override
    protected void init() {
        // Asks the lease for a GUI scale at which a frame 16 larger than PANEL_WIDTH and
        // PANEL_HEIGHT fits; width and height are then reread from the window so the layout below
        // uses the scaled size in force after the fit.
        canvas.fit((width, height) -> width >= 396 && height >= 316);
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
        ResponsiveScreenFrame frame = frame();
        int x = frame.x();
        int y = frame.y();
        // Controls span the frame minus an 18-pixel inset on each side.
        int controlWidth = frame.width() - 36;

        color = addRenderableWidget(Button.builder(Component.empty(), ignored ->
                        cycleColor())
                .bounds(x + 18, y + 45, controlWidth, 20)
                .build());
        // The toggle requests the opposite of the snapshot's current value as "true" or "false";
        // its label changes only once a new snapshot arrives through accept.
        friendlyFire = addRenderableWidget(Button.builder(Component.empty(),
                        ignored -> request(ClanTableAction.SET_FRIENDLY_FIRE, Boolean.toString(
                                !snapshot.friendlyFire())))
                .bounds(x + 18, y + 71, controlWidth, 20)
                .build());
        seeInvisibles = addRenderableWidget(Button.builder(Component.empty(),
                        ignored -> request(ClanTableAction.SET_SEE_INVISIBLES, Boolean.toString(
                                !snapshot.seeFriendlyInvisibles())))
                .bounds(x + 18, y + 97, controlWidth, 20)
                .build());

        for (int row = 0; row < INVITE_ROWS; row++) {
            // Copied so the lambda captures this row's fixed number; the list index is still
            // computed at click time from localOffset(), so the button follows paging.
            int index = row;
            cancelButtons[row] = addRenderableWidget(Button.builder(
                            Component.translatable("clan_table.braritec_rpg.cancel"),
                            ignored -> cancel(localOffset() + index))
                    .bounds(frame.right() - 104, y + 143 + row * 20, 86, 18)
                    .build());
        }

        MutableComponent previousText = Component.translatable(
                "progress.braritec_rpg.details.previous");
        MutableComponent nextText = Component.translatable(
                "progress.braritec_rpg.details.next");
        // Paging buttons are at least 70 wide and grow to fit their translated label plus 12
        // pixels of padding.
        int previousWidth = Math.max(70, font.width(previousText) + 12);
        int nextWidth = Math.max(70, font.width(nextText) + 12);
        previousPage = addRenderableWidget(Button.builder(previousText, ignored -> page(-1))
                .bounds(x + 18, frame.bottom() - 53, previousWidth, 20)
                .build());
        nextPage = addRenderableWidget(Button.builder(nextText, ignored -> page(1))
                .bounds(frame.right() - 18 - nextWidth, frame.bottom() - 53, nextWidth, 20)
                .build());
        // Back opens the main clan table screen with the latest snapshot and the same sender.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                        ignored -> minecraft.setScreenAndShow(
                                new ClanTableScreen(snapshot, requestSender)))
                .bounds(x + 18, frame.bottom() - 27, 108, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                        ignored -> onClose())
                .bounds(frame.right() - 126, frame.bottom() - 27, 108, 20)
                .build());
        // Must come after every button exists, because refreshWidgets writes to all of them.
        refreshWidgets();
    }

    /**
     * Requests the colour after the current one in RpgTeamColor order, wrapping round; an unknown
     * colour name counts as WHITE. With n colours, the one at ordinal n-1 moves to (n-1+1) % n =
     * 0.
     */
    private void cycleColor() {
        RpgTeamColor[] values = RpgTeamColor.values();
        RpgTeamColor current = RpgTeamColor.fromId(snapshot.colorName()).orElse(RpgTeamColor.WHITE);
        request(ClanTableAction.SET_COLOR, values[(current.ordinal() + 1) % values.length].id());
    }

    /**
     * row is an index into snapshot.invitations(); an out-of-range index (for example after the
     * list shrinks) is dropped, and so is an entry whose leading part is not a UUID.
     */
    private void cancel(int row) {
        if (row < 0 || row >= snapshot.invitations().size()) {
            return;
        }
        invitationTarget(snapshot.invitations().get(row)).ifPresent(id ->
                request(ClanTableAction.CANCEL_INVITATION, id.toString()));
    }

    /**
     * Every request carries the table position and a cursor that keeps the snapshot's member and
     * online offsets but substitutes this screen's pageOffset, so the cursor reports the
     * invitation page being viewed.
     */
    private void request(ClanTableAction action, String value) {
        requestSender.accept(new ClanTableRequestPayload(
                snapshot.tablePos(),
                action,
                value,
                new ClanTableCursor(
                        snapshot.window().offset().members(),
                        pageOffset,
                        snapshot.window().offset().online())));
    }

    /**
     * When accept runs before init the buttons are still null, so this returns and init calls it
     * later.
     */
    private void refreshWidgets() {
        if (color == null) {
            return;
        }
        // Re-normalises pageOffset against the current total and row count, since either may have
        // changed with a new snapshot or a resize.
        pageOffset = ClanTablePagination.offset(pageOffset,
                snapshot.window().invitationsTotal(), visibleRows());
        previousPage.active = pageOffset > 0;
        // Next stays enabled while entries remain past this page: with offset 3, 3 rows and a
        // total of 7, 3 + 3 < 7 holds.
        nextPage.active = pageOffset + visibleRows() < snapshot.window().invitationsTotal();
        // Only the owner may edit settings; other members see the values with the buttons
        // disabled.
        boolean owner = snapshot.owner();
        RpgTeamColor selectedColor = RpgTeamColor.fromId(snapshot.colorName())
                .orElse(RpgTeamColor.WHITE);
        color.setMessage(Component.translatable("clan_table.braritec_rpg.color",
                Component.translatable(selectedColor.translationKey())));
        color.active = owner;
        friendlyFire.setMessage(Component.translatable("clan_table.braritec_rpg.friendly_fire",
                onOff(snapshot.friendlyFire())));
        friendlyFire.active = owner;
        seeInvisibles.setMessage(Component.translatable("clan_table.braritec_rpg.see_invisibles",
                onOff(snapshot.seeFriendlyInvisibles())));
        seeInvisibles.active = owner;
        for (int row = 0; row < INVITE_ROWS; row++) {
            int index = localOffset() + row;
            // A cancel button shows only for a row within the visible count, present in the loaded
            // window, and whose entry text ends with "|1".
            boolean visible = row < visibleRows()
                    && index >= 0
                    && index < snapshot.invitations().size()
                    && invitationCancelable(snapshot.invitations().get(index));
            cancelButtons[row].visible = visible;
            cancelButtons[row].active = visible;
            if (visible) {
                String target = invitationName(snapshot.invitations().get(index));
                // The tooltip appends the invitee's name to the button label, because the button
                // text alone reads only as a cancel action.
                cancelButtons[row].setTooltip(Tooltip.create(cancelButtons[row].getMessage()
                        .copy().append(" · ").append(target)));
            }
        }
    }

    /**
     * Converts pageOffset to an index into snapshot.invitations(): if the loaded window starts at
     * 6 and pageOffset is 9, rows begin at list index 3. A negative result means the page lies
     * before the loaded window.
     */
    private int localOffset() {
        return pageOffset - snapshot.window().offset().invitations();
    }

    private int visibleRows() {
        // Rows that fit below the fixed content, one per 20 pixels after the first 196, clamped to
        // 1..3. A frame height of 300 gives 104 / 20 = 5, capped at 3, while 240 gives 44 / 20 =
        // 2.
        return Math.max(1, Math.min(INVITE_ROWS, (frame().height() - 196) / 20));
    }

    private void page(int direction) {
        // Moves by a whole page: from offset 3 with 3 rows, direction 1 asks for 6 before
        // ClanTablePagination.offset normalises it.
        pageOffset = ClanTablePagination.offset(pageOffset + direction * visibleRows(),
                snapshot.window().invitationsTotal(), visibleRows());
        // When the new page lies outside the loaded window, a REFRESH request carries the new
        // pageOffset in its cursor. Until a matching snapshot arrives, no rows are drawn for that
        // page.
        if (localOffset() < 0 || localOffset() >= snapshot.invitations().size()) {
            request(ClanTableAction.REFRESH, "");
        }
        refreshWidgets();
    }

    private static Component onOff(boolean value) {
        return Component.translatable(value ? "options.on" : "options.off");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Gives back the scale lease taken in init when the screen is closed or replaced.
        canvas.release();
        super.removed();
    }

    @Override
    public Component getNarrationMessage() {
        // Reads the button labels, so it relies on init having run.
        return title.copy().append(". ")
                .append(color.getMessage()).append(". ")
                .append(friendlyFire.getMessage()).append(". ")
                .append(seeInvisibles.getMessage());
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float deltaTicks) {
        extractTransparentBackground(graphics);
        ResponsiveScreenFrame frame = frame();
        VanillaPanels.panel(graphics, frame.x(), frame.y(), frame.width(), frame.height());
        graphics.horizontalLine(frame.x() + 10, frame.right() - 11, frame.y() + 27,
                -11184811);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float deltaTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
        ResponsiveScreenFrame frame = frame();
        int x = frame.x();
        int y = frame.y();
        VanillaPanels.centered(graphics, font, title, width / 2, y + 13,
                -11978727);
        graphics.text(font, Component.translatable("clan_table.braritec_rpg.pending"),
                x + 18, y + 128, -11978727, false);
        // The placeholder appears only when the loaded window is empty; a page outside a non-empty
        // window simply draws no rows.
        if (snapshot.invitations().isEmpty()) {
            graphics.text(font, Component.translatable("clan_table.braritec_rpg.pending.none"),
                    x + 24, y + 147, -11513776, false);
        }
        // Draws names only for rows that both fit and exist in the loaded window, and stops at the
        // first missing one.
        for (int row = 0; row < visibleRows() && localOffset() >= 0
                && localOffset() + row < snapshot.invitations().size(); row++) {
            VanillaPanels.fitted(graphics, font,
                    Component.literal(invitationName(snapshot.invitations().get(localOffset() + row))),
                    x + 24, y + 147 + row * 20, Math.max(30, frame.width() - 140),
                    -13619152, mouseX, mouseY);
        }
        // The page number comes from pageOffset: offset 6 with 3 rows is page 6 / 3 + 1 = 3.
        VanillaPanels.centered(graphics, font, Component.translatable(
                        "clan_table.braritec_rpg.page",
                        pageOffset / visibleRows() + 1,
                        ClanTablePagination.pages(snapshot.window().invitationsTotal(),
                                visibleRows())),
                width / 2, frame.bottom() - 47, -13619152);
        // A status key ending in ".success" is drawn in a different text colour from other
        // statuses.
        if (!snapshot.statusKey().isEmpty()) {
            VanillaPanels.centered(graphics, font,
                    Component.translatable(snapshot.statusKey()), width / 2, frame.y() + 33,
                    snapshot.statusKey().endsWith(".success")
                            ? -14658270 : -11978727);
        }
    }

    /**
     * Invitation entries are '|'-separated with the player UUID first. A missing separator, an
     * empty first part (separator at 0) or an unparseable UUID yields empty, so cancel sends
     * nothing.
     */
    private static Optional<UUID> invitationTarget(String value) {
        int separator = value.indexOf('|');
        if (separator <= 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(value.substring(0, separator)));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Returns the text between the first and second '|': "id|Alex|1" and "id|Alex" both give
     * "Alex", and text with no '|' is returned whole.
     */
    private static String invitationName(String value) {
        int first = value.indexOf('|');
        int second = value.indexOf('|', first + 1);
        return first < 0 ? value : value.substring(
                first + 1,
                second < 0 ? value.length() : second);
    }

    private static boolean invitationCancelable(String value) {
        return value.endsWith("|1");
    }

    /**
     * Recomputed on every call from the current width and height, so drawing and row counts follow
     * the present screen size.
     */
    private ResponsiveScreenFrame frame() {
        return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
    }
}
