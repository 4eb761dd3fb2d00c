/*
 * Routes a player's interaction with an electric device to the matching screen. Siege and turret
 * kinds go straight to their own form classes. Other kinds open the block entity's menu for
 * players that FunctionMenus.bridged rejects, and otherwise use a form provider. install supplies
 * that provider and the two viewing checks. Until install runs, both inUse checks report false,
 * and bridged players get a form_unavailable message.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.siege.BallistaForms;
import dev.braritec.rpg.industry.siege.catapult.CatapultForms;
import dev.braritec.rpg.industry.siege.ram.RamForms;
import dev.braritec.rpg.industry.turret.TurretForms;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

public final class ElectricBedrock {
	private static BiConsumer<ServerPlayer, ElectricBlockEntity> forms;
	private static Predicate<ElectricBlockEntity> viewing = be -> false;
	private static BiPredicate<ServerPlayer, ElectricBlockEntity> actorViewing = (p, be) -> false;

	private ElectricBedrock() {}

	public static void install(BiConsumer<ServerPlayer, ElectricBlockEntity> provider,
			Predicate<ElectricBlockEntity> active, BiPredicate<ServerPlayer, ElectricBlockEntity> actorActive) {
		forms = Objects.requireNonNull(provider);
		viewing = Objects.requireNonNull(active);
		actorViewing = Objects.requireNonNull(actorActive);
	}

	public static boolean inUse(ElectricBlockEntity be) { return viewing.test(be); }

	public static boolean inUse(ServerPlayer p, ElectricBlockEntity be) {
		return actorViewing.test(p, be);
	}

	/**
	 * The four special kinds return before the stillValid check and the tutorial signal below.
	 */
	public static void open(ServerPlayer player, ElectricBlockEntity be) {
		if (be.kind().equals("support_catapult")) { CatapultForms.open(player, be); return; }
		if (be.kind().equals("siege_ram")) { RamForms.open(player, be); return; }
		if (be.kind().equals("mooring_ballista")) { BallistaForms.open(player, be); return; }
		if (be.kind().equals("rune_turret")) { TurretForms.open(player, be); return; }
		if (!be.stillValid(player)) return;
		TutorialService.signalInspected(player, be.getBlockPos());
		if (!FunctionMenus.bridged(player)) { player.openMenu(be); return; }
		if (forms == null) { player.sendOverlayMessage(ElectricMenu.text("form_unavailable")); return; }
		// The container is closed first, so the player holds only the inventory menu;
		// DeviceFormViews.context rejects any other open menu.
		player.closeContainer(); forms.accept(player, be);
	}
}
