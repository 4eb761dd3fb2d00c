/*
 * Shows the oath choice to Bedrock players as Geyser forms, in two steps. The first form offers
 * the home vow, the path vow or cancel, and a chosen vow opens a details form whose first button
 * confirms it through OathForms.confirm. install registers open with OathForms only when the
 * Geyser API is present. Each step, and each response, checks again that the player is an
 * authenticated Bedrock player and that the session is still valid, and closes the session
 * otherwise. Responses are passed to the server thread with execute before they touch game state.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.oath.OathConfig;
import dev.braritec.rpg.industry.oath.OathForms;
import dev.braritec.rpg.industry.oath.OathService;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserOathForms {
	static void install() {
		// When api() returns null, nothing is registered here.
		if (GeyserApi.api() != null) {
			OathForms.install(GeyserOathForms::open);
		}
	}

	private static String plain(ServerPlayer player, net.minecraft.network.chat.Component component) {
		return LibraryDocuments.plain(player, component);
	}

	private static boolean valid(OathForms.Session session) {
		// Both checks are required, so a session for a player who is not an authenticated Bedrock
		// player is treated as invalid even while OathForms still accepts it.
		return OfficialSecurityService.isAuthenticatedBedrock(session.player()) && OathForms.valid(session);
	}

	private static void send(OathForms.Session session, SimpleForm form) {
		try {
			// A false return and a thrown error are handled the same way: the session is closed so
			// it does not stay open with no form on screen, and the player sees the
			// form_unavailable overlay.
			if (!GeyserFormTransport.send(GeyserApi.api(), session.player(), form)) {
				OathForms.close(session);
				session.player().sendOverlayMessage(OathService.text("form_unavailable"));
			}
		} catch (RuntimeException | LinkageError unavailable) {
			OathForms.close(session);
			session.player().sendOverlayMessage(OathService.text("form_unavailable"));
		}
	}

	private static void open(ServerPlayer player, OathForms.Session session) {
		if (!valid(session)) {
			OathForms.close(session);
			return;
		}
		// Button order sets the ids the handler below reads: 0 is home, 1 is path and 2 is cancel.
		SimpleForm form = SimpleForm.builder()
				.title(plain(player, OathService.text("title")))
				.content(plain(player, OathService.text("intro")))
				.button(plain(player, OathService.text("vow.home")))
				.button(plain(player, OathService.text("vow.path")))
				.button(plain(player, net.minecraft.network.chat.Component.translatable("gui.cancel")))
				.validResultHandler(response -> session.level().getServer().execute(() -> {
					// The response arrives some time after the form was sent, so validity is
					// checked again before acting.
					if (!valid(session)) {
						OathForms.close(session);
						return;
					}
					// Only ids 0 and 1 lead on. Id 2 (cancel), a negative id or any larger id
					// closes the session, and id 1 opens details for "path".
					if (response.clickedButtonId() < 0 || response.clickedButtonId() >= 2) {
						OathForms.close(session);
					} else {
						details(session, response.clickedButtonId() == 0 ? "home" : "path");
					}
				}))
				.closedOrInvalidResultHandler(response -> session.level().getServer().execute(() -> OathForms.close(session)))
				.build();
		send(session, form);
	}

	private static void details(OathForms.Session session, String vow) {
		if (!valid(session)) {
			OathForms.close(session);
			return;
		}
		ServerPlayer player = session.player();
		OathConfig config = session.config();
		boolean known;
		// If the progress lookup throws, the session is closed and no details form is sent.
		try {
			known = OathService.progress(player).knows(vow);
		} catch (RuntimeException unavailable) {
			OathForms.close(session);
			return;
		}
		// Distances are divided by 100 with integer division, so a walk of 12345 shows as 123.
		// Tick counts are divided by 20 to give seconds: drawTicks 50 shows 2.5, while the
		// cooldown uses integer division, so 90 ticks shows 4.
		net.minecraft.network.chat.MutableComponent document = net.minecraft.network.chat.Component.empty().append(OathService.text("summary." + vow)).append("\n\n")
				.append(vow.equals("home")
						? OathService.text("criteria_home", OathService.bread(player), config.homeBread(), OathService.seeds(player), config.homeSeeds())
						: OathService.text("criteria_path", OathService.maps(player), config.pathMaps(),
								OathService.walked(player) / 100, config.pathWalkCm() / 100)).append("\n\n")
				.append(OathService.text("learn_cost", config.learnPaper())).append("\n")
				.append(OathService.text("ingredients." + vow, config.amethyst())).append("\n")
				.append(OathService.text("effort_preview", config.effort(), config.drawTicks() / 20.0D)).append("\n")
				.append(OathService.text("effect." + vow, config.durationTicks() / 20.0D)).append("\n")
				.append(OathService.text("shared_wait", config.cooldownTicks() / 20)).append("\n\n")
				.append(OathService.text("confirm_notice"));
		SimpleForm form = SimpleForm.builder()
				.title(plain(player, OathService.text("vow." + vow)))
				.content(plain(player, document))
				.button(plain(player, OathService.text(known ? "prepare_button" : "learn_button")))
				.button(plain(player, net.minecraft.network.chat.Component.translatable("gui.cancel")))
				.validResultHandler(response -> session.level().getServer().execute(() -> {
					// Only button 0, with a session that is still valid, confirms. !known is
					// passed so the confirm call tells learning apart from preparing, in the same
					// way the button label did.
					if (response.clickedButtonId() == 0 && valid(session)) {
						OathForms.confirm(session, vow, !known);
					} else {
						OathForms.close(session);
					}
				}))
				.closedOrInvalidResultHandler(response -> session.level().getServer().execute(() -> OathForms.close(session)))
				.build();
		send(session, form);
	}

	private GeyserOathForms() {
	}
}
