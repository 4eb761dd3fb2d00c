/*
 * Shows the control form for a siege ram block entity to authenticated Bedrock players through
 * Geyser. open takes a view token and an NBT snapshot from RamForms and builds the status text. It
 * then builds a list of Action entries, each pairing a button label with a callback. The buttons
 * are added from that same list, so the id the player clicks indexes the matching action. The
 * response handler runs on the server thread and acts only after RamForms.consume accepts the
 * view. Most actions then call open again, so the player sees a fresh form after each change.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.siege.ram.RamConfig;
import dev.braritec.rpg.industry.siege.ram.RamForms;
import dev.braritec.rpg.industry.siege.ram.RamHeads;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserRamForms {
	/**
	 * The position of an entry in the actions list is also its button id.
	 */
	private record Action(net.minecraft.network.chat.Component label, java.util.function.Consumer<ServerPlayer> run) {
	}

	private static boolean eligible(ServerPlayer player) {
		return player != null && OfficialSecurityService.isAuthenticatedBedrock(player);
	}

	private static String plain(ServerPlayer player, net.minecraft.network.chat.Component component) {
		return LibraryDocuments.plain(player, component);
	}

	static void install() {
		if (GeyserApi.api() != null) {
			RamForms.install(GeyserRamForms::open);
		}
	}

	private static void open(ServerPlayer player, ElectricBlockEntity entity) {
		if (!eligible(player)) {
			return;
		}
		RamForms.View view = RamForms.view(player, entity);
		// A null view means no form is shown, and the player gets no message.
		if (view == null) {
			return;
		}
		CompoundTag data = RamForms.snapshot(player, entity);
		// Missing snapshot keys fall back to defaults: the state text "authority", zero pressure,
		// head "none". Pressure and required are divided by 20, so 50 and 100 show as 2.5 and 5.0.
		net.minecraft.network.chat.MutableComponent content = net.minecraft.network.chat.Component.empty()
				.append(RamRuntime.text(data.getStringOr("state", "authority"))).append("\n")
				.append(RamRuntime.text("pressure", data.getIntOr("pressure", 0) / 20.0D, data.getIntOr("required", 0) / 20.0D)).append("\n")
				.append(RamRuntime.text("head_label", RamRuntime.text("head_" + data.getStringOr("head", "none")), data.getIntOr("remaining", 0)));
		// The right operator is the assistant when one is named, then operator_1, and a dash when
		// neither is present.
		String assistant = data.getStringOr("assistant", "");
		if (assistant.isEmpty()) {
			assistant = data.getStringOr("operator_1", "—");
		}
		content.append("\n")
				.append(RamRuntime.text("gate_label", data.contains("gate_name")
						? net.minecraft.network.chat.Component.literal(data.getStringOr("gate_name", ""))
						: RamRuntime.text("gate_unknown"))).append("\n")
				.append(RamRuntime.text("left_operator", data.getStringOr("operator_0", "—"))).append("\n")
				.append(RamRuntime.text("right_operator", assistant));
		int head = -1;
		// Scans main inventory slots 0 to 35. The first item that RamHeads recognises and that
		// LivingTools allows the player to reach is chosen; head stays -1 when none matches.
		for (int slot = 0; slot < 36; slot++) {
			if (RamHeads.of(player.getInventory().getItem(slot)) != null
					&& LivingTools.inventoryAccess(player, slot)) {
				head = slot;
				break;
			}
		}
		int handSlot = head;
		// The stack is copied now, so that a click later can compare the slot with what the form
		// showed.
		ItemStack expectedHead = handSlot < 0 ? ItemStack.EMPTY : player.getInventory().getItem(handSlot).copy();
		net.minecraft.network.chat.MutableComponent mountLabel = RamRuntime.text("deposit").copy();
		if (!expectedHead.isEmpty()) {
			mountLabel.append(" · ").append(expectedHead.getHoverName());
		} else {
			content.append("\n").append(RamRuntime.text("head_missing"));
		}
		List<Action> actions = new ArrayList<>();
		actions.add(new Action(mountLabel, current -> {
			// An error is chosen in order: no head gives head_missing, a slot whose contents no
			// longer match the copy gives changed, and otherwise the result code of transfer is
			// used.
			String error = handSlot < 0 ? "head_missing"
					: !ItemStack.matches(expectedHead, current.getInventory().getItem(handSlot)) ? "changed"
					: RamForms.transfer(current, entity, handSlot, false);
			current.sendOverlayMessage(RamRuntime.text(error));
			// After transfer_pending the form is not reopened; after any other result it is.
			if (!error.equals("transfer_pending")) {
				open(current, entity);
			}
		}));
		actions.add(new Action(RamRuntime.text("withdraw"), current -> {
			// Withdraw always passes slot 0 with the flag true; it does not use the slot found by
			// the scan.
			String error = RamForms.transfer(current, entity, 0, true);
			current.sendOverlayMessage(RamRuntime.text(error));
			if (!error.equals("transfer_pending")) {
				open(current, entity);
			}
		}));
		// Push is offered only when the snapshot allows operating and a config is loaded. Its
		// label shows the heartbeat in seconds, so 40 ticks shows 2.0.
		if (data.getBooleanOr("may_operate", false)) {
			RamConfig ramConfig = RamRuntime.config(player.level().getServer());
			if (ramConfig != null) {
				actions.add(new Action(RamRuntime.text("push_form", ramConfig.formHeartbeatTicks() / 20.0D),
						current -> {
							current.sendOverlayMessage(RamRuntime.text(RamRuntime.push(current, entity, true)));
							open(current, entity);
						}));
			}
		}
		if (data.getBooleanOr("manage", false)) {
			actions.add(new Action(RamRuntime.text("rotate"), current -> {
				// The callbacks capture view, so configure gets the revision from when this form
				// was built, not a later one.
				current.sendOverlayMessage(RamRuntime.text(RamRuntime.configure(current, entity, "rotate", view.revision())));
				open(current, entity);
			}));
			actions.add(new Action(RamRuntime.text(data.getBooleanOr("helper", false) ? "helper_on" : "helper_off"),
					current -> {
						current.sendOverlayMessage(RamRuntime.text(RamRuntime.configure(current, entity, "helper", view.revision())));
						open(current, entity);
					}));
		}
		actions.add(new Action(RamRuntime.text("help"),
				current -> GeyserHelpForms.topic(current, "siege_ram", next -> open(next, entity))));
		// Done has an empty action: clicking it still consumes the view, but it reopens nothing.
		actions.add(new Action(net.minecraft.network.chat.Component.translatable("gui.done"), current -> {
		}));
		SimpleForm.Builder builder = SimpleForm.builder()
				.title(plain(player, RamRuntime.text("title")))
				.content(plain(player, content));
		for (Action action : actions) {
			builder.button(plain(player, action.label()));
		}
		MinecraftServer server = player.level().getServer();
		SimpleForm form = builder
				.validResultHandler(response -> server.execute(() -> {
					// When consume fails or the player is no longer eligible, no action runs and
					// the player sees "changed". When the form is closed, the view is released
					// through close instead.
					if (!eligible(player) || !RamForms.consume(view)) {
						player.sendOverlayMessage(RamRuntime.text("changed"));
						return;
					}
					int index = response.clickedButtonId();
					// Ids outside the list are ignored.
					if (index >= 0 && index < actions.size()) {
						actions.get(index).run().accept(player);
					}
				}))
				.closedOrInvalidResultHandler(response -> server.execute(() -> RamForms.close(view)))
				.build();
		// When sending fails, the view is closed so it is not left waiting for a response that
		// will never come.
		try {
			if (!GeyserFormTransport.send(GeyserApi.api(), player, form)) {
				RamForms.close(view);
				player.sendOverlayMessage(RamRuntime.text("form_unavailable"));
			}
		} catch (RuntimeException | LinkageError unavailable) {
			RamForms.close(view);
			player.sendOverlayMessage(RamRuntime.text("form_unavailable"));
		}
	}

	private GeyserRamForms() {
	}
}
