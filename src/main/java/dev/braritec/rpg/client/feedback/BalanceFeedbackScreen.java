/*
 * Collects a balance questionnaire made of a topic, four ratings from 1 to 5 and a yes/no concern
 * flag, one button each, where every click advances a value and relabels all buttons. The values
 * live in fields that init never resets, so they survive widget rebuilds. Continue packs them into
 * BalanceFeedbackAnswers and opens PlayerSubmissionScreen with this screen as its parent, so
 * cancelling there returns here with the same answers. All layout and drawing use a frame fitted
 * to the fixed panel size.
 */
package dev.braritec.rpg.client.feedback;

import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.feedback.BalanceFeedbackAnswers;
import dev.braritec.rpg.feedback.BalanceFeedbackTopic;
import dev.braritec.rpg.feedback.PlayerSubmissionKind;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Balance questionnaire whose answers are handed on to the submission screen. */
public final class BalanceFeedbackScreen extends Screen {
	private static final int PANEL_WIDTH = 430;
	private static final int PANEL_HEIGHT = 242;

	private final Screen parent;
	/**
	 * Every rating starts at 3 and the flag starts false until the player clicks.
	 */
	private BalanceFeedbackTopic topic = BalanceFeedbackTopic.OVERALL;
	private int difficulty = 3;
	private int fatigue = 3;
	private int rewards = 3;
	private int progressionPace = 3;
	private boolean exploitConcern;
	private Button topicButton;
	private Button difficultyButton;
	private Button fatigueButton;
	private Button rewardsButton;
	private Button paceButton;
	private Button exploitButton;
	private final GuiScaleLease canvas = new GuiScaleLease();

	public BalanceFeedbackScreen(Screen parent) {
		super(Component.translatable("feedback_ui.braritec_rpg.title.balance"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The predicate passed to canvas.fit accepts a scaled size with at least 16 pixels to
		// spare around the panel; width and height are then reread from the window, so the frame
		// below uses the current scaled size rather than the values init was called with.
		canvas.fit((w, h) -> w >= PANEL_WIDTH + 16 && h >= PANEL_HEIGHT + 16);
		width = minecraft.getWindow().getGuiScaledWidth();
		height = minecraft.getWindow().getGuiScaledHeight();
		ResponsiveScreenFrame frame = frame();
		int left = frame.x() + 18;
		int innerWidth = frame.width() - 36;
		int gap = 6;
		// With a full 430-wide frame, innerWidth is 394 and each half is (394 - 6) / 2 = 194, so
		// two halves plus the gap fill the row; 80 is the minimum width.
		int half = Math.max(80, (innerWidth - gap) / 2);

		topicButton = addRenderableWidget(Button.builder(Component.empty(), ignored -> {
			BalanceFeedbackTopic[] topics = BalanceFeedbackTopic.values();
			// Advances to the next topic in declaration order and wraps from the last back to the
			// first.
			topic = topics[(topic.ordinal() + 1) % topics.length];
			refreshLabels();
		}).bounds(left, frame.y() + 53, innerWidth, 20).build());

		// Ratings form a two-by-two grid, with difficulty and fatigue in the first row and rewards
		// and pace in the second, offset by half plus the gap.
		difficultyButton = ratingButton(left, frame.y() + 79, half, () -> difficulty = next(difficulty));
		fatigueButton = ratingButton(left + half + gap, frame.y() + 79, half, () -> fatigue = next(fatigue));
		rewardsButton = ratingButton(left, frame.y() + 105, half, () -> rewards = next(rewards));
		paceButton = ratingButton(left + half + gap, frame.y() + 105, half, () -> progressionPace = next(progressionPace));
		exploitButton = addRenderableWidget(Button.builder(Component.empty(), ignored -> {
			exploitConcern = !exploitConcern;
			refreshLabels();
		}).bounds(left, frame.y() + 131, innerWidth, 20).build());

		int actionWidth = Math.max(80, (innerWidth - gap) / 2);
		addRenderableWidget(Button.builder(Component.translatable("feedback_ui.braritec_rpg.continue"),
				ignored -> minecraft.setScreenAndShow(new PlayerSubmissionScreen(this, PlayerSubmissionKind.BALANCE,
						answers()))).bounds(left, frame.bottom() - 28, actionWidth, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> onClose())
				.bounds(left + actionWidth + gap, frame.bottom() - 28, actionWidth, 20).build());
		refreshLabels();
	}

	/**
	 * Builds a 20-high button whose click runs the given update and then refreshes every label, so
	 * a rating change is visible at once.
	 */
	private Button ratingButton(int x, int y, int width, Runnable update) {
		return addRenderableWidget(Button.builder(Component.empty(), ignored -> {
			update.run();
			refreshLabels();
		}).bounds(x, y, width, 20).build());
	}

	private void refreshLabels() {
		// All buttons are assigned together in init, so checking topicButton alone tells whether
		// they exist yet.
		if (topicButton == null) {
			return;
		}
		// The topic key comes from the enum name lowercased with Locale.ROOT, so it does not
		// change with the default locale.
		topicButton.setMessage(Component.translatable("feedback_ui.braritec_rpg.balance.topic",
				Component.translatable("feedback_ui.braritec_rpg.balance.topic."
						+ topic.name().toLowerCase(Locale.ROOT))));
		difficultyButton.setMessage(rating("difficulty", difficulty));
		fatigueButton.setMessage(rating("fatigue", fatigue));
		rewardsButton.setMessage(rating("rewards", rewards));
		paceButton.setMessage(rating("pace", progressionPace));
		exploitButton.setMessage(Component.translatable("feedback_ui.braritec_rpg.balance.exploit",
				Component.translatable(exploitConcern ? "gui.yes" : "gui.no")));
	}

	/**
	 * Nests a per-value key inside the dimension's label key; for example, "fatigue" with value 4
	 * puts "...balance.fatigue.4" inside "...balance.fatigue".
	 */
	private static Component rating(String dimension, int value) {
		return Component.translatable("feedback_ui.braritec_rpg.balance." + dimension,
				Component.translatable("feedback_ui.braritec_rpg.balance." + dimension + "." + value));
	}

	private BalanceFeedbackAnswers answers() {
		return new BalanceFeedbackAnswers(topic, difficulty, fatigue, rewards, progressionPace, exploitConcern);
	}

	/**
	 * Cycles 1→2→3→4→5→1; any value of 5 or more also wraps to 1.
	 */
	private static int next(int value) {
		return value >= 5 ? 1 : value + 1;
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
	public void removed() {
		// The canvas obtained in init is released when the screen is removed, before the base
		// class cleanup.
		canvas.release();
		super.removed();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		extractTransparentBackground(graphics);
		ResponsiveScreenFrame frame = frame();
		VanillaPanels.panel(graphics, frame.x(), frame.y(), frame.width(), frame.height());
		graphics.horizontalLine(frame.x() + 12, frame.right() - 13, frame.y() + 31, 0xFF55_5555);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		ResponsiveScreenFrame frame = frame();
		VanillaPanels.centered(graphics, font, title, width / 2, frame.y() + 11, 0xFF49_3819);
		VanillaPanels.centered(graphics, font, Component.translatable(
				"feedback_ui.braritec_rpg.balance.stage_notice"), width / 2, frame.y() + 37, 0xFF50_5050);
		VanillaPanels.centered(graphics, font, Component.translatable(
				"feedback_ui.braritec_rpg.balance.scale_notice"), width / 2, frame.y() + 160, 0xFF50_5050);
	}

	/**
	 * Recomputed from the current width and height on every call, so init, background and render
	 * always agree on the panel position.
	 */
	private ResponsiveScreenFrame frame() {
		return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
	}
}
