/*
 * Shows a masked code prompt for one door and sends an attempt built from the door position and
 * the typed digits. The field accepts at most four characters and strips anything that is not a
 * digit. Unlock is enabled only while the snapshot is not in a block period and BeaconCodeRules
 * accepts the value. A new snapshot can arrive through accept, which clears the input. tick
 * re-runs refresh every frame, so the controls unlock on their own once the block time passes.
 */
package dev.braritec.rpg.client.territory;

import dev.braritec.rpg.client.ui.PinEditBox;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.territory.BeaconCodeRules;
import dev.braritec.rpg.territory.DoorCodeLockAttemptPayload;
import dev.braritec.rpg.territory.DoorCodeLockPromptPayload;
import dev.braritec.rpg.ui.ResponsiveScreenFrame;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**Code prompt for a locked door: the input is masked and only codes accepted by BeaconCodeRules are submitted.*/
public final class DoorCodeLockScreen extends Screen {
	private static final int PANEL_WIDTH = 264;
	private static final int PANEL_HEIGHT = 142;

	/**
	 * Taken once from the first snapshot; accept swaps the snapshot but never this, so every
	 * attempt from this screen targets the same door.
	 */
	private final BlockPos doorPos;
	private DoorCodeLockPromptPayload snapshot;
	private EditBox code;
	private Button unlock;
	/**
	 * True while the responder rewrites the field, so the responder call fired by that nested
	 * setValue skips the strip step and only refreshes.
	 */
	private boolean normalizing;

	DoorCodeLockScreen(DoorCodeLockPromptPayload snapshot) {
		super(Component.translatable("code_lock.braritec_rpg.screen.title"));
		this.doorPos = snapshot.doorPos();
		this.snapshot = snapshot;
	}

	BlockPos doorPos() {
		return doorPos;
	}

	/**
	 * May run before init has created the widgets, hence the null check; refresh then returns
	 * early and init applies the new snapshot later.
	 */
	void accept(DoorCodeLockPromptPayload payload) {
		snapshot = payload;
		if (code != null) code.setValue("");
		refresh();
	}

	@Override
	protected void init() {
		ResponsiveScreenFrame frame = frame();
		int left = frame.x();
		int top = frame.y();
		code = addRenderableWidget(new PinEditBox(font, left + 22, top + 53,
				frame.width() - 44, 20, Component.translatable("code_lock.braritec_rpg.screen.code")));
		code.setMaxLength(4);
		code.setCentered(true);
		code.setHint(Component.literal("••••"));
		// Draws one bullet per stored character whatever its content, so digits never appear on
		// screen.
		code.addFormatter((value, cursor) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
		code.setResponder(value -> {
			if (!normalizing) {
				// Removes every non-digit character, for example "1a2" becomes "12", and writes
				// the cleaned value back only when something was removed.
				String digits = value.replaceAll("[^0-9]", "");
				if (!digits.equals(value)) {
					normalizing = true;
					code.setValue(digits);
					normalizing = false;
				}
			}
			refresh();
		});

		unlock = addRenderableWidget(Button.builder(Component.translatable("code_lock.braritec_rpg.screen.unlock"),
				button -> submit()).bounds(left + 22, top + 82, 106, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
				button -> onClose()).bounds(frame.right() - 128, top + 82, 106, 20).build());
		setInitialFocus(code);
		refresh();
	}

	private void submit() {
		// Re-checks the rule here because submit can be reached independently of the button's
		// active state.
		if (code == null || !BeaconCodeRules.validCode(code.getValue())) return;
		DoorCodeLockClient.attempt(new DoorCodeLockAttemptPayload(doorPos, code.getValue()));
		// Clears the field right after sending, so the code does not stay in the box while the
		// next snapshot is awaited.
		code.setValue("");
	}

	private void refresh() {
		if (code == null || unlock == null) return;
		// Compares the payload's wall-clock deadline with the local clock, so this depends on both
		// clocks roughly agreeing.
		boolean blocked = snapshot.blockedUntilMillis() > System.currentTimeMillis();
		code.setEditable(!blocked);
		unlock.active = !blocked && BeaconCodeRules.validCode(code.getValue());
	}

	@Override
	public void tick() {
		super.tick();
		refresh();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void removed() {
		// Clears the typed code whenever the screen goes away.
		if (code != null) code.setValue("");
		super.removed();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		extractTransparentBackground(graphics);
		ResponsiveScreenFrame frame = frame();
		VanillaPanels.panel(graphics, frame.x(), frame.y(), frame.width(), frame.height());
		graphics.horizontalLine(frame.x() + 10, frame.right() - 11, frame.y() + 32, 0xFF555555);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		ResponsiveScreenFrame frame = frame();
		int center = frame.x() + frame.width() / 2;
		VanillaPanels.centered(graphics, font, title, center, frame.y() + 11, 0xFF303030);
		VanillaPanels.centered(graphics, font,
				Component.translatable("code_lock.braritec_rpg.screen.linked"), center, frame.y() + 39, 0xFF493819);
		long now = System.currentTimeMillis();
		if (snapshot.blockedUntilMillis() > now) {
			// Rounds the remaining time up to whole minutes: 61000 ms gives (61000+59999)/60000 =
			// 2, and 1 ms gives 1.
			long minutes = Math.max(1L, (snapshot.blockedUntilMillis() - now + 59_999L) / 60_000L);
			VanillaPanels.centered(graphics, font,
					Component.translatable("code_lock.braritec_rpg.screen.blocked", minutes),
					center, frame.y() + 108, 0xFF8A2020);
		} else if (!snapshot.statusKey().isEmpty()) {
			VanillaPanels.centered(graphics, font,
					Component.translatable(snapshot.statusKey()), center, frame.y() + 108, 0xFF493819);
		} else {
			VanillaPanels.centered(graphics, font, Component.translatable(
					"code_lock.braritec_rpg.screen.attempts", snapshot.attemptsRemaining()),
					center, frame.y() + 108, 0xFF505050);
		}
	}

	private ResponsiveScreenFrame frame() {
		// Recomputed on every call from the current screen size, so the layout follows resizes
		// without any cached state.
		return ResponsiveScreenFrame.fit(width, height, PANEL_WIDTH, PANEL_HEIGHT);
	}
}
