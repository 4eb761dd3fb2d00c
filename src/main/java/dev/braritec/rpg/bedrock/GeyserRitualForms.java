/*
 * Shows a ritual station to authenticated Bedrock players as Geyser forms. The main form lists
 * costs, budget, the group and its readiness, and offers join, start, leave, cancel and help.
 * Join, start and leave each lead to a yes-or-cancel form, which passes an action code to
 * RitualForms.confirm. Help shows a guide whose back button returns to the main form. Every
 * response handler runs on the server thread and checks again that the session is valid, closing
 * it otherwise. When sending fails, the session is closed and an overlay message is shown.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ritual.RitualConfig;
import dev.braritec.rpg.industry.ritual.RitualForms;
import dev.braritec.rpg.industry.ritual.RitualService;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserRitualForms {
	static void install() {
		if (GeyserApi.api() != null) {
			RitualForms.install(GeyserRitualForms::open);
		}
	}

	private static String plain(ServerPlayer player, net.minecraft.network.chat.Component component) {
		return LibraryDocuments.plain(player, component);
	}

	private static boolean valid(RitualForms.Session session) {
		// The session counts as valid only while both the Bedrock authentication check and
		// RitualForms.valid pass.
		return OfficialSecurityService.isAuthenticatedBedrock(session.player()) && RitualForms.valid(session);
	}

	/**
	 * A false return and a thrown error are handled alike, so the session is never left open
	 * without a form.
	 */
	private static void send(RitualForms.Session session, SimpleForm form) {
		try {
			if (!GeyserFormTransport.send(GeyserApi.api(), session.player(), form)) {
				RitualForms.close(session);
				session.player().sendOverlayMessage(RitualService.text("form_unavailable"));
			}
		} catch (RuntimeException | LinkageError unavailable) {
			RitualForms.close(session);
			session.player().sendOverlayMessage(RitualService.text("form_unavailable"));
		}
	}

	private static void open(ServerPlayer player, RitualForms.Session session) {
		if (!valid(session)) {
			RitualForms.close(session);
			return;
		}
		RitualConfig config = session.config();
		// Tick counts are shown in seconds: contributionTicks 100 shows 5.0, and the cooldown uses
		// integer division, so 90 ticks shows 4.
		net.minecraft.network.chat.MutableComponent document = RitualService.text("intro").append("\n\n")
				.append(RitualService.text("personal_cost", config.fuel(), config.lapis(), config.amethyst(), config.effort())).append("\n")
				.append(RitualService.text("budget", config.contributionTicks() / 20.0D, config.interceptions(), config.cooldownTicks() / 20)).append("\n\n")
				.append(RitualService.text("tasks_short", config.drawTicks() / 20.0D)).append("\n\n");
		// Missing snapshot keys fall back to defaults: zero members, and the no_leader text when
		// the leader name is empty.
		CompoundTag data = RitualService.snapshot(player, session.station(), session.config());
		String leaderName = data.getStringOr("leader_name", "");
		document.append(RitualService.text("group", data.getIntOr("members", 0),
				leaderName.isEmpty() ? RitualService.text("no_leader") : net.minecraft.network.chat.Component.literal(leaderName)));
		// Up to four members are listed, from member_0 to member_3. Missing indexes are skipped,
		// and a member with no focus shows the north focus.
		for (int index = 0; index < 4; index++) {
			if (data.contains("member_" + index)) {
				document.append("\n").append(RitualService.text("member", data.getStringOr("member_" + index, ""),
						RitualService.text("focus." + data.getStringOr("focus_" + index, "north"))));
			}
		}
		// The ready key names the text entry to show; when it is missing, "context" is used.
		document.append("\n\n").append(RitualService.text(data.getStringOr("ready", "context")));
		SimpleForm form = SimpleForm.builder()
				.title(plain(player, RitualService.text("title")))
				.content(plain(player, document))
				.button(plain(player, RitualService.text("join_button")))
				.button(plain(player, RitualService.text("start_button")))
				.button(plain(player, RitualService.text("leave_button")))
				.button(plain(player, net.minecraft.network.chat.Component.translatable("gui.cancel")))
				.button(plain(player, RitualService.text("help_button")))
				.validResultHandler(response -> session.level().getServer().execute(() -> {
					if (!valid(session)) {
						RitualForms.close(session);
						return;
					}
					// Help is button 4. It is checked first because it opens the guide rather than
					// a confirmation.
					if (response.clickedButtonId() == 4) {
						guide(session);
						return;
					}
					// Join, start and leave map to codes 18, 19 and 21. Cancel (id 3) and any
					// unexpected id fall to 26, which closes the session.
					int action = switch (response.clickedButtonId()) {
						case 0 -> 18;
						case 1 -> 19;
						case 2 -> 21;
						default -> 26;
					};
					if (action == 26) {
						RitualForms.close(session);
					} else {
						confirm(session, action);
					}
				}))
				.closedOrInvalidResultHandler(response -> session.level().getServer().execute(() -> RitualForms.close(session)))
				.build();
		send(session, form);
	}

	private static void guide(RitualForms.Session session) {
		// The guide is sent without checking validity first; validity is checked when the player
		// presses back.
		SimpleForm form = SimpleForm.builder()
				.title(plain(session.player(), RitualService.text("title")))
				.content(plain(session.player(), RitualService.document(session.player())))
				.button(plain(session.player(), net.minecraft.network.chat.Component.translatable("gui.back")))
				.validResultHandler(response -> session.level().getServer().execute(() -> {
					if (valid(session)) {
						open(session.player(), session);
					} else {
						RitualForms.close(session);
					}
				}))
				.closedOrInvalidResultHandler(response -> session.level().getServer().execute(() -> RitualForms.close(session)))
				.build();
		send(session, form);
	}

	private static void confirm(RitualForms.Session session, int action) {
		if (!valid(session)) {
			RitualForms.close(session);
			return;
		}
		SimpleForm form = SimpleForm.builder()
				.title(plain(session.player(), RitualService.text("title")))
				.content(plain(session.player(), RitualService.text(action == 18 ? "join_notice"
						: action == 19 ? "start_notice" : "leave_notice")))
				.button(plain(session.player(), net.minecraft.network.chat.Component.translatable("gui.yes")))
				.button(plain(session.player(), net.minecraft.network.chat.Component.translatable("gui.cancel")))
				.validResultHandler(response -> session.level().getServer().execute(() -> {
					// Only yes (button 0), with a session that is still valid, confirms. Cancel,
					// any other id or an expired session closes.
					if (response.clickedButtonId() == 0 && valid(session)) {
						RitualForms.confirm(session, action);
					} else {
						RitualForms.close(session);
					}
				}))
				.closedOrInvalidResultHandler(response -> session.level().getServer().execute(() -> RitualForms.close(session)))
				.build();
		send(session, form);
	}

	private GeyserRitualForms() {
	}
}
