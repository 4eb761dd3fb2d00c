/*
 * Tracks at most one in-flight submission per client, tied to the screen that sent it and the
 * connection it went out on. submit records both and sends the payload. The response receiver
 * clears them and delivers the result only if the connection is unchanged and the sending screen
 * is still open. A disconnect clears the state, and pendingOnCurrentConnection also drops state
 * left from an earlier connection. initialize also adds entry buttons to the pause screen: a
 * bug-report button only, or feedback, bug and balance buttons once the player's eligibility is
 * unlocked.
 */
package dev.braritec.rpg.client.feedback;

import dev.braritec.rpg.feedback.FeedbackEligibilityAttachments;
import dev.braritec.rpg.feedback.PlayerSubmissionKind;
import dev.braritec.rpg.feedback.PlayerSubmissionPayload;
import dev.braritec.rpg.feedback.PlayerSubmissionResponsePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** Client lifecycle for the small in-game feedback entry surface. */
public final class PlayerFeedbackClient {
	private static boolean initialized;
	private static PlayerSubmissionScreen pending;
	private static ClientPacketListener pendingConnection;

	/**
	 * Clears the pending submission lazily when the current connection differs from the one it was
	 * sent on, including when there is no connection, so a stale entry cannot block new
	 * submissions.
	 */
	static boolean pendingOnCurrentConnection() {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (pendingConnection != connection) {
			pending = null;
			pendingConnection = null;
		}
		return pending != null;
	}

	static boolean submit(PlayerSubmissionScreen owner, PlayerSubmissionPayload payload) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// Returns false without sending when there is no connection, a submission is already
		// pending on it, or the payload type cannot be sent.
		if (connection == null || pendingOnCurrentConnection() || !ClientPlayNetworking.canSend(payload.type())) {
			return false;
		}
		// State is recorded before sending so that a response arriving right away finds its owner.
		pending = owner;
		pendingConnection = connection;
		try {
			ClientPlayNetworking.send(payload);
			return true;
		} catch (RuntimeException failure) {
			pending = null;
			pendingConnection = null;
			throw failure;
		}
	}

	private PlayerFeedbackClient() {
	}

	public static void initialize() {
		// Guards against registering the receiver and event listeners twice.
		if (initialized) {
			return;
		}
		initialized = true;
		ClientPlayNetworking.registerGlobalReceiver(PlayerSubmissionResponsePayload.TYPE,
				(payload, context) -> {
					// The connection is captured on the receiving thread and compared again on the
					// client thread, so a response that arrives around a reconnect is dropped.
					ClientPacketListener connection = context.player().connection;
					context.client().execute(() -> {
						if (context.client().getConnection() != connection || pendingConnection != connection) {
							return;
						}
						PlayerSubmissionScreen owner = pending;
						pending = null;
						pendingConnection = null;
						// The pending state is cleared even when the sending screen has been
						// closed; the result is then discarded.
						if (owner != null && context.client().gui.screen() == owner) {
							owner.accept(payload.result());
						}
					});
				});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			pending = null;
			pendingConnection = null;
		});

		ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
			if (!(screen instanceof PauseScreen)) {
				return;
			}
			// With a scaled width of 480, available is min(320, 472) = 320; the row sits 24 pixels
			// above the bottom edge.
			int available = Math.max(1, Math.min(320, width - 8));
			int y = Math.max(0, height - 24);
			boolean experienced = minecraft.player != null
					&& FeedbackEligibilityAttachments.get(minecraft.player).unlocked();
			if (!experienced) {
				int buttonWidth = Math.min(160, available);
				Screens.getWidgets(screen).add(Button.builder(
						Component.translatable("feedback_ui.braritec_rpg.open.bug"),
						ignored -> minecraft.setScreenAndShow(new PlayerSubmissionScreen(screen,
								PlayerSubmissionKind.BUG_REPORT)))
						.bounds(4, y, buttonWidth, 20).build());
				return;
			}
			// For 320 available, gap is 4 and buttonWidth is (320 - 8) / 3 = 104, placing buttons
			// at x 4, 112 and 220; at widths of 1 to 4 the gap drops to 0 and each width stays at
			// least 1.
			int gap = Math.min(4, Math.max(0, (available - 3) / 2));
			int buttonWidth = Math.max(1, (available - gap * 2) / 3);
			int left = 4;
			Screens.getWidgets(screen).add(Button.builder(
					Component.translatable("feedback_ui.braritec_rpg.open.feedback"),
					ignored -> minecraft.setScreenAndShow(new PlayerSubmissionScreen(screen,
							PlayerSubmissionKind.FEEDBACK)))
					.bounds(left, y, buttonWidth, 20).build());
			Screens.getWidgets(screen).add(Button.builder(
					Component.translatable("feedback_ui.braritec_rpg.open.bug"),
					ignored -> minecraft.setScreenAndShow(new PlayerSubmissionScreen(screen,
							PlayerSubmissionKind.BUG_REPORT)))
					.bounds(left + buttonWidth + gap, y, buttonWidth, 20).build());
			Screens.getWidgets(screen).add(Button.builder(
					Component.translatable("feedback_ui.braritec_rpg.open.balance"),
					ignored -> minecraft.setScreenAndShow(new BalanceFeedbackScreen(screen)))
					.bounds(left + (buttonWidth + gap) * 2, y, buttonWidth, 20).build());
		});
	}
}
