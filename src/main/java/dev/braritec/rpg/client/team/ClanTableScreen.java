/*
 * Shows a clan table's state from a server snapshot and turns clicks into clan requests that carry
 * the table position, an action, a trimmed text value and a paging cursor. A snapshot holds only a
 * window of rows, so `pageOffset` is an absolute row index, `localOffset()` maps it into the
 * loaded lists, and paging past the loaded window asks for a refresh. `init` builds every widget
 * once per layout and `refreshWidgets` then toggles visibility, labels and enabled states from the
 * snapshot, so it must run after every snapshot, page or confirmation change. Leadership transfer
 * and dissolving both need a second click before anything is sent.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Compact clan command surface for a clan table. */
public final class ClanTableScreen extends Screen implements ClanTableView {
  private static final int PANEL_WIDTH = 380;
  private static final int PANEL_HEIGHT = 320;
  private static final int VISIBLE_ROWS = 5;

  /**
   * Replaced by each accepted snapshot; every widget state and every outgoing cursor is derived
   * from it.
   */
  private ClanTableSnapshot snapshot;
  private final Consumer<ClanTableRequestPayload> requestSender;
  /**
   * Absolute index of the first shown row, counted over members when the player is in a clan and
   * over invitations otherwise.
   */
  private int pageOffset;
  private Button previousPage;
  private Button nextPage;
  private EditBox nameBox;
  private EditBox inviteBox;
  private Button createButton;
  private Button inviteButton;
  private Button colorButton;
  private Button settingsButton;
  private Button leaveButton;
  private Button dissolveButton;
  private final Button[] rowButtons = new Button[VISIBLE_ROWS];
  private final Button[] transferButtons = new Button[VISIBLE_ROWS];
  /**
   * True after one click on dissolve; the next click sends the request, and a new snapshot clears
   * it.
   */
  private boolean dissolveArmed;
  /**
   * Local row index armed for leadership transfer, or -1 when none is armed; paging and new
   * snapshots reset it.
   */
  private int transferArmedRow = -1;
  private final GuiScaleLease canvas = new GuiScaleLease();

  public ClanTableScreen(
      final ClanTableSnapshot snapshot, final Consumer<ClanTableRequestPayload> requestSender) {
    super(Component.translatable("clan_table.braritec_rpg.title"));
    this.snapshot = snapshot;
    // Starts paging where the server's window begins for whichever list this player sees.
    this.pageOffset =
        snapshot.member()
            ? snapshot.window().offset().members()
            : snapshot.window().offset().invitations();
    this.requestSender = Objects.requireNonNull(requestSender);
  }

  @Override
  public void accept(final ClanTableSnapshot updated) {
    // Snapshots for another table position are dropped, so one open screen never shows a different
    // table's data.
    if (!this.snapshot.tablePos().equals(updated.tablePos())) return;
    // Joining or leaving a clan switches between the member and invitation lists, so the old
    // offset means nothing and paging restarts at zero.
    if (this.snapshot.member() != updated.member()) pageOffset = 0;
    this.snapshot = updated;
    // Pending two-click confirmations are cancelled because the rows they pointed at may have
    // moved.
    this.dissolveArmed = false;
    this.transferArmedRow = -1;
    refreshWidgets();
  }

  @Override
  protected void init() {
    // `init` runs again on resize, which replaces every widget, so typed text is saved here and
    // restored into the new boxes.
    String nameDraft = nameBox == null ? "" : nameBox.getValue();
    String inviteDraft = inviteBox == null ? "" : inviteBox.getValue();
    // The lease is given a test that accepts a scaled size only when the 380x320 panel fits with
    // 16 pixels spare.
    canvas.fit(
        (width, height) -> width >= PANEL_WIDTH + 16 && height >= PANEL_HEIGHT + 16);
    // Width and height are reread from the window after `fit`, so the frame below is laid out from
    // the current scaled size.
    this.width = minecraft.getWindow().getGuiScaledWidth();
    this.height = minecraft.getWindow().getGuiScaledHeight();
    ResponsiveScreenFrame frame = frame();
    int left = frame.x();
    int top = frame.y();
    // Fields take half the frame less 34 pixels but never under 116; a 380 wide frame gives 156.
    int fieldWidth = Math.max(116, frame.width() / 2 - 34);
    // The name box and invite box share the same bounds, as do the create and invite buttons;
    // `refreshWidgets` shows only one of each pair, depending on membership.
    nameBox =
        addRenderableWidget(
            new EditBox(
                font,
                left + 18,
                top + 80,
                fieldWidth,
                20,
                Component.translatable("clan_table.braritec_rpg.name")));
    nameBox.setMaxLength(16);
    nameBox.setHint(Component.translatable("clan_table.braritec_rpg.name.hint"));
    nameBox.setValue(nameDraft);
    createButton =
        addRenderableWidget(
            Button.builder(
                    Component.translatable("clan_table.braritec_rpg.create"),
                    ignored -> request(ClanTableAction.CREATE, nameBox.getValue()))
                .bounds(left + 24 + fieldWidth, top + 80, 88, 20)
                .build());
    inviteBox =
        addRenderableWidget(
            new EditBox(
                font,
                left + 18,
                top + 80,
                fieldWidth,
                20,
                Component.translatable("clan_table.braritec_rpg.invite")));
    inviteBox.setMaxLength(16);
    inviteBox.setHint(Component.translatable("clan_table.braritec_rpg.player.hint"));
    inviteBox.setValue(inviteDraft);
    inviteButton =
        addRenderableWidget(
            Button.builder(
                    Component.translatable("clan_table.braritec_rpg.invite"),
                    ignored -> request(ClanTableAction.INVITE, inviteBox.getValue()))
                .bounds(left + 24 + fieldWidth, top + 80, 88, 20)
                .build());
    colorButton =
        addRenderableWidget(
            Button.builder(Component.empty(), ignored -> cycleColor())
                .bounds(frame.right() - 132, top + 35, 114, 20)
                .build());
    // Settings opens a separate screen that gets the current snapshot and the same sender.
    settingsButton =
        addRenderableWidget(
            Button.builder(
                    Component.translatable("clan_table.braritec_rpg.settings"),
                    ignored ->
                        minecraft.setScreenAndShow(
                            new ClanTableSettingsScreen(snapshot, requestSender)))
                .bounds(frame.right() - 218, top + 35, 80, 20)
                .build());
    addRenderableWidget(
        Button.builder(
                Component.translatable("clan_table.braritec_rpg.refresh"),
                ignored -> request(ClanTableAction.REFRESH, ""))
            .bounds(left + 18, top + 35, 64, 20)
            .build());
    // Each row gets an action button (accept or kick) and a transfer button. Their handlers add
    // `localOffset()` when clicked, so after paging they act on the row now shown without being
    // rebuilt.
    for (int row = 0; row < VISIBLE_ROWS; row++) {
      final int index = row;
      rowButtons[row] =
          addRenderableWidget(
              Button.builder(
                      Component.empty(), ignored -> rowAction(localOffset() + index))
                  .bounds(frame.right() - 104, top + 125 + row * 22, 86, 18)
                  .build());
      transferButtons[row] =
          addRenderableWidget(
              Button.builder(
                      Component.translatable("clan_table.braritec_rpg.transfer"),
                      ignored -> transfer(localOffset() + index))
                  .bounds(frame.right() - 176, top + 125 + row * 22, 66, 18)
                  .build());
    }
    MutableComponent previousLabel =
        Component.translatable("progress.braritec_rpg.details.previous");
    MutableComponent nextLabel = Component.translatable("progress.braritec_rpg.details.next");
    int previousWidth = Math.max(70, font.width(previousLabel) + 12);
    int nextWidth = Math.max(70, font.width(nextLabel) + 12);
    previousPage =
        addRenderableWidget(
            Button.builder(previousLabel, ignored -> page(-1))
                .bounds(left + 18, frame.bottom() - 75, previousWidth, 20)
                .build());
    nextPage =
        addRenderableWidget(
            Button.builder(nextLabel, ignored -> page(1))
                .bounds(frame.right() - 18 - nextWidth, frame.bottom() - 75, nextWidth, 20)
                .build());
    // Leave and dissolve share a slot; the owner sees dissolve and other members see leave.
    leaveButton =
        addRenderableWidget(
            Button.builder(
                    Component.translatable("clan_table.braritec_rpg.leave"),
                    ignored -> request(ClanTableAction.LEAVE, ""))
                .bounds(left + 18, frame.bottom() - 48, 108, 20)
                .build());
    dissolveButton =
        addRenderableWidget(
            Button.builder(
                    Component.translatable("clan_table.braritec_rpg.dissolve"),
                    ignored -> dissolve())
                .bounds(left + 18, frame.bottom() - 48, 126, 20)
                .build());
    addRenderableWidget(
        Button.builder(Component.translatable("gui.done"), ignored -> onClose())
            .bounds(frame.right() - 112, frame.bottom() - 48, 94, 20)
            .build());
    // Typing re-runs `refreshWidgets` so the create and invite buttons enable or disable as the
    // text changes.
    nameBox.setResponder(ignored -> refreshWidgets());
    inviteBox.setResponder(ignored -> refreshWidgets());
    refreshWidgets();
  }

  /**
   * Receives a local index into the loaded list. Outside a clan it accepts the invitation at that
   * index. Inside, only the owner can kick, and only rows whose id parses as a UUID send anything.
   */
  private void rowAction(final int row) {
    if (!snapshot.member()) {
      if (row >= 0 && row < snapshot.invitations().size())
        request(ClanTableAction.ACCEPT, snapshot.invitations().get(row));
      return;
    }
    if (snapshot.owner() && row >= 0 && row < snapshot.members().size()) {
      memberId(snapshot.members().get(row))
          .ifPresent(id -> request(ClanTableAction.KICK, id.toString()));
    }
  }

  /**
   * Two-click flow: a first click, or a click on a different row, only arms that row and relabels
   * it; a second click on the armed row sends the transfer. The owner's own row is ignored.
   */
  private void transfer(final int row) {
    if (!snapshot.owner() || row < 0 || row >= snapshot.members().size()) return;
    if (memberOwner(snapshot.members().get(row))) return;
    if (transferArmedRow != row) {
      transferArmedRow = row;
      refreshWidgets();
      return;
    }
    memberId(snapshot.members().get(row))
        .ifPresent(
            id -> request(ClanTableAction.TRANSFER_LEADERSHIP, id.toString()));
  }

  /**
   * Steps to the next color in declaration order and wraps from the last to the first. An unknown
   * color name counts as WHITE. Only the request is sent; the label changes when the server's
   * snapshot arrives.
   */
  private void cycleColor() {
    RpgTeamColor[] colors = RpgTeamColor.values();
    RpgTeamColor current =
        RpgTeamColor.fromId(snapshot.colorName()).orElse(RpgTeamColor.WHITE);
    RpgTeamColor next = colors[(current.ordinal() + 1) % colors.length];
    request(ClanTableAction.SET_COLOR, next.id());
  }

  private void dissolve() {
    if (!dissolveArmed) {
      dissolveArmed = true;
      dissolveButton.setMessage(
          Component.translatable("clan_table.braritec_rpg.dissolve.confirm"));
      return;
    }
    request(ClanTableAction.DISSOLVE, "");
  }

  /**
   * The cursor keeps the snapshot's window offsets but puts `pageOffset` in place of the list
   * being viewed: members for a clan member, invitations otherwise. The online offset always
   * passes through unchanged.
   */
  private void request(final ClanTableAction action, final String value) {
    requestSender.accept(
        new ClanTableRequestPayload(
            snapshot.tablePos(),
            action,
            value.trim(),
            new ClanTableCursor(
                snapshot.member() ? pageOffset : snapshot.window().offset().members(),
                snapshot.member()
                    ? snapshot.window().offset().invitations()
                    : pageOffset,
                snapshot.window().offset().online())));
  }

  /**
   * Can be called from `accept` before `init` has built any widgets; the null check on the name
   * box skips that case.
   */
  private void refreshWidgets() {
    if (nameBox == null) return;
    final boolean member = snapshot.member();
    // The offset is passed back through `ClanTablePagination` each time, since a new snapshot may
    // have fewer rows than before.
    pageOffset = ClanTablePagination.offset(pageOffset, rowCount(), visibleRows());
    previousPage.active = pageOffset > 0;
    nextPage.active = pageOffset + visibleRows() < rowCount();
    nameBox.visible = !member;
    nameBox.setEditable(!member);
    createButton.visible = !member;
    // A clan name needs at least 3 non-blank characters after trimming; the box itself caps input
    // at 16.
    createButton.active = !member && nameBox.getValue().trim().length() >= 3;
    inviteBox.visible = member;
    inviteBox.setEditable(member);
    // When players are online, the first name in that list becomes the invite box hint.
    inviteBox.setHint(
        snapshot.onlinePlayers().isEmpty()
            ? Component.translatable("clan_table.braritec_rpg.player.hint")
            : Component.literal(snapshot.onlinePlayers().getFirst()));
    inviteButton.visible = member;
    inviteButton.active = member && !inviteBox.getValue().isBlank();
    colorButton.visible = snapshot.owner();
    colorButton.active = snapshot.owner();
    colorButton.setMessage(
        Component.translatable(
            "clan_table.braritec_rpg.color",
            Component.translatable(
                RpgTeamColor.fromId(snapshot.colorName())
                    .orElse(RpgTeamColor.WHITE)
                    .translationKey())));
    settingsButton.visible = member;
    settingsButton.active = member;
    leaveButton.visible = member && !snapshot.owner();
    leaveButton.active = leaveButton.visible;
    dissolveButton.visible = snapshot.owner();
    dissolveButton.active = dissolveButton.visible;
    // The confirm label set by `dissolve` stays in place while armed; otherwise the normal label
    // is put back.
    if (!dissolveArmed)
      dissolveButton.setMessage(
          Component.translatable("clan_table.braritec_rpg.dissolve"));
    for (int row = 0; row < VISIBLE_ROWS; row++) {
      // `index` is a position in the loaded list, not an absolute row. With page offset 10 and
      // window offset 5, row 0 maps to index 5.
      int index = localOffset() + row;
      Button button = rowButtons[row];
      if (!member) {
        button.visible = row < visibleRows() && index >= 0 && index < snapshot.invitations().size();
        button.active = button.visible;
        button.setMessage(Component.translatable("clan_table.braritec_rpg.accept"));
      } else {
        // Kick is offered only to the owner, only for rows that are both on screen and loaded, and
        // never for the owner's own row.
        boolean canKick =
            snapshot.owner()
                && row < visibleRows()
                && index >= 0
                && index < snapshot.members().size()
                && !memberOwner(snapshot.members().get(index));
        button.visible = canKick;
        button.active = canKick;
        button.setMessage(Component.translatable("clan_table.braritec_rpg.kick"));
      }
      Button transfer = transferButtons[row];
      boolean canTransfer =
          member
              && snapshot.owner()
              && row < visibleRows()
              && index >= 0
              && index < snapshot.members().size()
              && !memberOwner(snapshot.members().get(index));
      transfer.visible = canTransfer;
      transfer.active = canTransfer;
      // `transferArmedRow` holds a local index, so it is compared with `index` and not with `row`.
      transfer.setMessage(
          Component.translatable(
              transferArmedRow == index
                  ? "clan_table.braritec_rpg.confirm"
                  : "clan_table.braritec_rpg.transfer"));
      // Tooltips are only rebuilt for loaded rows. They append the target name to the message set
      // just above, so they show the current label.
      if (index >= 0 && index < loadedRows()) {
        String target =
            member
                ? memberName(snapshot.members().get(index))
                : snapshot.invitations().get(index);
        button.setTooltip(
            Tooltip.create(button.getMessage().copy().append(" · ").append(target)));
        transfer.setTooltip(
            Tooltip.create(transfer.getMessage().copy().append(" · ").append(target)));
      }
    }
  }

  /**
   * Total rows in the list being viewed on the server side, not only the loaded ones; page counts
   * and the next button use it.
   */
  private int rowCount() {
    return snapshot.member() ? snapshot.window().membersTotal() : snapshot.window().invitationsTotal();
  }

  /**
   * Absolute index of the first loaded row in the viewed list.
   */
  private int windowOffset() {
    return snapshot.member() ? snapshot.window().offset().members() : snapshot.window().offset().invitations();
  }

  /**
   * Negative when the page starts before the loaded window; rendering then draws no rows until a
   * refresh arrives.
   */
  private int localOffset() {
    return pageOffset - windowOffset();
  }

  private int loadedRows() {
    return snapshot.member() ? snapshot.members().size() : snapshot.invitations().size();
  }

  /**
   * Rows that fit below the list header, 22 pixels each and clamped to 1..5. A 320 high frame
   * gives (320-208)/22 = 5, and a 250 high frame gives 1.
   */
  private int visibleRows() {
    return Math.max(1, Math.min(VISIBLE_ROWS, (frame().height() - 208) / 22));
  }

  /**
   * Moves one page of `visibleRows()` in the given direction and cancels any armed transfer. If
   * the new page starts outside the loaded rows, it asks the server for a refresh using the new
   * offset.
   */
  private void page(final int direction) {
    pageOffset =
        ClanTablePagination.offset(
            pageOffset + direction * visibleRows(), rowCount(), visibleRows());
    transferArmedRow = -1;
    if (localOffset() < 0 || localOffset() >= loadedRows())
      request(ClanTableAction.REFRESH, "");
    refreshWidgets();
  }

  /**
   * The game keeps running while this screen is open.
   */
  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /**
   * Releases the scale lease taken in `init` when the screen closes.
   */
  @Override
  public void removed() {
    canvas.release();
    super.removed();
  }

  /**
   * Narration repeats the title, the team status and the same page text drawn on screen.
   */
  @Override
  public Component getNarrationMessage() {
    return title.copy()
        .append(". ")
        .append(
            Component.translatable(
                snapshot.member()
                    ? "clan_table.braritec_rpg.team"
                    : "clan_table.braritec_rpg.no_team",
                snapshot.teamName()))
        .append(". ")
        .append(
            Component.translatable(
                "clan_table.braritec_rpg.page",
                pageOffset / visibleRows() + 1,
                ClanTablePagination.pages(rowCount(), visibleRows())));
  }

  /**
   * Draws the panel and a divider under the title, 29 pixels below the frame top.
   */
  @Override
  public void extractBackground(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    extractTransparentBackground(graphics);
    ResponsiveScreenFrame frame = frame();
    VanillaPanels.panel(graphics, frame.x(), frame.y(), frame.width(), frame.height());
    graphics.horizontalLine(
        frame.x() + 10, frame.right() - 11, frame.y() + 29, 0xFF555555);
  }

  @Override
  public void extractRenderState(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    ResponsiveScreenFrame frame = frame();
    int left = frame.x();
    int top = frame.y();
    VanillaPanels.fitted(
        graphics, font, title, left + 18, top + 13, frame.width() - 36, 0xFF493819, mouseX, mouseY);
    // Members are listed with the owner marked by a star and a darker color. The loop stops at the
    // first row not present in the loaded list.
    if (snapshot.member()) {
      VanillaPanels.fitted(
          graphics,
          font,
          Component.translatable("clan_table.braritec_rpg.team", snapshot.teamName()),
          left + 18,
          top + 62,
          frame.width() - 36,
          0xFF303030,
          mouseX,
          mouseY);
      graphics.text(
          font,
          Component.translatable("clan_table.braritec_rpg.members"),
          left + 18,
          top + 112,
          0xFF493819,
          false);
      for (int row = 0;
          row < visibleRows() && localOffset() >= 0 && localOffset() + row < snapshot.members().size();
          row++) {
        String encoded = snapshot.members().get(localOffset() + row);
        VanillaPanels.fitted(
            graphics,
            font,
            Component.literal(memberName(encoded) + (memberOwner(encoded) ? " ★" : "")),
            left + 24,
            top + 130 + row * 22,
            Math.max(30, frame.width() - 208),
            memberOwner(encoded) ? 0xFF493819 : 0xFF303030,
            mouseX,
            mouseY);
      }
    } else {
      graphics.text(
          font,
          Component.translatable("clan_table.braritec_rpg.no_team"),
          left + 18,
          top + 62,
          0xFF303030,
          false);
      graphics.text(
          font,
          Component.translatable("clan_table.braritec_rpg.invitations"),
          left + 18,
          top + 112,
          0xFF493819,
          false);
      if (snapshot.invitations().isEmpty())
        graphics.text(
            font,
            Component.translatable("clan_table.braritec_rpg.invitations.none"),
            left + 24,
            top + 130,
            0xFF505050,
            false);
      for (int row = 0;
          row < visibleRows()
              && localOffset() >= 0
              && localOffset() + row < snapshot.invitations().size();
          row++) {
        VanillaPanels.fitted(
            graphics,
            font,
            Component.literal(snapshot.invitations().get(localOffset() + row)),
            left + 24,
            top + 130 + row * 22,
            Math.max(30, frame.width() - 140),
            0xFF303030,
            mouseX,
            mouseY);
      }
    }
    // The page number is the absolute offset divided by the page size, plus one. Offset 10 with 5
    // rows shows page 3.
    VanillaPanels.centered(
        graphics,
        font,
        Component.translatable(
            "clan_table.braritec_rpg.page",
            pageOffset / visibleRows() + 1,
            ClanTablePagination.pages(rowCount(), visibleRows())),
        width / 2,
        frame.bottom() - 69,
        0xFF303030);
    // Status keys ending in ".success" are drawn in green; every other status uses the title
    // color.
    if (!snapshot.statusKey().isEmpty())
      VanillaPanels.centered(
          graphics,
          font,
          Component.translatable(snapshot.statusKey()),
          width / 2,
          frame.bottom() - 17,
          snapshot.statusKey().endsWith(".success") ? 0xFF205522 : 0xFF493819);
  }

  /**
   * Members arrive as "id|name|flag" strings. The id is the text before the first '|' and is
   * returned only if it parses as a UUID. "id|Alex|1" gives empty because "id" does not parse.
   */
  private static Optional<UUID> memberId(final String encoded) {
    int separator = encoded.indexOf('|');
    if (separator <= 0) return Optional.empty();
    try {
      return Optional.of(UUID.fromString(encoded.substring(0, separator)));
    } catch (IllegalArgumentException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Takes the text between the first and second '|', or to the end when there is no second one.
   * With no '|' at all, the whole string is the name, so "id|Alex|1" gives "Alex".
   */
  private static String memberName(final String encoded) {
    int first = encoded.indexOf('|');
    int second = encoded.indexOf('|', first + 1);
    return first < 0 ? encoded : encoded.substring(first + 1, second < 0 ? encoded.length() : second);
  }

  /**
   * A row is the owner's exactly when its text ends in "|1".
   */
  private static boolean memberOwner(final String encoded) {
    return encoded.endsWith("|1");
  }

  /**
   * Recomputed from the current width and height on every call, so it always follows the latest
   * layout.
   */
  private ResponsiveScreenFrame frame() {
    return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
  }
}
