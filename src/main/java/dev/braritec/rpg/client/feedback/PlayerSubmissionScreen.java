/*
 * Lets the player write a free-text feedback message or bug report, carrying balance answers when
 * opened from the balance questionnaire and NONE otherwise. Submitting normalizes and validates
 * the text with OfficialFeedbackPolicy and hands the payload to PlayerFeedbackClient. That class
 * keeps the pending state and later calls accept with the server's result. While waiting, and
 * after an accepted result, the editor and checkbox stay disabled. refreshSubmit recomputes
 * whether submitting is allowed on every edit, tick, submit and response, and init keeps the draft
 * text when the widgets are rebuilt.
 */
package dev.braritec.rpg.client.feedback;

import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.feedback.BalanceFeedbackAnswers;
import dev.braritec.rpg.feedback.OfficialFeedbackPolicy;
import dev.braritec.rpg.feedback.PlayerSubmissionKind;
import dev.braritec.rpg.feedback.PlayerSubmissionPayload;
import dev.braritec.rpg.feedback.PlayerSubmissionResult;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Plain text, human-submitted feedback or bug reports. */
public final class PlayerSubmissionScreen extends Screen {
	private static final int PANEL_WIDTH = 420;
	private static final int PANEL_HEIGHT = 300;

	private final Screen parent;
	private final PlayerSubmissionKind kind;
	private final BalanceFeedbackAnswers balance;
	private MultiLineEditBox messageBox;
	private Checkbox activityCheckbox;
	private Button submitButton;
	/**
	 * The activity checkbox starts selected, and its value survives rebuilds because init reads it
	 * back.
	 */
	private boolean includeActivity = true;
	/**
	 * True only between a successful hand-off to PlayerFeedbackClient and the matching accept
	 * call.
	 */
	private boolean waiting;
	private PlayerSubmissionResult result;
	private final GuiScaleLease canvas = new GuiScaleLease();

	public PlayerSubmissionScreen(Screen parent, PlayerSubmissionKind kind) {
		this(parent, kind, BalanceFeedbackAnswers.NONE);
	}

	public PlayerSubmissionScreen(Screen parent, PlayerSubmissionKind kind,
			BalanceFeedbackAnswers balance) {
		super(Component.translatable(
				"feedback_ui.braritec_rpg.title." + kind.name().toLowerCase(Locale.ROOT)));
		this.parent = parent;
		this.kind = kind;
		this.balance = balance;
	}

	@Override
	protected void init() {
		canvas.fit((w, h) -> w >= PANEL_WIDTH + 16 && h >= PANEL_HEIGHT + 16);
		width = minecraft.getWindow().getGuiScaledWidth();
		height = minecraft.getWindow().getGuiScaledHeight();
		// Init rebuilds every widget, so the text of the previous editor is read before it is
		// replaced and restored below.
		String draft = messageBox == null ? "" : messageBox.getValue();
		ResponsiveScreenFrame frame = frame();
		int innerLeft = frame.x() + 18;
		int innerWidth = frame.width() - 36;
		// Reserves 9 pixels per wrapped line of both notices below a 48-pixel header, matching
		// extractRenderState; two plus three lines give 48 + 45 = 93 pixels, while the text ends
		// at 34 + 18 + 4 + 27 + 4 = 87.
		int editorTop = frame.y() + 48
				+ 9 * (font.split(Component.translatable(
						"feedback_ui.braritec_rpg.identity_notice"), innerWidth).size()
						+ font.split(Component.translatable(
								"feedback_ui.braritec_rpg.privacy_notice"), innerWidth).size());
		// Leaves 90 pixels under the editor for the checkbox, result line and buttons; at frame y
		// 0 with height 300 and editorTop 93, the height is 117, and never below 28.
		int editorHeight = Math.max(28, frame.bottom() - 90 - editorTop);
		messageBox = addRenderableWidget(MultiLineEditBox.builder()
				.setX(innerLeft).setY(editorTop)
				.setPlaceholder(Component.translatable(
						"feedback_ui.braritec_rpg.placeholder." + kind.name().toLowerCase(Locale.ROOT)))
				.build(font, innerWidth, editorHeight, title));
		messageBox.setCharacterLimit(1200);
		messageBox.setLineLimit(14);
		// At this point submitButton is either null or still the previous init's button, so
		// refreshSubmit is called again once the new button exists.
		messageBox.setValueListener(ignored -> refreshSubmit());
		messageBox.setValue(draft);

		activityCheckbox = addRenderableWidget(Checkbox.builder(Component.empty(), font)
				.pos(innerLeft, frame.bottom() - 75)
				.maxWidth(innerWidth)
				.selected(includeActivity)
				.onValueChange((checkbox, selected) -> includeActivity = selected)
				.build());
		activityCheckbox.setMessage(Component.translatable("feedback_ui.braritec_rpg.include_activity"));
		{
			activityCheckbox.setWidth(innerWidth);
			// The checkbox height follows the wrapped label, 9 pixels per line at the width left
			// after the box and a 4-pixel gap; that is the same offset extractRenderState uses to
			// draw the label, and it is never below the box size.
			int wrappedHeight = 9 * font.split(activityCheckbox.getMessage(),
					innerWidth - Checkbox.getBoxSize(font) - 4).size();
			activityCheckbox.setHeight(Math.max(Checkbox.getBoxSize(font), wrappedHeight));
		}

		int buttonWidth = Math.max(80, (innerWidth - 8) / 2);
		submitButton = addRenderableWidget(Button.builder(
				Component.translatable("feedback_ui.braritec_rpg.submit"),
				btn -> submit()).bounds(innerLeft, frame.bottom() - 28, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), btn -> onClose())
				.bounds(innerLeft + buttonWidth + 8, frame.bottom() - 28, buttonWidth, 20).build());
		refreshSubmit();
		// Reapplies the disabled state after a rebuild, since new widgets start active.
		messageBox.active = activityCheckbox.active = !waiting && result != PlayerSubmissionResult.ACCEPTED;
	}

	private void submit() {
		String normalized = OfficialFeedbackPolicy.normalize(messageBox.getValue());
		// Repeats the button's checks so that a click while waiting, on invalid text or with no
		// sendable channel does nothing.
		if (waiting || PlayerFeedbackClient.pendingOnCurrentConnection()
				|| OfficialFeedbackPolicy.validate(normalized) != PlayerSubmissionResult.ACCEPTED
				|| !ClientPlayNetworking.canSend(PlayerSubmissionPayload.TYPE)) {
			return;
		}
		// PlayerFeedbackClient can still refuse, for example when there is no connection, and then
		// the screen stays editable and unchanged.
		if (!PlayerFeedbackClient.submit(this,
				new PlayerSubmissionPayload(kind, normalized, includeActivity, balance))) {
			return;
		}
		waiting = true;
		result = null;
		messageBox.active = false;
		activityCheckbox.active = false;
		refreshSubmit();
	}

	void accept(PlayerSubmissionResult response) {
		// Ignores responses unless this screen is waiting.
		if (!waiting) {
			return;
		}
		waiting = false;
		result = response;
		// Only a rejected result unlocks the inputs for another try; an accepted one keeps them
		// locked, and refreshSubmit keeps the submit button off.
		if (response != PlayerSubmissionResult.ACCEPTED) {
			messageBox.active = true;
			activityCheckbox.active = true;
		}
		refreshSubmit();
	}

	private void refreshSubmit() {
		if (submitButton == null) {
			return;
		}
		String value = messageBox == null ? "" : OfficialFeedbackPolicy.normalize(messageBox.getValue());
		// Submitting requires that nothing is waiting or pending on this connection, that no
		// accepted result exists yet, that the normalized text passes validation and that the
		// payload type can be sent.
		submitButton.active = !waiting && !PlayerFeedbackClient.pendingOnCurrentConnection()
				&& result != PlayerSubmissionResult.ACCEPTED
				&& OfficialFeedbackPolicy.validate(value) == PlayerSubmissionResult.ACCEPTED
				&& ClientPlayNetworking.canSend(PlayerSubmissionPayload.TYPE);
		submitButton.setMessage(Component.translatable(waiting ? "feedback_ui.braritec_rpg.sending"
				: "feedback_ui.braritec_rpg.submit"));
	}

	@Override
	public void onClose() {
		minecraft.setScreenAndShow(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void tick() {
		// Keeps the submit button in step with the connection and pending state.
		refreshSubmit();
	}

	@Override
	public void removed() {
		canvas.release();
		super.removed();
	}

	@Override
	public Component getNarrationMessage() {
		return title.copy()
				.append(". ").append(Component.translatable("feedback_ui.braritec_rpg.identity_notice"))
				.append(". ").append(Component.translatable("feedback_ui.braritec_rpg.privacy_notice"))
				.append(". ").append(Component.translatable(result != null
						? "feedback_ui.braritec_rpg.result." + result.name().toLowerCase(Locale.ROOT)
						: PlayerFeedbackClient.pendingOnCurrentConnection()
								? "feedback_ui.braritec_rpg.sending" : "feedback_ui.braritec_rpg.submit"));
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		extractTransparentBackground(g);
		ResponsiveScreenFrame frame = frame();
		VanillaPanels.panel(g, frame.x(), frame.y(), frame.width(), frame.height());
		g.horizontalLine(frame.x() + 12, frame.right() - 13, frame.y() + 27, 0xFF55_5555);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		ResponsiveScreenFrame frame = frame();
		VanillaPanels.centered(g, font, title, width / 2, frame.y() + 10, 0xFF30_3030);
		int lineY = frame.y() + 34;
		// Each notice advances 9 pixels per wrapped line plus 4 after it, which the editorTop
		// calculation in init relies on.
		for (String key : new String[]{"identity_notice", "privacy_notice"}) {
			for (FormattedCharSequence line : font.split(
					Component.translatable("feedback_ui.braritec_rpg." + key), frame.width() - 36)) {
				g.text(font, line, frame.x() + 18, lineY, 0xFF30_3030, false);
				lineY += 9;
			}
			lineY += 4;
		}
		int consentY = activityCheckbox.getY();
		int consentX = activityCheckbox.getX() + Checkbox.getBoxSize(font) + 4;
		// The checkbox label is drawn here, wrapped to the width between the box and the panel's
		// inner right edge.
		for (FormattedCharSequence line : font.split(activityCheckbox.getMessage(), frame.right() - 18 - consentX)) {
			g.text(font, line, consentX, consentY, 0xFF30_3030, false);
			consentY += 9;
		}
		// Only one status line is shown: a result takes precedence over an unsendable channel,
		// which takes precedence over a pending send.
		if (result != null) {
			VanillaPanels.centered(g, font, Component.translatable(
					"feedback_ui.braritec_rpg.result." + result.name().toLowerCase(Locale.ROOT)),
					width / 2, frame.bottom() - 49, result == PlayerSubmissionResult.ACCEPTED
							? 0xFF20_5522 : 0xFF8A_2020);
		} else if (!ClientPlayNetworking.canSend(PlayerSubmissionPayload.TYPE)) {
			VanillaPanels.centered(g, font, Component.translatable(
					"feedback_ui.braritec_rpg.official_only"), width / 2, frame.bottom() - 49, 0xFF8A_2020);
		} else if (PlayerFeedbackClient.pendingOnCurrentConnection()) {
			VanillaPanels.fitted(g, font, Component.translatable(
					"feedback_ui.braritec_rpg.sending"), frame.x() + 18, frame.bottom() - 49,
					frame.width() - 36, 0xFF50_5050, mouseX, mouseY);
		}
	}

	private ResponsiveScreenFrame frame() {
		return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
	}
}
