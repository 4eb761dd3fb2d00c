/*
 * Opens a context menu for a material furnace that shows its thermal state and offers to open its
 * slots, inspect details or refresh. Each entry point re-runs context(), which checks that the
 * player and this exact block entity are still present and in reach, and valid(), which adds
 * account, access and fortification permission checks.
 */
package dev.braritec.rpg.industry.forging;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/** Permission-checked remainder UI for material furnaces. */
public final class MaterialThermalForms {
	private static boolean context(ServerPlayer p, AbstractFurnaceBlockEntity furnace) {
		// Also requires the same level, a loaded chunk, this same block entity still at its
		// position, and a block that is a material station.
		return !p.hasDisconnected() && p.isAlive() && !p.isSpectator() && !AccountRuntime.blocked(p)
				&& p.level() == furnace.getLevel() && p.level().hasChunkAt(furnace.getBlockPos()) && !furnace.isRemoved()
				&& p.level().getBlockEntity(furnace.getBlockPos()) == furnace && furnace.stillValid(p)
				&& MaterialStations.of(furnace.getBlockState()) != null;
	}
	private static boolean valid(ServerPlayer p, AbstractFurnaceBlockEntity furnace) {
		return context(p, furnace) && LivingTools.access(p, furnace.getBlockPos(), false)
				&& FortificationHooks.get().use(p, furnace.getBlockPos());
	}
	public static void open(ServerPlayer p, AbstractFurnaceBlockEntity furnace) {
		if (!context(p, furnace)) {
			// A disconnected player gets no notice; others are told the form has expired.
			if (!p.hasDisconnected()) new ActionStatus(ActionStatus.Category.WAITING, "form_expired",
					Component.translatable("context_action.braritec_rpg.expired")).notice(p, "thermal_forms");
			return;
		}
		if (!valid(p, furnace)) {
			ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").notice(p, "thermal_forms");
			return;
		}
		// The furnace must implement ThermalRemainders or this cast throws; the value of reading 1
		// becomes the suffix of the state key.
		ThermalRemainders state = (ThermalRemainders) furnace;
		MutableComponent summary = MaterialStations.text("state." + state.forest$reading(1))
				.append("\n").append(ProcessPresentation.thermalTime(state::forest$reading))
				.append("\n").append(ProcessPresentation.text("details.observed"));
		Component details = ProcessPresentation.thermalDetails(state::forest$reading);
		ContextActionMenu.open(p, furnace.getName(), summary, List.of(
				new ContextActionMenu.Action(Items.CHEST, MaterialStations.text("open_cells"),
						MaterialStations.text("physical_cells").append("\n\n").append(summary), () -> {
					// Permission is checked again when the action runs, because the player may
					// pick it after conditions have changed.
					if (valid(p, furnace)) p.openMenu(furnace);
				}),
				ContextActionMenu.Action.inspection(Items.BOOK, MaterialStations.text("details"), details),
				new ContextActionMenu.Action(Items.COMPASS, MaterialStations.text("refresh_observation"),
						summary, () -> open(p, furnace))), () -> valid(p, furnace));
	}
	private MaterialThermalForms() {}
}
